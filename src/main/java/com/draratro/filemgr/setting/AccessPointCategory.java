/*
 * A preference category header with its own layout holding a refresh button. onBindView finds the
 * button and registers the category as its click listener, and a tap is passed on to the callback
 * given through setCallback, so the settings screen can rebuild the access point list.
 */
package com.draratro.filemgr.setting;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.draratro.filemgr.R;

/**
 * アクセスポインタの選択リストの表示するカテゴリクラス。 アクセスポインタの選択リストの更新が行える更新ボタンを表示することが特徴です。
 *
 */
public class AccessPointCategory extends PreferenceCategory implements View.OnClickListener {

    /** AccessPointCategoryクラス用のコールバック */
    public interface AccessPointCategoryCallback {

        /**
         * 設定アクティビティに対し、AccessPoint選択領域の再表示を要求します。
         */
        void notifyRefreshRequired();

    }

    /**
     * Reassigned on every bind, so it refers to the button in the most recently bound view.
     */
    ImageButton refreshButton;

    private AccessPointCategoryCallback callback;

    /**
     * AccessPointCategoryクラスのコンストラクタです。
     */
    public AccessPointCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 本クラス用のPreferenceCategoryレイアウトを設定する
        setLayoutResource(R.layout.setting_wifi_ap_category);
    }

    /**
     * 設定アクティビティからのコールバックを設定する。
     *
     * @param wifiCallback
     *            コールバック対象のオブジェクト
     */
    public void setCallback(AccessPointCategoryCallback wifiCallback) {
        // It must be set before the refresh button is tapped.
        callback = wifiCallback;
    }

    /**
     * Binding can repeat when the list is redrawn; setting the listener on each bind keeps the
     * current view's button wired.
     */
    @Override
    protected void onBindView(View view) {
        // ビューをバインドする
        super.onBindView(view);

        // Refreshボタンにクリックリスナーを設定する
        refreshButton = (ImageButton) view.findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(this);
    }

    /**
     * onClickイベント
     */
    @Override
    public void onClick(View view) {
        // Refreshボタン押下の場合
        if (view == refreshButton) {
            // Access pointの再表示を行う
            callback.notifyRefreshRequired();
        }
    }

}
