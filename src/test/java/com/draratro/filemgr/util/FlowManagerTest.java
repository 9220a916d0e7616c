/*
 * Drives FlowManager through two Step flows that record their start and stop in a shared log,
 * together with a listener that records each change and the final stop. The expected logs fix the
 * order of calls. The old flow stops before a change is announced, and the listener hears of the
 * change before the new flow starts. A flow that is no longer current moves nothing, and an
 * unknown result throws without changing the current flow.
 */
package com.draratro.filemgr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowManagerTest {

    /**
     * One list shared by the steps and the listener, so the assertions see their calls interleaved
     * in order.
     */
    final List<String> log = new ArrayList<>();

    class Step extends Flow {
        final String name;

        Step(String name) {
            this.name = name;
        }

        @Override
        public void start() {
            log.add("start " + name);
        }

        @Override
        public void stop() {
            log.add("stop " + name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Test
    public void stepsFollowTheirResultsAndALeftStepMovesNothing() {
        FlowManager flows = new FlowManager();
        flows.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        flows.setFlowListener(new FlowManager.FlowListener() {
            public void startFlow() {
            }

            public void stopFlow() {
                log.add("listener stop");
            }

            public void changeFlow(Flow oldFlow, Flow newFlow) {
                // Logs the old flow's class name but the new flow's toString, so a Step shows as
                // "Step" on the left and as its name on the right, and a NullFlow on the right
                // prints as "NullFlow[]".
                log.add(oldFlow.getClass().getSimpleName() + " > " + newFlow);
            }
        });
        Step a = new Step("a");
        Step b = new Step("b");
        // setDefaultResult returns the flow, so the call chains straight into registration; a's
        // default result "b" is the name that b is added under.
        flows.setStartFlow(a.setDefaultResult("b"));
        flows.addFlow("b", b.setDefaultResult("a"));

        flows.startFlow();
        // The first call moves from a to b. The second comes from a, which is no longer current,
        // and adds nothing to the log.
        a.nextFlow();
        a.nextFlow();
        assertEquals("[NullFlow > a, start a, stop a, Step > b, start b]", log.toString());
        assertEquals(b, flows.getCurrentFlow());
        // No flow is registered under "missing", so the call throws and b stays current.
        assertThrows(RuntimeException.class, () -> b.nextFlow("missing"));
        assertEquals(b, flows.getCurrentFlow());

        log.clear();
        // abortFlow stops b and moves to a NullFlow; stopFlow then announces another NullFlow
        // change before telling the listener it stopped.
        flows.abortFlow();
        flows.stopFlow();
        assertEquals("[stop b, Step > NullFlow[], NullFlow > NullFlow[], listener stop]", log.toString());
    }
}
