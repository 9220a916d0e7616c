package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.FPSettings.SystemConfig;
import com.draratro.filemgr.startup.UpdateFWOutsideFlow;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.FlowManager;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.TaskUtils.CancelableTask;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.util.ViewUtils.Action;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutionException;

/**
 * システム情報フラグメント
 */
public class SystemInfoFragment extends BasePreferenceFragment {

    /**
     * Charset name used for both encoding and decoding in convCRtoHTML, and as the encoding handed
     * to WebView.loadData.
     */
    private static final String UTF8 = "UTF-8";

    /**
     * Set by showCopyrightDialog and read later by the GetPWSCopyrightTask callbacks; each click
     * replaces it together with pwsCRDialog.
     */
    private WebView pwsCRWebview;
    /**
     * Kept in a field so destroyProc can cancel it; stays null when onCreate skips the fetch.
     */
    private GetSystemConfigTask getSystemConfigTask = null;
    private GetPWSCopyrightTask getPWSCopyrightTask = null;

    private Dialog pwsCRDialog;

    /**
     * The same instance is reused: each update click sets its activity, start flow and named flows
     * again before starting.
     */
    FlowManager flowManager = new FlowManager();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // リソースからプリファレンスを読み込み
        addPreferencesFromResource(R.xml.setting_system_info);

        // When the activity is finishing, no fetch starts, so the software version summary is left
        // as the XML defines it.
        if ( ! getActivity().isFinishing()) {
            getSystemConfigTask = new GetSystemConfigTask();
            getSystemConfigTask.exec();
        }

