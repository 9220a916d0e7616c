/*
 * A base preference fragment that logs each lifecycle callback and keeps two flags: alive turns
 * true in onCreate, and visible is true between onResume and onPause. destroyProc, a hook for
 * subclasses, runs at most once for each onCreate. The first of onPause or onStop that finds the
 * fragment being removed calls it, and otherwise onDestroy does. Clearing alive after each call
 * keeps it from running twice.
 */
package com.draratro.filemgr.setting;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draratro.filemgr.util.LogMgr;

/**
 * 基本機能を実装するPreferenceFragmentクラスです。<br>
 *
 * <pre>
 * 【主な機能】
 * 　・フラグメントライフサイクルのログ収集
 *
 * 【仕様】
 * 　・基本的にサブクラスのメソッドはオーバーライド可能
 * 　・エラーチェックは原則行わない。
 * </pre>
 */
public class BasePreferenceFragment extends PreferenceFragment {

    /** 生存状態 */
    protected boolean alive = false;

    /** 表示状態 */
    protected boolean visible = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", this);
        super.onCreate(savedInstanceState);
        alive = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onStart();
    }

    @Override
    public void onResume() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onPause();
        visible = false;
        // isRemoving is true while the fragment is being taken out of its activity, so in that
        // case cleanup runs this early.
        if (isRemoving() && alive) {
            destroyProc();
            alive = false;
        }
    }

    @Override
    public void onStop() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onStop();
        // Repeats the check in case removal was not yet under way at onPause; alive stops a second
        // run if onPause already cleaned up.
        if (isRemoving() && alive) {
            destroyProc();
            alive = false;
        }
    }

    @Override
    public void onDestroyView() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onDestroy();
        // Covers teardown where isRemoving never turned true; alive is already false if onPause or
        // onStop ran the cleanup.
        if (alive) {
            destroyProc();
            alive = false;
        }
    }

    /**
     * 廃棄処理です。
     */
    protected void destroyProc() {
        // An override holds per-fragment cleanup; this base version only logs.
        LogMgr.debug(getClass().getSimpleName() + ":called.");
    }
}
