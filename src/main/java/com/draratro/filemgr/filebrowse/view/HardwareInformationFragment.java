/*
 * Shows the connected device's name, battery level, SD and USB storage, and internet connection.
 * onCreateDialog inflates the view and starts GetSystemConfigTask. The task gets the WebApiClient
 * from PwsManager and waits on the system config request, then on the storage info request. When
 * it succeeds, setParameters fills the text views. The progress bar is visible while the fetch
 * runs, and onStop cancels the task. A failure with MEDIA_NOT_PRESENT after the config has already
 * arrived still shows the config, with an empty StorageInfo. Any other failure shows a network
 * error whose action dismisses the dialog.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.util.concurrent.ExecutionException;

/**
 * HardwareInformation Dialog fragment to display connected device
 * information.
 */
public class HardwareInformationFragment extends DialogFragment {

    /**
     * Created in onCreateDialog and cancelled in onStop.
     */
    private GetSystemConfigTask getSystemConfigTask;
    private ProgressBar progressBar;
    /**
     * Kept so setParameters can look up the text views after the task finishes.
     */
    private View view;

    /*
     * {@inheritDoc}
     */
    @Override
    public Dialog onCreateDialog(Bundle state) {
        // Dialog settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Title
        builder.setTitle(R.string.hw_info_title);
        // Icon
        builder.setIcon(android.R.drawable.ic_dialog_info);
        // View
        builder.setView(createView());
        // Started after createView, so progressBar and view are already set when the task's
        // callbacks run.
        getSystemConfigTask = new GetSystemConfigTask();
        getSystemConfigTask.exec();
        return builder.create();
    }


    private View createView() {
        // Get view.
        view = LayoutInflater.from(getActivity()).
                inflate(R.layout.hardware_information, null);
        progressBar  = (ProgressBar) view.findViewById(R.id.progressBar);
        return view;
    }


    private void setParameters(FPSettings.SystemConfig config, FPSettings.StorageInfo stInfo) {
        // set device name.
        TextView deviceNameText = (TextView) view.findViewById(R.id.deviceNameText);
        deviceNameText.setText(config.deviceName);

        // set the battery level.
        TextView batteryLeftText = (TextView) view.findViewById(R.id.batteryLeftText);
        // When on AC power, the charging label is appended after the formatted battery level.
        if(config.acPower) {
            batteryLeftText.setText(String.format(getString(R.string.battery_remain),
                    config.battery) + " " + getString(R.string.battery_charging));
        }else {
            batteryLeftText.setText(String.format(getString(R.string.battery_remain),
                    config.battery));
        }

        // set the SD Card status.
        TextView sdStatusTextView = (TextView) view.findViewById(R.id.sdStatusText);
        // A capacity of 0 means no SD card. Otherwise the text shows free space and total space
        // through fmt_media_remain.
        if(stInfo.sdCapability == 0) {
            sdStatusTextView.setText(getString(R.string.no_storage_device));
        } else {
            sdStatusTextView.setText(String.format(
                    getString(R.string.fmt_media_remain),
                    StringUtils.createDispMediaSize(getActivity(), stInfo.sdFreeCapability),
                    StringUtils.createDispMediaSize(getActivity(), stInfo.sdCapability)));
        }

        // set the USB Drive status.
        TextView usbStatusTextView = (TextView) view.findViewById(R.id.usbStatusText);
        // The USB drive uses the same zero-capacity rule as the SD card.
        if(stInfo.usbCapability == 0) {
            usbStatusTextView.setText(getString(R.string.no_storage_device));
        } else {
            usbStatusTextView.setText(String.format(
                    getString(R.string.fmt_media_remain),
                    StringUtils.createDispMediaSize(getActivity(), stInfo.usbFreeCapability),
                    StringUtils.createDispMediaSize(getActivity(), stInfo.usbCapability)));
        }

        // set the Connection status.
        TextView internetConnectionTextView = (TextView) view.findViewById(R.id.internetConnectionText);
        // Shows as connected only when both the SSID and the IP address are present.
        if(config.wispSsid != null && config.wispIPAddress != null) {
            internetConnectionTextView.setText(String.format(
                    getString(R.string.hw_info_connect), config.wispSsid, config.wispIPAddress));
        } else {
            internetConnectionTextView.setText(getString(R.string.status_not_connect));
        }
    }

    /*
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        // Cancels the fetch whenever the fragment stops, including while it is hidden.
        getSystemConfigTask.cancel(true);
    }

    /**
     * BaseTask to display HardwareInformationFragment.
     * <p>
     * 1. get some properties asynchronous.<br>
     * 2. If Network errors, display error message and dismiss dialog.
     */
    class GetSystemConfigTask extends TaskUtils.BaseTask<Void,Void> {
        /**
         * Written by runBackground and read by the callbacks. config stays set if only the storage
         * request fails, which lets onTaskFailed fall back to it.
         */
        FPSettings.SystemConfig config = null;
        FPSettings.StorageInfo stInfo  = null;

        public GetSystemConfigTask() {
        }

        /**
         * pre-processing for showing the progress bar.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void runBackground(Void... params) throws WebApiException, InterruptedException , ExecutionException {
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            // No client means no connection. The thrown WebApiException leads to the network error
            // dialog, because config is still null.
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }
            // The requests run one after the other. Storage info is requested only after the
            // config has arrived, and each future is kept in the inherited future field.
            future = webClient.getSystemConfig();
            config = (FPSettings.SystemConfig) future.get();

            future = webClient.getStorageInfo();
            stInfo = (FPSettings.StorageInfo) future.get();

            return null;
        }

        /**
         * post-processing for showing the received properties.
         */
        @Override
        protected void onTaskSuccessful(Void result) {
            progressBar.setVisibility(View.GONE);
            // Fills in the views only after both results are in.
            setParameters(config, stInfo);
        }

        /**
         * post-processing for cancel task <br>
         * hide the progress bar.
         */
        @Override
        protected void onTaskCancelled() {
            // A cancelled fetch just hides the progress bar and leaves the fields empty.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            LogMgr.warn("error failed getSystemConfig", e);
            progressBar.setVisibility(View.GONE);

            // result 3 with a system config already received:
            // show it with empty storage info.
            if (e instanceof WebApiException) {
                WebApiException webApiException = (WebApiException)e;
                // Only a missing-media result after a received config avoids the error dialog; the
                // device details are shown with a fresh, empty StorageInfo.
                if (webApiException.getResult() == WebApiClient.Result.MEDIA_NOT_PRESENT && config!= null) {
                    setParameters(config, new FPSettings.StorageInfo());
                    return;
                }
            }

            // Any other failure, including ones that are not WebApiExceptions, shows the network
            // error, and its action closes this dialog.
            ViewUtils.showErrorDialog(getActivity(),
                    getString(R.string.err_not_connect_network),
                    new ViewUtils.Action() {
                @Override
                public void action() {
                    dismiss();
                }
            });
        }
    };
}
