/*
 * Base class for one step in a FlowManager-driven sequence. Subclasses override start, stop and
 * the event hooks, which by default only log and report events as unhandled. A step reaches its
 * activity and the shared data map through its FlowManager, which is set when the step is
 * registered. It moves on by naming the result key of the next step.
 */
package com.draratro.filemgr.util;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Map;

/**
 * 処理フローの各ステップを表現するクラスです。
 * 
 * ステップをシンプルにするためにこのクラスを継承すること。
 * 
 */
public class Flow implements View.OnClickListener {

    /** デフォルトのステップ名 */
    protected String defaultResult;

    /** フロー管理 */
    protected FlowManager flowManager;

    /** アクティブか */
    protected boolean active = false;

    /**
     * FlowManager sets this only while the step is the current one.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * コンテキストを取得します。
     */
    public Activity getActivity() {
        return flowManager.getActivity();
    }

    /**
     * DataMapを取得します。
     */
    public Map<String, Object> getDataMap() {
        return flowManager.getDataMap();
    }

    /**
     * 次のステップに処理を移します。
     */
    public void nextFlow(String result) {
        // A step that has already been replaced cannot advance the flow, so a late callback from
        // an old step is logged and ignored.
        if (isActive()) {
            flowManager.nextFlow(result);
        } else {
            LogMgr.debug("flow is inactive.", this);
        }
    }

    public void nextFlow() {
        // Without setDefaultResult the key is null, which FlowManager.getFlow rejects with a
        // RuntimeException unless a step was registered under null.
        nextFlow(defaultResult);
    }

    /**
     * デフォルトステップ名を設定します。
     */
    public Flow setDefaultResult(String result) {
        // Returns this so that registering the step and setting its default can be chained.
        this.defaultResult = result;
        return this;
    }

    /**
     * フロー全体を終了します。
     */
    public void finishFlow() {
        // Switches to an empty step and notifies the FlowManager's listener.
        flowManager.stopFlow();
    }

    /**
     * フロー管理を取得します。
     */
    public FlowManager getFlowManager() {
        return flowManager;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + paramString() + "]";
    }

    /**
     * Subclasses append their own state to toString here.
     */
    protected String paramString() {
        return "";
    }

    /**
     * 開始処理です。
     * setCurrent及びsetCurrentはSubThreadから呼ばれる可能性を考慮して作ること。
     */
    public void start() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
    }

    /**
     * 終了処理です。
     * setCurrent及びsetCurrentはSubThreadから呼ばれる可能性を考慮して作ること。
     */
    public void stop() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
    }

    @Override
    public void onClick(View v) {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", requestCode, resultCode,
                data);

    }

    /**
     * キーイベントが発生した際の処理です。
     * 
     * 暗黙的にsetCurrentを呼ばないこと。
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", keyCode);
        // Returning false tells the caller that the key was not consumed.
        return false;
    }

    /**
     * メニュー作成時に呼ばれる処理です。
     * 
     * 暗黙的にsetCurrentを呼ばないこと。
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", menu);
        return false;
    }

    /**
     * メニュー選択時に呼ばれる処理です。
     * 
     * 暗黙的にsetCurrentを呼ばないこと。
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", item);
        return false;
    }

    public void action(String actionName) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", actionName);
    }

}
