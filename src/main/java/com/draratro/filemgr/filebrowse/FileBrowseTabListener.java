/*
 * Attaches one fragment per action bar tab and sets up the action bar for the selected storage
 * type. The fragment is found by tag at construction or created on first selection with a
 * storage_type argument, then attached on selection and detached on unselection rather than
 * replaced. For the local storage tab the title gives way to a storage spinner custom view and the
 * activity's external storage check runs. Other tabs show the app name and hide the external
 * delete menu item.
 */
package com.draratro.filemgr.filebrowse;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.ViewUtils;

/**
 * タブ選択時に切り替え対象の画面を扱うクラス
 *
 * @param <T> 切り替えるフラグメント
 */
public class FileBrowseTabListener<T extends Fragment> implements ActionBar.TabListener {
    Fragment mFragment;
    Activity mActivity;
    String mTag;
    /**
     * -1 until the constructor sets it; compared with FileBrowseActivity.STORAGE_LOCAL in
     * onTabSelected.
     */
    int mStorageType = -1;
    Class<T> mClass;

    /**
     * コンストラクタ
     *
     * @param activity FileBrowseActivity。アクションバーの内容の変更時に参照する。
     * @param tag TABタグ
     * @param clz 切り替えるフラグメント
     * @param storageType ストレージ種別
     */
    public FileBrowseTabListener(Activity activity, String tag, Class<T> clz, int storageType) {
        mActivity = activity;
        mTag = tag;
        mClass = clz;
        this.mStorageType = storageType;

        // Picks up a fragment the FragmentManager still holds, e.g. after the activity is
        // recreated, so a second one is not added; it gets arguments only if it has none.
        mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);
        if (mFragment != null && mFragment.getArguments() == null) {
            mFragment.setArguments(createBundle());
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // 未対応
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        LogMgr.debug("called.", mStorageType);

        ActionBar actionBar = mActivity.getActionBar();

        // The activity must be a FileBrowseActivity, since both branches below cast it.
        final boolean isLocalExt = mStorageType == FileBrowseActivity.STORAGE_LOCAL;
        LogMgr.debug("isLocalExt", isLocalExt);
        actionBar.setDisplayShowTitleEnabled(!isLocalExt);

        // HomeStorageTabの場合はカスタムビューを表示します
        if (isLocalExt) {
            // The tutorial dialog is shown only while the preferences report the initial state.
            if (PrefAccess.getInstance().isInit()) {
                ViewUtils.showInfoDialog(mActivity, mActivity.getString(R.string.msg_tutorial_1_3_0),
                        ViewUtils.NO_ACTION);
            }
            actionBar.setCustomView(R.layout.filebrowse_home_storage_spinner);
            // カスタムビューの状態を更新
            ((FileBrowseActivity) mActivity).execCheckExternalStorageTask();
        } else if (((FileBrowseActivity) mActivity).mActionItems.menuExternalDelete != null) {
            // 削除ボタンを非表示
            ((FileBrowseActivity) mActivity).mActionItems.menuExternalDelete.setVisible(false);
        }
        actionBar.setDisplayShowCustomEnabled(isLocalExt);

        // カスタムビューのない場合ここでTitleを追加しておく
        if (!isLocalExt) {
            actionBar.setTitle(R.string.app_name);
        }

        // The supplied FragmentTransaction ft is not used; each change commits its own
        // transaction.
        if (mFragment == null) {
            mFragment = Fragment.instantiate(mActivity, mClass.getName());
            mFragment.setArguments(createBundle());
            FragmentManager fm = mActivity.getFragmentManager();
            // Added under mTag into R.id.container so a later lookup by tag finds it again.
            fm.beginTransaction().add(R.id.container, mFragment, mTag).commit();
        } else if (mFragment.isDetached()) {
            FragmentManager fm = mActivity.getFragmentManager();
            fm.beginTransaction().attach(mFragment).commit();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        if (mFragment != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            // Detaching keeps the fragment instance and its state in the FragmentManager, so
            // reselecting reattaches it instead of creating a new one.
            fm.beginTransaction().detach(mFragment).commit();
        }
    }

    private Bundle createBundle() {
        Bundle args = new Bundle();
        // The key storage_type carries this tab's storage type to the fragment.
        args.putInt("storage_type", mStorageType);
        return args;
    }
}
