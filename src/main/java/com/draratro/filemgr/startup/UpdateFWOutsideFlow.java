/*
 * Downloads firmware from a server and writes it onto the connected PWS. It first checks that the
 * app supports every API set the firmware lists, and shows an error instead if not. start reads
 * the version checker and firmware info from the flow's data map and pauses PWS monitoring, and
 * stop resumes it unless the activity is finishing. The task downloads the file, checks the
 * battery against a threshold, sends the update and waits. Success finishes the host activity with
 * RESULT_APP_FINISH. Low battery, unsupported API sets and I/O failures continue to the next flow,
 * and other failures are fatal.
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
import java.util.concurrent.ExecutionException;

public class UpdateFWOutsideFlow extends Flow {

    /**
     * start fills this and firmwareInfo from the data map under "vc" and "firmwareInfo". Both must
     * be present, because checkApiSetId and the task use them without null checks.
     */
    VersionChecker vc;

    VersionChecker.FirmwareInfo firmwareInfo;

    enum Result {
        SUCCESS, LOW_BATTERY
    }

    @Override
    public void start() {
        LogMgr.debug("called.");

        this.vc = (VersionChecker) getDataMap().get("vc");
        this.firmwareInfo = (VersionChecker.FirmwareInfo) getDataMap().get("firmwareInfo");

        // The update runs only if every required API set is supported; otherwise the user is told
        // the app needs updating.
        if (checkApiSetId()) {
            new UpdateExecuteTask().execute();
            View progressView = getActivity().findViewById(R.id.progress);
            if (progressView != null) {
                progressView.setVisibility(View.INVISIBLE);
            }
        } else {
            showApisetError();
        }

        // Monitoring is paused on both branches, after the task has been launched; stop() resumes
        // it.
        PwsManager.getInstance().stopPwsMonitoringService();
    }

    @Override
    public void stop() {
        LogMgr.debug("called.");
        // Monitoring is not resumed once the activity is finishing, for example after a successful
        // update closes it.
        if (!getActivity().isFinishing()) {
            PwsManager.getInstance().startPwsMonitoringService();
        }
    }

    /**
     * Splits the comma-separated list and requires every entry to pass, checking all entries
     * without stopping early. For "a,b" where b is unsupported, the result is false. An empty
     * string splits into one empty entry, which is still checked.
     */
    boolean checkApiSetId() {
        String[] ss = this.firmwareInfo.apisetId.split(",");
        boolean supported = true;
        for (String s : ss) {
            boolean isSupported = CheckApiSetIdFlow.checkApiSetId(getActivity(), s);
            if (!isSupported) {
                supported = false;
            }
        }
        return supported;
    }

    /**
     * OK skips the update and continues with the next flow.
     */
    void showApisetError() {
        ViewUtils.Action ok = new ViewUtils.Action() {

            @Override
            public void action() {
                nextFlow();
            }
        };
        String msg = getActivity().getString(R.string.msg_fwupdate_require_appupdate);
        ViewUtils.showErrorDialog(getActivity(), msg, ok);
    }

    class UpdateExecuteTask extends TaskUtils.NotCancelableTask<Void, Result> {

        UpdateExecuteTask() {
            super(UpdateFWOutsideFlow.this.getActivity());
        }

        @Override
        protected AlertDialog showAlertDialog(ViewUtils.Action act) {
            String msg = UpdateFWOutsideFlow.this.getActivity().getString(R.string.msg_start_fwupdate);
            return ViewUtils.showProgressMessageDialog(getActivity(), msg);
        }

        @Override
        protected Result runBackground(Void... params) throws InterruptedException,
                ExecutionException, Exception {
            LogMgr.debug("called.");

            File fwFile = UpdateFWOutsideFlow.this.vc.getFWFile();
            // The URL joins the update_meta_url resource with the firmware info's url. The
            // download is awaited before the battery check, so the file is fetched even when the
            // battery later proves too low.
            String baseUrl = this.activity.getString(R.string.update_meta_url);
            String url = HttpTool.createUrl(baseUrl, UpdateFWOutsideFlow.this.firmwareInfo.url);
            LogMgr.debug("uri", url);
            this.future = HttpTool.downloadFile(this.activity, url, fwFile);
            this.future.get();

            this.future = PwsManager
                    .getInstance()
                    .getWebClient()
                    .getSystemConfig();
            FPSettings.SystemConfig sys = (FPSettings.SystemConfig) this.future.get();
            LogMgr.debug("sys.battery", sys.battery);

            String s = this.activity.getString(R.string.update_fw_battery_level);

            Result result;
            // The threshold is an int parsed from a resource. For example, a threshold of 50 with
            // a battery of 30 gives LOW_BATTERY, no update is sent, and the downloaded file stays
            // on disk.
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

                // A fixed delay from a resource holds the background thread before success is
                // reported.
                long waittime = Long.parseLong(getActivity().getString(R.string.update_fw_waittime));
                Thread.sleep(waittime);

                result = Result.SUCCESS;
            }
            return result;
        }

        @Override
        protected void onTaskSuccessful(Result r) {
            LogMgr.debug("called.", r);
            // The low-battery message is formatted with the same threshold, and OK continues to
            // the next flow.
            if (r == Result.LOW_BATTERY) {
                ViewUtils.Action ok = new ViewUtils.Action() {

                    @Override
                    public void action() {
                        nextFlow();
                    }
                };

                String s = this.activity.getString(R.string.update_fw_battery_level);
                String msg = getActivity().getString(R.string.msg_fwupdate_low_battery, Integer.parseInt(s));
                ViewUtils.showInfoDialog(this.activity, msg, ok);
            } else {
                // Success finishes the host activity with RESULT_APP_FINISH, which also keeps
                // stop() from resuming monitoring.
                ViewUtils.Action act = new ViewUtils.Action() {

                    @Override
                    public void action() {
                        getActivity().setResult(BaseActivity.RESULT_APP_FINISH);
                        getActivity().finish();
                    }
                };
                String msg = getActivity().getString(R.string.msg_start_fwupdate);
                ViewUtils.showInfoDialog(this.activity, msg, act);
            }
        }

        @Override
        protected void onTaskFailed(Throwable cause) {
            // Every failure is logged. I/O failures then warn and continue to the next flow, and
            // any other failure goes to the fatal error handler.
            LogMgr.warn("UpdateExecuteTask.Failed", cause);
            if (cause instanceof IOException) {
                LogMgr.warn(UpdateFWOutsideFlow.this.firmwareInfo.toString(), cause);
                ViewUtils.Action ok = new ViewUtils.Action() {

                    @Override
                    public void action() {
                        nextFlow();
                    }
                };
                String msg = getActivity().getString(R.string.msg_fwupdate_failed);
                ViewUtils.showWarningDialog(this.activity, msg, ok);
            } else {
                ErrorHandler.fatalError(this.activity, cause);
            }
        }
    }
}
