/*
 * Runs a state machine of Flow steps for one activity. Steps are registered under result keys,
 * startFlow enters the step stored under "_start_", and each nextFlow looks up a key and makes
 * that step current. A switch stops and deactivates the old step, tells the optional listener,
 * then activates and starts the new one, all posted through UiThreadHandler. Activity events go to
 * whichever step is current, and any exception they throw becomes a fatal error dialog. Steps
 * share the dataMap and the activity set here.
 */
package com.draratro.filemgr.util;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * 処理フローの各ステップを管理するクラスです。
 * 
 */
public class FlowManager implements View.OnClickListener {

    public interface FlowListener {
        void startFlow();
        void stopFlow();
        void changeFlow(Flow oldFlow, Flow newFlow);
    }

    FlowListener flowListener;

    /**
     * Keys are step result names; adding a step under an existing key replaces the older step.
     */
    protected Map<String, Flow> flowMap = new HashMap<String, Flow>();

    /**
     * Starting with an empty step lets the first switch call stop without a null check.
     */
    protected Flow current = new NullFlow();

    protected Map<String, Object> dataMap = new HashMap<String, Object>();

    protected Activity activity;

    public void setFlowListener(FlowListener listener) {
        flowListener = listener;
    }

    /**
     * フローを追加します。
     */
    public void addFlow(String result, Flow flow) {
        flowMap.put(result, flow);
        // Links the step back to this manager so its getActivity, getDataMap and nextFlow work.
        flow.flowManager = this;
    }

    /**
     * Registering a step with addFlow under this key replaces the start step.
     */
    static final String START_FLOW_KEY = "_start_";

    /**
     * 開始フローを追加します。
     */
    public void setStartFlow(Flow flow) {
        flowMap.put(START_FLOW_KEY, flow);
        flow.flowManager = this;
    }

    /**
     * 処理フローを開始します。
     */
    public void startFlow() {
        nextFlow(START_FLOW_KEY);
    }

    /**
     * 次の処理フローへ進めます。
     */
    public void nextFlow(String result) {
        // An unknown key throws here, in the caller's thread, before any switch is posted.
        Flow flow = getFlow(result);
        LogMgr.debug("next ", result, flow);
        setCurrent(flow);
    }

    /**
     * 処理フローを終了します。
     */
    public void stopFlow() {
        // Unlike abortFlow, this also calls the listener's stopFlow, right after handing off the
        // switch.
        setCurrent(new NullFlow());

        if (flowListener != null) {
            flowListener.stopFlow();
        }
    }
    /**
     * 処理フローを中止します。
     */
    public void abortFlow() {
        setCurrent(new NullFlow());
    }

    /**
     * 現在の処理フローを設定します。
     */
    void setCurrent(final Flow flow) {
        // The switch is run through UiThreadHandler with the current activity rather than inline.
        UiThreadHandler.runOnUiThread(getActivity(), new Runnable() {

            @Override
            public void run() {
                innerSetCurrent(flow);

            }
        });

    }

    void innerSetCurrent(final Flow flow) {
        // The old step's stop runs while it is still current. Once active is cleared, its nextFlow
        // calls are ignored.
        current.stop();
        current.active = false;

        if (flowListener != null) {
            // The listener sees the old and new steps before the new one starts, so it can react
            // before start runs.
            flowListener.changeFlow(current, flow);
        }

        current = flow;
        current.active = true;
        current.start();
    }

    /**
     * 処理フローを取得します。
     */
    Flow getFlow(String key) {
        Flow flow = flowMap.get(key);
        if (flow == null) {
            throw new RuntimeException("Flow not exist. " + key);
        }
        return flow;
    }

    /**
     * 現在の処理フローを取得します。
     */
    public Flow getCurrentFlow() {
        return current;
    }

    /**
     * データマップを取得します。
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    /**
     * コンテキストを設定します。
     */
    public void setActivity(Activity c) {
        activity = c;
    }

    /**
     * コンテキストを取得します。
     */
    public Activity getActivity() {
        return activity;
    }

    protected Observer observer;

    public void setObserver(Observer observer) {
        this.observer = observer;
    }

    public Observer getObserver() {
        return observer;
    }

    public ViewUtils.Action getAction(final String name) {
        return new ViewUtils.Action() {

            @Override
            public void action() {
                // current is read when the action fires, not when the action is created, so it
                // reaches whichever step is current at that time.
                current.action(name);
            }
        };
    }

    @Override
    public String toString() {
        return "FlowManager[" + current + ", " + flowMap + "]";
    }

    @Override
    public void onClick(View v) {
        // An exception from the step does not escape to the framework; the fatal error dialog is
        // shown instead.
        try {
            current.onClick(v);
        } catch (Exception e) {
            ErrorHandler.fatalError(activity, e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            current.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            ErrorHandler.fatalError(activity, e);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false if the step throws, so the event is treated as unhandled.
        boolean ret = false;
        try {
            ret = current.onKeyDown(keyCode, event);
        } catch (Exception e) {
            ErrorHandler.fatalError(activity, e);
        }
        return ret;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = false;
        try {
            ret = current.onPrepareOptionsMenu(menu);
        } catch (Exception e) {
            ErrorHandler.fatalError(activity, e);
        }
        return ret;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        try {
            ret = current.onOptionsItemSelected(item);
        } catch (Exception e) {
            ErrorHandler.fatalError(activity, e);
        }
        return ret;
    }

    /**
     * ヌルオブジェクト
     */
    public static class NullFlow extends Flow {

    }
}
