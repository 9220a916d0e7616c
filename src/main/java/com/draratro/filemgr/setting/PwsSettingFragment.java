/*
 * Shows a settings screen for a device reached through PwsManager's WebApiClient, with the device
 * name, an NFC switch and a factory reset. onCreate loads the preference layout, starts a
 * background task that fetches the device's SystemConfig to fill the screen, and attaches
 * listeners that start a web request for each user action. Each request runs in a CancelableTask
 * subclass that blocks on the client's future off the UI thread, and each throws WebApiException
 * before sending anything when no client is connected. A successful rename is followed by a
 * RebootWaitTask, and most failures leave the screen by popping the back stack.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.SwitchPreference;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.FPSettings.SystemConfig;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.TaskUtils.CancelableTask;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.util.ViewUtils.Action;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.util.concurrent.ExecutionException;

public class PwsSettingFragment extends BasePreferenceFragment {

    /**
     * The device name must be 1 to 15 characters; the maximum is enforced while typing, the
     * minimum when OK is pressed.
     */
    private static final int DEVICE_NAME_CHARACTERS_MIN = 1;

    private static final int DEVICE_NAME_CHARACTERS_MAX = 15;

    /**
     * Mirrors the NFC state last loaded from the device or chosen by the user, so the switch
     * listener can skip values that change nothing.
     */
    private boolean isNfcEnabled = false;

    /**
     * These task fields exist so destroyProc can cancel the tasks if they are still running.
     */
    private GetSystemConfigTask getSystemConfigTask = null;

    private SetSystemDeviceNameTask setSystemDeviceNameTask = null;

    private ResetFactoryDefaultTask resetFactoryDefaultTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // preference資源からロードし、PreferenceFragmentのメインビューとする
        addPreferencesFromResource(R.xml.setting_pws);
        // The fetch is skipped when the activity is already finishing, so no request is sent for a
        // screen that is going away.
        if (!getActivity().isFinishing()) {
            getSystemConfigTask = new GetSystemConfigTask();
            getSystemConfigTask.exec();
        }

        // register OnPrefenceClickListener
        findPreference("setting_system_device_name").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference paramPreference) {
                        runEditSystemDeviceName();
                        return true;
                    }
                });
        // register OnPrefenceChangeListener
        findPreference("setting_switch_nfc").setOnPreferenceChangeListener(
                new OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference pref, Object val) {
                        // Only a value that differs from the tracked state sends a request;
                        // returning true lets the switch keep the new value in either case.
                        if (isNfcEnabled != (Boolean) val) {
                            isNfcEnabled = (Boolean) val;
                            runNfcFunction(isNfcEnabled);
                        }
                        return true;
                    }
                });
        findPreference("setting_reset_factory_default")
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        runResetFactoryDefault();
                        return true;
                    }
                });
    }

    private void runEditSystemDeviceName() {
        // Inflated with a null parent because the view becomes the dialog's content.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.setting_system_device_name,
                null);

        final EditText deviceNameInputText = (EditText) view.findViewById(R.id.deviceNameInputText);
        // Pre-fills the field with the name shown in the preference summary, which
        // setPreferenceParameters or a successful rename put there.
        deviceNameInputText.setText(findPreference("setting_system_device_name")
                .getSummary());

        // LengthFilter stops input beyond 15 characters; the second filter comes from StringUtils.
        InputFilter[] filters = new InputFilter[] {
                new LengthFilter(DEVICE_NAME_CHARACTERS_MAX),
                StringUtils.getAlphanumericCharInputFilter()
        };
        deviceNameInputText.setFilters(filters);

        ViewUtils.showDialog(getActivity(), android.R.drawable.ic_dialog_info,
                getString(R.string.pws_name_edit_title), view, new Action() {

                    @Override
                    public void action() {
                        // The length check runs first so the charAt calls below never see an empty
                        // string, which would throw StringIndexOutOfBoundsException.
                        if (deviceNameInputText.getText().toString().length() < DEVICE_NAME_CHARACTERS_MIN) {
                            ViewUtils.showErrorDialog(getActivity(),
                                    getString(R.string.err_pws_name_chars), ViewUtils.NO_ACTION);
                            return;
                        }
                        String deviceName = deviceNameInputText.getText().toString();
                        // A name may not start or end with a hyphen: "-abc" and "abc-" are
                        // rejected with an error dialog, while "ab-c" passes this check.
                        if (deviceName.charAt(0) == '-'
                                || deviceName.charAt(deviceName.length() - 1) == '-') {
                            ViewUtils.showErrorDialog(getActivity(),
                                    getString(R.string.err_rename_item_failed),
                                    ViewUtils.NO_ACTION);
                            return;
                        }
                        setSystemDeviceNameTask = new SetSystemDeviceNameTask();
                        setSystemDeviceNameTask.exec(deviceName);
                    }
                }, ViewUtils.NO_ACTION, false);
    }

    public void runNfcFunction(boolean isEnabled) {
        // Runs on TaskUtils.executor with the requested state; this task is not stored in a field,
        // so destroyProc does not cancel it.
        new SetNfcServiceTask().executeOnExecutor(TaskUtils.executor, isEnabled);
    }

    private void runResetFactoryDefault() {
        ViewUtils.showConfirmDialog(getActivity(), getString(R.string.conf_reset_title),
                getString(R.string.conf_reset), getString(R.string.reset), new Action() {
                    @Override
                    public void action() {
                        // Runs only after the user confirms in the dialog; the cancel button does
                        // nothing.
                        resetFactoryDefaultTask = new ResetFactoryDefaultTask();
                        resetFactoryDefaultTask.exec();
                    }
                }, getString(R.string.cancel), ViewUtils.NO_ACTION);
    }

    private void setPreferenceParameters(SystemConfig systemConfig) {

        // SystemDeviceName
        findPreference("setting_system_device_name").setSummary(
                systemConfig.deviceName);

        // NFC on/off
        SwitchPreference switchNfc = (SwitchPreference) findPreference("setting_switch_nfc");

        // Updated before setChecked so the tracked state and the switch agree, and a later user
        // toggle is compared against the device's real setting.
        isNfcEnabled = systemConfig.nfcEnabled;
        switchNfc.setChecked(systemConfig.nfcEnabled);
    }

    private void setPreferenceSystemDeviceName(String deviceName) {
        findPreference("setting_system_device_name").setSummary(deviceName);
    }

    @Override
    public void onResume() {
        super.onResume();

        // set Title to Actionbar
        ActionBar ab = getActivity().getActionBar();
        // Set on each resume, so the title is restored when the user returns to this screen.
        ab.setTitle(getString(R.string.set_pws));
    }

    @Override
    protected void destroyProc() {
        super.destroyProc();
        // Each of the three stored tasks is cancelled, with true as the interrupt argument, when
        // TaskUtils reports it as running; fields still null because that action never started go
        // through the same check.
        if (TaskUtils.isRunningTask(getSystemConfigTask)) {
            getSystemConfigTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setSystemDeviceNameTask)) {
            setSystemDeviceNameTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(resetFactoryDefaultTask)) {
            resetFactoryDefaultTask.cancel(true);
        }
    }

    class GetSystemConfigTask extends CancelableTask<Void, SystemConfig> {

        public GetSystemConfigTask() {
            super(getActivity());
        }

        @Override
        protected SystemConfig runBackground(Void... args) throws InterruptedException,
                ExecutionException, Exception {

            // With no connected client, this throws before any request is sent.
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            // The request's future is kept in the inherited future field, and get() blocks this
            // background thread until the device replies; the reply is cast to SystemConfig.
            future = webClient.getSystemConfig();
            return (SystemConfig) future.get();
        }

        @Override
        protected void onTaskSuccessful(SystemConfig result) {
            setPreferenceParameters(result);
        }

        @Override
        protected void onTaskCancelled() {
            // Cancellation leaves the screen, since there is no configuration to show.
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            // Uses the task's activity field, and the dialog's action pops the back stack once the
            // user acknowledges the error.
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network),
                    new Action() {

                        @Override
                        public void action() {
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    class SetSystemDeviceNameTask extends CancelableTask<String, Void> {

        private String deviceName;

        public SetSystemDeviceNameTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(String... deviceNames) throws InterruptedException,
                ExecutionException, Exception {

            // Kept in a field because onTaskSuccessful needs the name but receives only a Void
            // result.
            deviceName = deviceNames[0];

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.setSystemDeviceName(deviceName);
            future.get();

            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            // The summary changes only after the device has accepted the name; RebootWaitTask then
            // starts with the same activity.
            setPreferenceSystemDeviceName(deviceName);

            RebootWaitTask rebootWaitTask = new RebootWaitTask(activity);
            rebootWaitTask.exec();
        }

        @Override
        protected void onTaskCancelled() {
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network),
                    new Action() {

                        @Override
                        public void action() {
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    private class SetNfcServiceTask extends CancelableTask<Boolean, Void> {

        private boolean isNfcEnabled = false;

        public SetNfcServiceTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(Boolean... args) throws InterruptedException,
                ExecutionException, Exception {

            // This field shadows the fragment's isNfcEnabled and only carries the argument to the
            // request.
            isNfcEnabled = args[0];

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.setNfcService(isNfcEnabled);
            future.get();

            return null;
        }

        @Override
        protected void onTaskCancelled() {
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            // Logs with an empty message and leaves the screen; the switch keeps the value the
            // user chose.
            LogMgr.error("", e);
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Unlike the other three tasks, this one does not override onTaskCancelled.
     */
    private class ResetFactoryDefaultTask extends CancelableTask<Void, Void> {
        public ResetFactoryDefaultTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(Void... args) throws InterruptedException,
                ExecutionException, Exception {
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.resetFactoryDefault();
            future.get();

            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            // 成功しても特に何もしない
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            // Unlike the other tasks' failures, this one only shows an error and stays on the
            // screen.
            LogMgr.error("", e);
            ViewUtils.showErrorDialog(activity,
                    getString(R.string.err_not_connect_network), ViewUtils.NO_ACTION);
        }
    }
}
