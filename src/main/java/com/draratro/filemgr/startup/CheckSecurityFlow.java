/*
 * Warns when the connected device's owner Wi-Fi security value reads 0. start skips the check if
 * the user has suppressed the warning. Otherwise GetWifiInfoTask fetches the Wi-Fi information
 * through the web client in the background and, back on the main thread, either shows the warning
 * or continues. Cancellation and failure also continue, so this check never stops startup.
 */
package com.draratro.filemgr.startup;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;

import java.util.concurrent.ExecutionException;

public class CheckSecurityFlow extends Flow {
    /**
     * Stays null until start runs the check, and stop relies on that.
     */
    GetWifiInfoTask getWifiInfoTask;

    public CheckSecurityFlow() {
    }

    @Override
    public void start() {
        LogMgr.debug("called.");
        boolean chk = PrefAccess.getInstance().getNoCheckSecurity();
        if (chk) {
            nextFlow();
        } else {
            getWifiInfoTask = new GetWifiInfoTask();
            getWifiInfoTask.exec();
        }
    }

    @Override
    public void stop() {
        if (getWifiInfoTask != null) {
            LogMgr.debug("task.status", getWifiInfoTask.getStatus());
            // cancel(true) lets the background thread blocked in future.get() be interrupted.
            getWifiInfoTask.cancel(true);
        }
    }

    /**
     * PWS本体のセキュリティ設定がOpenの時に出す警告ダイアログ。
     */
    void showWarn() {
        final ViewUtils.Action act = new ViewUtils.Action() {
            @Override
            public void action() {
                nextFlow();
            }
        };

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_message_checkbox, null);
        TextView tv = (TextView)layout.findViewById(android.R.id.text1);
        tv.setText(getActivity().getString(R.string.owner_no_security));

        CheckBox cb = (CheckBox)layout.findViewById(android.R.id.checkbox);
        cb.setText(getActivity().getString(R.string.do_not_show_this_message_more));
        // Saved on every toggle; a checked box makes start skip the fetch entirely on later runs.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // チェックONで抑止(抑止する設定の保存)
                PrefAccess.getInstance().setNoCheckSecurity(isChecked);
            }
        });

        // The dialog's action always proceeds to the next flow.
        ViewUtils.showDialog(
                getActivity(),
                android.R.drawable.ic_dialog_alert,
                getActivity().getString(R.string.general_warn_title),
                layout,
                act);
    }

    /**
     * PWSのWi-Fi情報を取得する。
     */
    class GetWifiInfoTask extends TaskUtils.BaseTask<Void, FPSettings.WifiInfo> {
        @Override
        protected FPSettings.WifiInfo runBackground(Void... params) throws InterruptedException, ExecutionException, Exception {
            LogMgr.debug("called.");
            final WebApiClient client = PwsManager.getInstance().getWebClient();
            future = client.getWifiInfo();
            // Blocks until the web API reply arrives; the cast assumes the future yields an
            // FPSettings.WifiInfo.
            return (FPSettings.WifiInfo) future.get();
        }

        @Override
        protected void onTaskSuccessful(FPSettings.WifiInfo wi) {
            // Any non-zero ownerSecurity is treated as secured and continues without a dialog.
            LogMgr.debug("called.", wi);
            // WifiInfoオブジェクトのownerSecurityを参照
            if (wi.ownerSecurity == 0) {
                // 0のとき。
                showWarn();
            } else {
                // 0でないとき。
                nextFlow();
            }
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            nextFlow();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            // Errors are only logged at debug level, and startup continues without the warning.
            LogMgr.debug("called.", e);
            nextFlow();
        }
    }
}
