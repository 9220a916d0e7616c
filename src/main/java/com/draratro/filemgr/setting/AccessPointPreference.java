/*
 * A preference row for one scanned Wi-Fi access point. The constructor copies SSID, BSSID,
 * security and signal from a WifiSurveyInfo, then refresh sets the key, title and summary. The
 * saved and connected flags are set by the owner through setters, which change nothing on screen
 * until refresh runs again. onBindView picks the signal icon from the stored strength and security
 * type.
 */
package com.draratro.filemgr.setting;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

import com.draratro.filemgr.R;

/**
 * アクセスポイント情報表示用クラス
 */
public class AccessPointPreference extends Preference {

    /** セキュリティなし */
    public static final String SECURITY_NONE = "NONE";

    /** SSIDの未認識時の信号強度 */
    public static final int SIGNAL_OUT_OF_RANGE = -1;

    /**
     * セキュリティ設定ありのときの"state_encrypted"の属性値
     */
    private static final int[] STATE_SECURED = {R.attr.state_encrypted};

    /**
     * セキュリティ設定なしのときの"state_encrypted"の属性値
     */
    private static final int[] STATE_NONE = {};

    private String ssid;
    private String bssid;
    /**
     * Strength as received; the value -1 means out of range and selects the empty icon instead of
     * a level.
     */
    private int signal;
    private String security;
    /**
     * Both flags start false, so a new row shows only its security text until they are set and
     * refresh is called.
     */
    private boolean isConnected = false;
    private boolean isSaved = false;

    /**
     * 設定情報で初期化
     *
     * @param context
     *            コンテキスト
     * @param config
     *            設定情報
     */
    public AccessPointPreference(Context context, FPSettings.WifiSurveyInfo config) {
        super(context);
        // The widget layout supplies the ImageView with id signal that onBindView fills.
        setWidgetLayoutResource(R.layout.preference_widget_wifi_signal);
        loadConfig(config);
        // Runs here with both flags false; after setSavedState or setConnectedState, refresh must
        // be called again for the summary to change.
        refresh(context);
    }

    /**
     * 設定情報から取得した各パラメーターをインスタンスに保持
     *
     * @param conf
     *            設定情報
     */
    private void loadConfig(FPSettings.WifiSurveyInfo conf) {
        this.ssid = conf.ssid;
        this.bssid = conf.bssid;
        this.security = conf.security;
        this.signal = conf.signal;
    }

    /**
     * 信号強度アイコンの状態を切り替える
     *
     * @param view
     *            バインドする親ビュー
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // アクセスポイントの信号強度に応じたアイコンを選択して表示させる
        ImageView image = (ImageView) view.findViewById(R.id.signal);
        if (signal == SIGNAL_OUT_OF_RANGE) {
            image.setImageResource(R.drawable.ico_radio_0);
        } else {
            // The level is kept by the ImageView and applied to the drawable set next; the state
            // array then selects the secured or open look through the state_encrypted attribute.
            image.setImageLevel(getLevel());
            image.setImageResource(R.drawable.wifi_signal);
            image.setImageState(security.equals(SECURITY_NONE) ? STATE_NONE : STATE_SECURED, true);
        }
    }

    /**
     * 信号強度レベルを取得する
     *
     * @return レベルの値。未認識時は-1
     */
    private int getLevel() {

        if (signal == SIGNAL_OUT_OF_RANGE) {
            return signal;
        } else {
            // The cast truncates: a signal of 70 gives 2.1, so level 2; 100 gives 3.003, so 3; 33
            // gives 0.99, so 0.
            return (int) (signal / 33.3);
        }
    }

    /**
     * アクセスポイントのSSIDを取得する
     *
     * @return SSID
     */
    public String getSsid() {
        return ssid;
    }

    /**
     * アクセスポイントのセキュリティ認証の種類を取得する
     *
     * @return セキュリティ認証
     */
    public String getSecurity() {
        return security;
    }

    /**
     * アクセスポイントの登録済み状態を設定する
     *
     * @param isSaved
     *            登録済み状態
     */
    public void setSavedState(boolean isSaved) {
        this.isSaved = isSaved;
    }

    /**
     * アクセスポイントの接続状態を設定する
     *
     * @param isConnected
     *            接続状態
     */
    public void setConnectedState(boolean isConnected) {
        this.isConnected = isConnected;
    }

    /**
     * アクセスポイントの登録状態を取得する
     *
     * @return 登録状態
     */
    public boolean getSavedState() {
        return isSaved;
    }

    /**
     * アクセスポイントの登録状態を取得する
     *
     * @return 接続状態
     */
    public boolean getConnectedState() {
        return isConnected;
    }

    /**
     * 保持している情報をもとにアクセスポイント情報を再反映させる
     *
     * @param context
     *            コンテキスト
     */
    public void refresh(Context context) {
        // The BSSID is the key, so two rows that share an SSID stay distinct.
        setKey(bssid);
        setTitle(ssid);

        // A connected row shows the connected text whatever its other state; otherwise a saved row
        // shows the saved text, plus the security type when the AP is in range and not open.
        if (isConnected) {
            setSummary(context.getString(R.string.ssid_connect));
        } else {
            if (isSaved) {
                // A saved AP that is out of range shows only the saved text, with no security
                // type.
                if (signal != SIGNAL_OUT_OF_RANGE) {
                    if (!security.equals(SECURITY_NONE)) {
                        setSummary(context.getString(R.string.saved_status) + ", "
                                + String.format(context.getString(R.string.security_status), security));
                    } else {
                        setSummary(context.getString(R.string.saved_status));
                    }
                } else {
                    setSummary(context.getString(R.string.saved_status));
                }
            } else {
                // An unsaved open AP, or one with null security, has no summary; an earlier one,
                // such as the connected text, is cleared.
                if (security != null && !security.equals(SECURITY_NONE)) {
                    setSummary(String.format(context.getString(R.string.security_status), security));
                } else {
                    setSummary(null);
                }
            }
        }
    }
}
