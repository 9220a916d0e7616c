/*
 * Checks that the test-mode broadcast switches on TestModeManager's process-wide flag. With the
 * flag on, StartUpActivity writes the name of its current flow into its message view. Here the
 * activity is started from ACTION_MAIN with the EULA already accepted, and the view shows
 * DiscoverFlow's toString.
 */
package com.draratro.filemgr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.startup.StartUpActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestModeManagerTest {

    /** Test mode is the process's, and a test's process goes on. */
    @After
    public void leaveTestMode() {
        TestModeManager.testMode = false;
    }

    @Test
    public void theBroadcastTurnsTestModeOnAndTheStartShowsItsFlows() {
        // The receiver runs only once the main looper is idled on the next line.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.draratro.filemgr.TESTMODE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestModeManager.isTestMode());
        // Accepted before the activity is built, so the start reads it as already set.
        PrefAccess.getInstance().setEulaAccepted(true);
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Lets the flow work posted during start run before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DiscoverFlow[]", ((TextView) start.findViewById(R.id.message)).getText().toString());
        start.onBackPressed();
    }
}
