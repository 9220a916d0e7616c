/*
 * Compares the connected device's firmware version with the version bundled in the app's assets
 * and picks the next startup step. start takes the VersionChecker that an earlier flow stored
 * under "vc" in the shared data map and runs UpdateCheckTask in the background. The task parses
 * the bundled metadata and stores the matching FirmwareInfo under "firmwareInfo". Its main-thread
 * success callback then branches on the comparison result: older device firmware leads to
 * "init_pws" or to an update confirmation, and otherwise the flow simply continues.
 */
package com.draratro.filemgr.startup;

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

public class CheckInsideFWVerFlow extends Flow {

    /**
     * Written by the background task and published to the data map on success for later flows.
     */
    VersionChecker.FirmwareInfo firmwareInfo;
    VersionChecker vc;
    UpdateCheckTask updateCheckTask;
    
    public CheckInsideFWVerFlow() {
    }

    @Override
    public void start() {
        LogMgr.debug("called.");
        // Precondition: the data map must already hold a VersionChecker under "vc", because this
        // flow never creates one itself.
        vc = (VersionChecker)getDataMap().get("vc");
        updateCheckTask = new UpdateCheckTask();
        updateCheckTask.exec();
    }

    @Override
    public void stop() {
        LogMgr.debug("called.");
        // Interrupts the running check when the flow is stopped.
        updateCheckTask.cancel(true);
    }

    void showConfirmFWUpdate() {
        // Yes branches to the named "update_inside_fw" flow; no skips the update and continues
        // with the default next flow.
        final ViewUtils.Action yes = new ViewUtils.Action() {
            @Override
            public void action() {
                nextFlow("update_inside_fw");
            }
        };
        final ViewUtils.Action no = new ViewUtils.Action() {
            @Override
            public void action() {
                nextFlow();
            }
        };

        ViewUtils.showConfirmDialog(getActivity(),
                getActivity().getString(R.string.pws_fw_update_title),
                getActivity().getString(R.string.msg_confirm_fwupdate),
                yes, no);
    }

    /**
     * ファームウェアのアップデートをチェックする。
     */
    class UpdateCheckTask extends TaskUtils.BaseTask<Void, Integer>  {
        @Override
        protected Integer runBackground(Void... params) throws InterruptedException, ExecutionException, Exception {
            LogMgr.debug("called.");
            final PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
            return checkInside(pws);
        }

        /**
         * 本体にバンドルされたバージョンで比較チェックする。
         */
        int checkInside(PwsManager.Pws pws) throws SAXException, IOException,
                ParserConfigurationException {
            Document dom = vc.parseXmlForAssets("update/metainfo.xml");
            firmwareInfo = vc.getFirmwareInfo(dom, pws.onboardResponse.productName);
            LogMgr.debug("udp, meta", pws.onboardResponse, firmwareInfo);
            // A negative result means the device firmware is older than the bundled one, and
            // onTaskSuccessful uses only that sign.
            return VersionChecker.compareVersion(pws.onboardResponse.firmwareVersion, firmwareInfo.version, 3);
        }

        @Override
        protected void onTaskSuccessful(Integer result) {
            LogMgr.debug("called.", result);
            getDataMap().put("firmwareInfo", firmwareInfo);
            // PWSの方がバージョンが古い(result<0)場合には確認ダイアログ表示
            if (result < 0) {
                final String ver = PwsManager.getInstance().getConnectedPws().onboardResponse.firmwareVersion;
                // Firmware that needs initialisation skips the confirmation and goes straight to
                // "init_pws".
                if (! VersionChecker.isNeedInit(ver)) {
                    showConfirmFWUpdate();
                } else {
                    nextFlow("init_pws");
                }
            } else {
                nextFlow();
            }
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            // Cancelling this bundled check ends the whole activity instead of moving on.
            CheckInsideFWVerFlow.this.getActivity().finish();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            ErrorHandler.fatalError(CheckInsideFWVerFlow.this.getActivity(), e);
        }
    }
}
