package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.filemgr.R;
import com.draratro.filemgr.startup.DiscoveringPWSService;
import com.draratro.filemgr.sysbususb.AlarmManagerUtils;
import com.draratro.filemgr.sysbususb.DiscoverUSBService;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.ViewUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * License表示画面フラグメントのフラグメントクラスです。
 */
public class AboutAppFragment extends BasePreferenceFragment {

    /** バージョン表示をクリックする回数 */
    public static final int CLICK_NUM = 30;

    /** UTF-8 */
    private static final String UTF8 = "UTF-8";

    /** UTF-8 BOM */
    private static final String UTF8_BOM = "\uFEFF";

    /**
     * Counts version taps since the last toggle; it is an instance field, so a newly created
     * fragment starts again from zero.
     */
    int clickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 「バージョン情報」設定画面を表示する
        addPreferencesFromResource(R.xml.setting_about_app);

        findPreference("setting_app_version").setSummary(getFileManagerVersion() + "\n" + getString(R.string.app_copyrights));

        findPreference("setting_app_version").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                clickCount++;

                // Equality is enough because changeUSBServiceAllowed resets the count to zero:
                // taps 1 to 29 do nothing, tap 30 toggles, and the next toggle needs another 30
                // taps.
                if (clickCount == CLICK_NUM) {
                    changeUSBServiceAllowed();
                }
                // Returning true tells the preference framework the click was handled.
                return true;
            }
        });

        findPreference("setting_app_license").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The path is relative to the app's assets folder, since readTextFile opens it
                // through AssetManager.
                showSoftwareLicenseDialog("license/FileManagerLicensesA.txt");
                return true;
            }
        });
    }

    /**
     * File Managerのバージョン情報を取得する.
     *
     * @return バージョン情報。不明な場合は"-"を返す。
     */
    private String getFileManagerVersion() {
        String version = "-";

        PackageManager packageManager = getActivity().getPackageManager();
        // A missing package manager or package info leaves the placeholder "-" as the result.
        if (null == packageManager) {
            return version;
        }

        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (null == packageInfo) {
                return version;
            }

            // The GET_ACTIVITIES flag only adds activity data to the result, which is not read
            // here; only versionName is used.
            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is printed, not rethrown, so the caller still gets "-".
            e.printStackTrace();
        }

        return version;
    }

    /**
     * ソフトウェア許諾表示ダイアログを表示する.
     *
     * @param assetsAddress
     *            ソフトウェア許諾表示テキストファイル格納アドレス
     */
    private void showSoftwareLicenseDialog(String assetsAddress) {
        Dialog fpSLDialog = new Dialog(getActivity());
        fpSLDialog.setContentView(R.layout.setting_software_license);
        fpSLDialog.setTitle(getString(R.string.pws_license_title));
        // Cancelable, so the back key closes the dialog.
        fpSLDialog.setCancelable(true);

        // アプリケーションのassetsから表示するテキストを取得する
        WebView fpSLWebview = (WebView) fpSLDialog.findViewById(R.id.softwareLicenseWebView);

        // If the layout has no such WebView, nothing is read and the dialog is never shown.
        if (null != fpSLWebview) {
            String licenseText = readTextFile(assetsAddress);
            // android:scrollbarStyle="outsideOverlay"と同じ設定
            fpSLWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            fpSLWebview.setWebViewClient(new WebViewClient());
            // The lines already carry <br/> breaks from readTextFile, so a bare html and body
            // wrapper is all the page gets; a failed read yields an empty string and an empty
            // page.
            fpSLWebview.loadData("<html><body>" + licenseText + "</body></html>", "text/html", UTF8);

            fpSLDialog.show();
        }
    }

    /**
     * テキストファイルを読み込む.
     *
     * @param fileName
     *            ファイル名
     * @return テキスト
     */
    private String readTextFile(String fileName)
    {
        StringBuilder result = new StringBuilder();
        BufferedReader reader = null;

        try {
            // assetsからソフトウェア許諾書(Licenses)ファイルを取得する
            AssetManager assets = getResources().getAssets();
            // ファイルパスを指定して、入力ストリームを作成
            InputStream iStream = assets.open(fileName);
            // 取得した入力ストリームからリーダーを作成
            reader = new BufferedReader(new InputStreamReader(iStream, UTF8));

            // The first line is read separately so a leading byte-order mark, which Java's UTF-8
            // decoder keeps as a character, can be stripped before it reaches the page.
            String line = reader.readLine();
            if (line != null) {
                // 先頭のBOMを除去
                if (line.startsWith(UTF8_BOM)) {
                    line = line.substring(1);
                }
            }

            // ファイルを1行ずつ読み込み、行間に改行タグを挟む
            while (line != null) {
                // Breaks go only between lines: lines a, b, c become a<br/>b<br/>c, with no
                // trailing tag.
                result.append(line);
                line = reader.readLine();
                if (line != null) {
                    result.append("<br/>");
                }
            }

        } catch (FileNotFoundException fnfe) {
            // After any read error, the text gathered so far is still returned, possibly empty.
            LogMgr.error("Text file not found error.", fnfe);

        } catch (IOException ioe) {
            LogMgr.error("Text file read error.", ioe);

        } finally {
            // 入力ストリームを閉じる
            try {
                // reader is null when opening failed, so there is nothing to close then; closing
                // the reader also closes the asset stream beneath it.
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                LogMgr.error("Text file close error.", e);
            }
        }

        return result.toString();
    }

    /**
     * ユーザーが現在操作しているフラグメントの状態が RESUMED にあるときに呼び出されます。 このメソッドは常にコールされるため、アプリケーションはここに一度だけ実装を指定し、 UI
     * が一時停止状態から復帰するたびに状態変更の初期化処理を行います。
     */
    @Override
    public void onResume() {
        super.onResume();
        // ActionBarを取得する
        ActionBar actionBar = getActivity().getActionBar();
        // Set on every resume, so the title is applied again each time this screen comes back to
        // the front.
        actionBar.setTitle(getString(R.string.menu_about));
    }

    /**
     * USBサービス利用許可状態の切り替え
     */
    void changeUSBServiceAllowed() {
        LogMgr.debug("called.");
        // The count is cleared before branching, so the next toggle again takes 30 taps.
        clickCount = 0;

        // Only the USB flag decides the direction; the PWS flag is then set to match it.
        if(PrefAccess.getInstance().isUSBServiceAllowed()) {
            stopUSBService();
        } else {
            startUSBService();
        }
    }

    /**
     * USB/PWSサービスの開始
     */
    void startUSBService() {
        LogMgr.debug("called.");

        Context apContext = getActivity().getApplicationContext();
        PrefAccess pref = PrefAccess.getInstance();

        // Both flags are written before the alarm is started or the PWS service is launched;
        // DiscoverUSBService itself is not started directly here.
        pref.setUSBServiceAllowed(true);
        pref.setPWSServiceAllowed(true);

        AlarmManagerUtils.startAlarm(apContext);

        Intent pwsIntent = new Intent(apContext, DiscoveringPWSService.class);
        apContext.startService(pwsIntent);

        ViewUtils.showToast(getActivity(), "Start services.");
    }

    /**
     * USB/PWSサービスの停止
     */
    void stopUSBService() {
        LogMgr.debug("called.");

        Context apContext = getActivity().getApplicationContext();
        PrefAccess pref = PrefAccess.getInstance();

        // The alarm is cancelled first, then both flags are cleared, then both services are
        // stopped, including DiscoverUSBService, which startUSBService never starts directly.
        AlarmManagerUtils.stopAlarm(apContext);

        pref.setUSBServiceAllowed(false);
        pref.setPWSServiceAllowed(false);

        Intent usbIntent = new Intent(apContext, DiscoverUSBService.class);
        apContext.stopService(usbIntent);

        Intent pwsIntent = new Intent(apContext, DiscoveringPWSService.class);
        apContext.stopService(pwsIntent);

        ViewUtils.showToast(getActivity(), "Stop services.");
    }
}
