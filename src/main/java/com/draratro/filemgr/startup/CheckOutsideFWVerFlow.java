/*
 * Checks online whether newer firmware exists for the connected device and falls back to the
 * bundled check when it cannot. start creates the VersionChecker and shares it under "vc" in the
 * data map, where the "chk_inside_fw_ver" flow reads it. Without a WISP SSID in the device's
 * system config, it jumps straight to that flow. UpdateCheckTask fetches the remote metadata in
 * the background and compares versions. Back on the main thread, it continues, offers an update
 * through "update_fw", or routes to the inside check after cancellation or a parsing or I/O
 * failure.
 */
package com.draratro.filemgr.startup;

import android.app.AlertDialog;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class CheckOutsideFWVerFlow extends Flow {

    /**
     * Captured by the background task and read later by the confirmation dialog's no action.
     */
    String pwsFwVersion;
    VersionChecker.FirmwareInfo firmwareInfo;
    VersionChecker vc;
    UpdateCheckTask updateCheckTask;

    public CheckOutsideFWVerFlow() {
    }

    @Override
    public void start() {
        LogMgr.debug("called.");
        vc = new VersionChecker(getActivity());
        // Stored before branching so that the inside check finds it on either path.
        getDataMap().put("vc", vc);
        final PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
        // WISPのSSIDが無い時は内部チェックのみ
        if (pws.sysConfig.wispSsid != null) {
            updateCheckTask = new UpdateCheckTask();
            updateCheckTask.exec();
        } else {
            nextFlow("chk_inside_fw_ver");
        }
    }

    @Override
    public void stop() {
        LogMgr.debug("called.");
        // The task exists only when the WISP branch ran.
        if (updateCheckTask != null) {
            updateCheckTask.cancel(true);
        }
    }

    void showConfirmFWUpdate() {
        final ViewUtils.Action yes = new ViewUtils.Action() {
            @Override
            public void action() {
                nextFlow("update_fw");
            }
        };
        final ViewUtils.Action no = new ViewUtils.Action() {
            @Override
            public void action() {
                // Declining the update still runs the inside check when the firmware needs
                // initialisation, because that flow is the one that can route to "init_pws".
                if (VersionChecker.isNeedInit(pwsFwVersion)) {
                    nextFlow("chk_inside_fw_ver");
                } else {
                    nextFlow();
                }
            }
        };

        ViewUtils.showConfirmDialog(getActivity(),
                getActivity().getString(R.string.pws_fw_update_title),
                getActivity().getString(R.string.msg_confirm_fwupdate),
                yes, no);
    }

    class UpdateCheckTask extends TaskUtils.CancelableTask<Void, Integer>  {
        UpdateCheckTask() {
            super(CheckOutsideFWVerFlow.this.getActivity());
        }

        /**
         * Returns null, so this task supplies no dialog of its own.
         */
        @Override
        protected AlertDialog showAlertDialog(ViewUtils.Action act) {
            // ダイアログ不要。
            return null;
        }

        @Override
        protected Integer runBackground(Void... params) throws InterruptedException, ExecutionException, Exception {
            LogMgr.debug("called.");
            final PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
            if (pws == null) {
                // With no connected device the result 0 is not negative, so onTaskSuccessful just
                // continues to the next flow.
                return 0;
            } else {
                pwsFwVersion = pws.onboardResponse.firmwareVersion;
                LogMgr.debug("udp", pws.onboardResponse);
                return checkOutside(pws);
            }
        }

        int checkOutside(PwsManager.Pws pws) throws SAXException, IOException,
                ParserConfigurationException, InterruptedException, ExecutionException {
            future = vc.getMetaInfo();
            // Blocking on the future held in the task's field lets cancel(true) interrupt the
            // wait; the returned value is discarded, and vc.parseXml() is called afterwards
            // without it.
            future.get();  // cancelも受け付けるようにfuture.get()
            Document dom = vc.parseXml();
            firmwareInfo = vc.getFirmwareInfo(dom, pws.onboardResponse.productName);
            LogMgr.debug("firmwareInfo", firmwareInfo);
            // Uses the same three-argument comparison as the inside check; downstream code only
            // cares whether the result is negative.
            return VersionChecker.compareVersion(pwsFwVersion, firmwareInfo.version, 3);
        }

        @Override
        protected void onTaskSuccessful(Integer result) {
            LogMgr.debug("called.", result);
            getDataMap().put("firmwareInfo", firmwareInfo);
            // PWSの方がバージョンが古い(result<0)場合には確認ダイアログ表示
            if (result < 0) {
                showConfirmFWUpdate();
            } else {
                nextFlow();
            }
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            // A cancelled online check is not fatal, because the inside check still runs.
            nextFlow("chk_inside_fw_ver");
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            // Only these three types fall back. TaskUtils hands over an ExecutionException's cause,
            // so a failed fetch of the metadata (an IOException) falls back too.
            if (e instanceof IOException ||
                e instanceof SAXException ||
                e instanceof ParserConfigurationException) {
                LogMgr.warn("UpdateCheckTask.onTaskFailed", e);
                // 外部チェックに失敗したら内部チェックへ
                nextFlow("chk_inside_fw_ver");
            } else {
                // Any other failure type ends startup through the fatal error handler.
                ErrorHandler.fatalError(activity, e);
            }
        }
    }
}
