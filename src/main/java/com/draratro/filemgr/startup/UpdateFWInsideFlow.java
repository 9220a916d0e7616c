/*
 * Writes firmware bundled in the app's assets onto the connected PWS, either as an initialization
 * or as a regular update; the mode only changes the messages shown. start takes the version
 * checker and firmware info from the flow's data map, then runs a non-cancelable task behind a
 * progress dialog. The task copies the asset to a file, checks the device battery against a
 * threshold, and only then sends the update and waits. Success finishes the host activity with
 * RESULT_APP_FINISH. Low battery and I/O failures show a dialog and move on to the next flow, and
 * other failures are fatal.
 */
package com.draratro.filemgr.startup;

import android.app.AlertDialog;
import android.view.View;

import com.draratro.filemgr.BaseActivity;
import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.HttpTool;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class UpdateFWInsideFlow extends Flow {

    /**
     * These four message resource ids are fixed by the constructor's mode; the start and finish
     * messages share one resource in each mode.
     */
    final int resIdStartMsg;

    final int resIdFinishMsg;

    final int resIdLowBatteryMsg;

    final int resIdFailedMsg;

    /**
     * true selects the initialization messages, false the firmware-update messages.
     */
    boolean initialize;

    /**
     * start reads this and firmwareInfo from the data map under "vc" and "firmwareInfo". Both must
     * already be there, because the task dereferences them without null checks.
     */
    VersionChecker vc;

    VersionChecker.FirmwareInfo firmwareInfo;

    public UpdateFWInsideFlow(boolean isInitialize) {
        this.initialize = isInitialize;
        if (this.initialize == true) {
            this.resIdStartMsg = R.string.pws_initialize;
            this.resIdFinishMsg = R.string.pws_initialize;
            this.resIdLowBatteryMsg = R.string.msg_pwsinit_low_battery;
            this.resIdFailedMsg = R.string.err_pws_initialize_failed;
        } else {
            this.resIdStartMsg = R.string.msg_start_fwupdate;
            this.resIdFinishMsg = R.string.msg_start_fwupdate;
            this.resIdLowBatteryMsg = R.string.msg_fwupdate_low_battery;
            this.resIdFailedMsg = R.string.msg_fwupdate_failed;
        }
    }

    @Override
    public void start() {
        LogMgr.debug("called.");
        this.vc = (VersionChecker) getDataMap().get("vc");
        this.firmwareInfo = (VersionChecker.FirmwareInfo) getDataMap().get("firmwareInfo");
        // The host's progress view is hidden because the task shows its own progress dialog.
        new UpdateExecuteTask().execute();
        View progressView = getActivity().findViewById(R.id.progress);
        if (progressView != null) {
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * LOW_BATTERY means nothing was sent to the device.
     */
    enum Result {
        SUCCESS, LOW_BATTERY
    }

    class UpdateExecuteTask extends TaskUtils.NotCancelableTask<Void, Result> {

        UpdateExecuteTask() {
            super(UpdateFWInsideFlow.this.getActivity());
        }

        @Override
        protected AlertDialog showAlertDialog(ViewUtils.Action act) {
            String msg = getActivity().getString(UpdateFWInsideFlow.this.resIdStartMsg);
            return ViewUtils.showProgressMessageDialog(getActivity(), msg);
        }

        @Override
        protected Result runBackground(Void... params) throws InterruptedException,
                ExecutionException, Exception {
            LogMgr.debug("called.");
            Result result = Result.SUCCESS;

            // the firmware image is bundled in the app's assets
            File fwFile = UpdateFWInsideFlow.this.vc.getFWFile();
            // The asset path is "update/" plus the firmware info's url. The copy goes to the file
            // the version checker names, and the stream is closed even when the copy fails.
            InputStream in = this.activity.getAssets().open("update/" + UpdateFWInsideFlow.this.firmwareInfo.url);
            try {
                HttpTool.createFile(in, fwFile);
            } finally {
                in.close();
            }

            // Blocks on the system config request to learn the current battery level.
            this.future = PwsManager
                    .getInstance()
                    .getWebClient()
                    .getSystemConfig();
            FPSettings.SystemConfig sys = (FPSettings.SystemConfig) this.future.get();

            String s = this.activity.getString(R.string.update_fw_battery_level);

            // The threshold is a string resource parsed as an int. For example, with a threshold
            // of 50 and a battery of 30, the result is LOW_BATTERY, no update is sent, and the
            // copied file is left on disk.
            if (sys.battery < Integer.parseInt(s)) {
                result = Result.LOW_BATTERY;
            } else {
                this.future = PwsManager
                        .getInstance()
                        .getWebClient()
                        .updateFW(fwFile);
                this.future.get();

                // The firmware file is deleted only after the device accepts the update.
                fwFile.delete();

                LogMgr.debug("updateFW success.");

                // This fixed delay from a resource holds the background thread before success is
                // reported.
                long waittime = Long.parseLong(getActivity().getString(R.string.update_fw_waittime));
                Thread.sleep(waittime);
            }
            return result;
        }

        @Override
        protected void onTaskSuccessful(Result r) {
            // The dialog fills the same threshold into the low-battery message, and OK moves on to
            // the next flow.
            if (r == Result.LOW_BATTERY) {
                ViewUtils.Action ok = new ViewUtils.Action() {

                    @Override
                    public void action() {
                        nextFlow();
                    }
                };
                String s = this.activity.getString(R.string.update_fw_battery_level);
                String msg = getActivity().getString(UpdateFWInsideFlow.this.resIdLowBatteryMsg, Integer.parseInt(s));
                ViewUtils.showInfoDialog(this.activity, msg, ok);
            } else {
                // Success ends the host activity with RESULT_APP_FINISH instead of continuing the
                // chain.
                ViewUtils.Action act = new ViewUtils.Action() {

                    @Override
                    public void action() {
                        getActivity().setResult(BaseActivity.RESULT_APP_FINISH);
                        getActivity().finish();
                    }
                };
                String msg = getActivity().getString(UpdateFWInsideFlow.this.resIdFinishMsg);
                ViewUtils.showInfoDialog(this.activity, msg, act);
            }
        }

        @Override
        protected void onTaskFailed(Throwable cause) {
            // I/O failures are logged with the firmware info, warned about, and then followed by
            // the next flow; every other failure goes to the fatal error handler.
            if (cause instanceof IOException) {
                LogMgr.warn(UpdateFWInsideFlow.this.firmwareInfo.toString(), cause);
                ViewUtils.Action ok = new ViewUtils.Action() {

                    @Override
                    public void action() {
                        nextFlow();
                    }
                };

                String msg = getActivity().getString(UpdateFWInsideFlow.this.resIdFailedMsg);
                ViewUtils.showWarningDialog(this.activity, msg, ok);
            } else {
                ErrorHandler.fatalError(this.activity, cause);
            }
        }
    }
}
