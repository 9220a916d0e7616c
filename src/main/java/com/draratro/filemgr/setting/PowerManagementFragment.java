/*
 * Shows the battery level of the connected PWS. onCreate loads the layout and starts a background
 * task that asks the web client for the system config. On success the battery summary is filled
 * in. Cancelling pops the back stack, and a failure pops it after an error dialog is closed.
 * destroyProc cancels the task if it is still running.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.os.Bundle;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.util.concurrent.ExecutionException;

public class PowerManagementFragment extends BasePreferenceFragment {
    private GetSystemConfigTask getSystemConfigTask = null;

	@SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_power_management);
        // The fetch is not started while the activity is closing.
        if (!getActivity().isFinishing()) {
        	getSystemConfigTask = new GetSystemConfigTask();
        	getSystemConfigTask.exec();
        }
	}

    private void setPreferenceParameters(FPSettings.SystemConfig systemConfig) {
    	// With AC power the charging text is added after a space. Example: battery 80 on AC gives
    	// battery_remain formatted with 80, then a space, then the charging text.
    	if (systemConfig.acPower) {
    		findPreference("setting_battery_left").setSummary(String.format(getString(R.string.battery_remain), systemConfig.battery) + " " + getString(R.string.battery_charging));
    	} else {
    		findPreference("setting_battery_left").setSummary(String.format(getString(R.string.battery_remain), systemConfig.battery));
    	}
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionbar = getActivity().getActionBar();
        // タイトル表示
        actionbar.setTitle(getString(R.string.set_battery));
    }

    @Override
    protected void destroyProc() {
        super.destroyProc();
        // このクラスが持つ全てのタスクをキャンセルする
        if(TaskUtils.isRunningTask(getSystemConfigTask)){
            getSystemConfigTask.cancel(true);
        }
    }

    private class GetSystemConfigTask extends TaskUtils.CancelableTask<Void, FPSettings.SystemConfig> {

        public GetSystemConfigTask() {
            super(getActivity());
        }

        @Override
        protected FPSettings.SystemConfig runBackground(Void... params) throws WebApiException, InterruptedException, ExecutionException {
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            // Without a connected client there is nothing to ask, so an exception is thrown rather
            // than calling through null.
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }
            future = webClient.getSystemConfig();
            // get() blocks this background thread until the reply arrives; the cast assumes the
            // reply is a SystemConfig.
            return (FPSettings.SystemConfig) future.get();
        }

        @Override
        protected void onTaskSuccessful(FPSettings.SystemConfig systemConfig) {
            setPreferenceParameters(systemConfig);
        }

        @Override
        protected void onTaskCancelled() {
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            // Failure leaves this screen once the user closes the error dialog.
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {
                @Override
                public void action() {
                    getFragmentManager().popBackStack();
                }
            });
        }
    }

}
