/*
 * Hosts the settings screens in the activity's content area: a first creation adds the about-app
 * screen when the launching intent's setting_item extra equals about_app and the menu otherwise,
 * and replaceFragment swaps in later screens so that back returns to the one before.
 */
package com.draratro.filemgr.setting;

import android.app.Fragment;
import android.os.Bundle;

import com.draratro.filemgr.BaseActivity;

/**
 * 設定画面アクティビティ。設定メニュー、または"setting_item"が"about_app"ならアプリ情報を表示します。
 */
public class SettingActivity extends BaseActivity {

    /** 直近に生成されたActivityインスタンス. */
    public static SettingActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten by each creation; nothing in this class clears it when the activity ends.
        instance = this;

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            Fragment fragment;
            if ("about_app".equals(getIntent().getStringExtra("setting_item"))) {
                fragment = new AboutAppFragment();
            } else {
                fragment = new MenuFragment();
            }
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    /**
     * 設定画面を切り替えます。前の画面はバックスタックに積まれ、戻るで戻ります。
     */
    public void replaceFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }
}