        // The keys must exist in setting_system_info, otherwise findPreference returns null and
        // this call throws.
        findPreference("setting_system_software_update").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        runSystemSoftwareUpdate();
                        return true;
                    }
                });

        findPreference("setting_pws_copyright").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // 著作権情報ダイアログ表示
                        showCopyrightDialog();
                        return true;
                    }
                });
    }

    /**
     * Builds the update chain. CheckOutsideFlow either names the next flow itself ("update_fw",
     * "none", "network_error") or takes its default result, which points to the up-to-date
     * message.
     */
    private void runSystemSoftwareUpdate() {
        flowManager.setActivity(getActivity());

        Flow startFlow = new SystemUpdateFlows.CheckOutsideFlow();
        startFlow.setDefaultResult("new_fw_nothing");
        flowManager.setStartFlow(startFlow);

        // These keys must match the names CheckOutsideFlow passes to nextFlow.
        flowManager.addFlow("new_fw_nothing", new SystemUpdateFlows.ShowNewFWNothing());
        flowManager.addFlow("network_error", new SystemUpdateFlows.ShowNetworkError());

        // After the update flow, control falls to "none", which is registered as a NullFlow.
        Flow update = new UpdateFWOutsideFlow();
        update.setDefaultResult("none");
        flowManager.addFlow("update_fw", update);

        flowManager.addFlow("none", new FlowManager.NullFlow());

        flowManager.startFlow();
    }

    private void setPreferenceParameters(final SystemConfig config) {
        // 「ソフトウェアバージョン」項目の設定
        Preference softwareVersionPreference = findPreference("setting_system_software_version");
        softwareVersionPreference.setSummary(config.fwVersion);
    }

    /**
     * The dialog is built here but not shown. It is shown only in
     * GetPWSCopyrightTask.onTaskSuccessful, so if the layout lacks the WebView, no task runs and
     * nothing appears.
     */
    private void showCopyrightDialog() {
        pwsCRDialog = new Dialog(getActivity());
        pwsCRDialog.setContentView(R.layout.setting_software_license);
        pwsCRDialog.setTitle(getString(R.string.pws_license_title));
        pwsCRDialog.setCancelable(true);
        pwsCRWebview = (WebView) pwsCRDialog.findViewById(R.id.softwareLicenseWebView);
        if (pwsCRWebview != null) {
            getPWSCopyrightTask = new GetPWSCopyrightTask();
            getPWSCopyrightTask.exec();
        }
    }

    /**
     * Joins the lines, HTML-escaped, with <br/> between them, with none after the last, e.g.
     * "a\nb\n" becomes "a<br/>b" and "" stays "". readLine accepts \n, \r and \r\n. On a read
     * error, the text gathered so far is returned.
     */
    private String convCRtoHTML(final String copyright) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            InputStream is = new ByteArrayInputStream(copyright.getBytes(UTF8));
            br = new BufferedReader(new InputStreamReader(is, UTF8));

            String line = br.readLine();
            while (line != null) {
                sb.append(TextUtils.htmlEncode(line));
                line = br.readLine();
                if (line != null) {
                    sb.append("<br/>");
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // compile. Both handlers keep the partial text in sb.
            LogMgr.error("Text file not found error.", e);
        } catch (IOException e) {
            LogMgr.error("Text file read error.", e);
        } finally {
            // br is still null when getBytes fails with UnsupportedEncodingException, which the
            // IOException handler also catches.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogMgr.error("Text file close error.", e);
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so it is restored whenever this screen returns to the
        // front.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(getString(R.string.set_system));
    }

    /**
     * Fetches the system configuration off the UI thread. Success fills the version summary, while
     * cancellation or failure leaves the screen.
     */
    class GetSystemConfigTask extends CancelableTask<Void, SystemConfig> {
        public GetSystemConfigTask() {
            super(SystemInfoFragment.this.getActivity());
        }

        @Override
        protected SystemConfig runBackground(final Void... params)
                throws InterruptedException, ExecutionException, Exception {
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            // Without a web client, the exception goes through the task's failure path to
            // onTaskFailed.
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }
            // The request's future is stored in the inherited field before the task blocks on get.
            future = webClient.getSystemConfig();

            return (SystemConfig) future.get();
        }

        @Override
        protected void onTaskSuccessful(final SystemConfig config) {
            setPreferenceParameters(config);
        }

        @Override
        protected void onTaskCancelled() {
            // 前の画面に戻る
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(final Throwable e) {
            // The error dialog's action pops the back stack, so failure also returns to the
            // previous screen once the user closes the message.
            ViewUtils.showErrorDialog(activity,
                    getString(R.string.err_not_connect_network),
                    new Action() {
                        @Override
                        public void action() {
                            // 前の画面に戻る
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    class GetPWSCopyrightTask extends CancelableTask<Void, String> {
        public GetPWSCopyrightTask() {
            super(SystemInfoFragment.this.getActivity());
        }

        @Override
        protected String runBackground(final Void... params)
                throws WebApiException, InterruptedException,
                    ExecutionException {
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }
            future = webClient.getCopyrightInfo();

            return (String) future.get();
        }

        @Override
        protected void onTaskSuccessful(final String copyright) {
            // For example, a reply "a&b\nc" becomes "a&amp;b<br/>c" before it is wrapped in html
            // and body tags.
            String html = convCRtoHTML(copyright);

            pwsCRWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            pwsCRWebview.setWebViewClient(new WebViewClient());
            pwsCRWebview.loadData(
                    "<html><body>" + html + "</body></html>", "text/html",
                    UTF8);
            pwsCRDialog.show();
        }

        @Override
        protected void onTaskCancelled() {
            // The dialog has not been shown at this point; dismissing it releases the dialog
            // whether or not it was displayed.
            pwsCRDialog.dismiss();
        }

        @Override
        protected void onTaskFailed(final Throwable e) {
            pwsCRDialog.dismiss();
            ViewUtils.showErrorDialog(activity,
                    getString(R.string.err_not_connect_network),
                    ViewUtils.NO_ACTION);
        }
    }

    @Override
    protected void destroyProc() {
        super.destroyProc();
        // cancel(true) is called only for tasks that are still running; null or finished tasks are
        // skipped.
        if (TaskUtils.isRunningTask(getSystemConfigTask)) {
            getSystemConfigTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(getPWSCopyrightTask)) {
            getPWSCopyrightTask.cancel(true);
        }
    }
}
