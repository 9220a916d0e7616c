/*
 * Security settings screen that loads the device's owner Wi-Fi settings through the web API client
 * and lets the user change the encryption type (none or WPA2 with a password) and the third octet
 * of the owner network address. onCreate starts a background fetch whose result fills the
 * encryption list and the address summary. The preference listeners open dialogs, then start set
 * tasks that send the command; on success a task updates the summary and starts RebootWaitTask.
 * Each running task is kept in a field so destroyProc can cancel it, and most failures show an
 * error dialog and pop back to the previous screen.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.util.concurrent.ExecutionException;

/**
 * セキュリティ設定のフラグメント
 */
public class SecurityFragment extends BasePreferenceFragment {

    /**
     * "0" and "1" serve both as the ListPreference entry values and as the typeSecurity string
     * passed to setWifiEncryption, so they are compared with equals against the list's new value.
     */
    private static String WIFI_ENCRYPTION_NONE = "0";
    private static String WIFI_ENCRYPTION_WPA2 = "1";
    /**
     * Each field holds only the most recently started task of its kind; starting another replaces
     * the reference, so destroyProc can cancel only that latest one.
     */
    private GetWifiInfoTask getWifiInfoTask = null;
    private SetWifiEncryptionTask setWifiEncryptionTask = null;
    private SetWifiNetworkAddressTask setWifiNetworkAddressTask = null;

    /**
     * The password must be 8 to 63 characters: the maximum is enforced while typing by a length
     * filter, and the minimum is checked only when the dialog is confirmed.
     */
    private static final int PASSWORD_CHARACTERS_MIN = 8;
    private static final int PASSWORD_CHARACTERS_MAX = 63;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated here, before the findPreference lookups below and in
        // the task callbacks, which assume these keys exist.
        addPreferencesFromResource(R.xml.setting_security);

        // タスクの実行
        if (!getActivity().isFinishing()) {
            // The fetch is skipped while the activity is finishing, because the task is built with
            // that activity.
            getWifiInfoTask = new GetWifiInfoTask();
            getWifiInfoTask.exec();
        }

        // Parentの暗号化方式の切り替えをCommand発行する。
        findPreference("setting_owner_encryption_type").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {

                        // val is the newly selected list value string; a value matching neither
                        // constant sends no command but is still accepted below.
                        if (val.equals(WIFI_ENCRYPTION_NONE)) {
                            runWifiEncryptionNone(WebApiClient.OWNER_NETWORK_MODE);

                        } else if (val.equals(WIFI_ENCRYPTION_WPA2)) {
                            runWifiEncryptionWpa2(WebApiClient.OWNER_NETWORK_MODE);
                        }
                        // Returning true stores the new value at once, before the password is
                        // entered or the device answers; the dialog's cancel and short-password
                        // handlers are what put it back.
                        return true;
                    }
                });

        // ParentのネットワークアドレスのCommandを発行する。
        findPreference("setting_owner_network_address")
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only the owner network mode is wired to this screen.
                runEditNetworkAddress(WebApiClient.OWNER_NETWORK_MODE);
                return true;
            }
        });
    }

    // 暗号化無効化のCommand発行処理。
    private void runWifiEncryptionNone(final int networkMode) {
        // Turning encryption off needs no dialog, so the command goes out immediately with an
        // empty password.
        WifiRegistInfo wifiRegistInfo = new WifiRegistInfo();
        wifiRegistInfo.networkMode = networkMode;
        wifiRegistInfo.typeSecurity = WIFI_ENCRYPTION_NONE;
        wifiRegistInfo.password = "";
        setWifiEncryptionTask = new SetWifiEncryptionTask();
        setWifiEncryptionTask.exec(wifiRegistInfo);
    }

    // WPA2パスワード設定ダイアログ表示のして、Command発行処理。
    private void runWifiEncryptionWpa2(final int networkMode) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.setting_security_password, null);
        final TextView passwordInputView = (TextView) view.findViewById(R.id.passwordInputView);
        final EditText passwordInputText = (EditText) view.findViewById(R.id.passwordInputText);
        final CheckBox passwordDisplayCheckBox = (CheckBox) view.findViewById(R.id.passwordDisplayCheckBox);
        passwordInputView.setText(getString(R.string.detail_password_owner));
        // 63文字とAsciiのみに制限。
        InputFilter[] filters = {
                new InputFilter.LengthFilter(PASSWORD_CHARACTERS_MAX),
                StringUtils.getAsciiInputFilter()
        };
        passwordInputText.setFilters(filters);
        passwordDisplayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the input type resets the cursor, so the selection is saved here and
                // restored afterwards to keep the user's caret position.
                int posStart = passwordInputText.getSelectionStart();
                int posEnd = passwordInputText.getSelectionEnd();
                if(passwordDisplayCheckBox.isChecked() == true) {
                    // 入力文字表示モード。
                    passwordInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    // 入力文字非表示モード。
                    passwordInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordInputText.setSelection(posStart, posEnd);
            }
        });

        // The first action runs on confirm and the second on cancel.
        ViewUtils.showDialog(getActivity(), android.R.drawable.ic_dialog_info,
                getString(R.string.set_password), view, new ViewUtils.Action() {

                    @Override
                    public void action() {
                        // The length is measured after the filters, so it is at most 63 ASCII
                        // characters; for example 0 characters shows the empty-password error, 5
                        // shows the owner-password error, and 8 or more sends the WPA2 command.
                        int passwordLength = passwordInputText.getText().toString().length();

                        // 入力文字数チェック。
                        if (passwordLength < PASSWORD_CHARACTERS_MIN) {
                            // エラーダイアログ表示。
                            String dispStr = new String(getString(R.string.err_password_owner));
                            if (passwordLength == 0) {
                                dispStr = new String(getString(R.string.err_password_empty));
                            }
                            ViewUtils.showErrorDialog(
                                    getActivity(),
                                    dispStr,
                                    new ViewUtils.Action() {
                                        @Override
                                        public void action() {
                                            // The summary reflects the device's last known state;
                                            // if it still reads non-secure, the list value is set
                                            // back to "0" so the screen does not show WPA2 without
                                            // a password having been set. If it reads WPA2, the
                                            // value already matches and is left alone.
                                            ListPreference ownerEncryptionType = (ListPreference) findPreference("setting_owner_encryption_type");
                                            if (ownerEncryptionType
                                                    .getSummary()
                                                    .equals(getString(R.string.security_nonsecure))) {
                                                // ダイアログClose前に、画面表示をNonSecureに変更。
                                                ownerEncryptionType.setValue(WIFI_ENCRYPTION_NONE);
                                            }
                                        }
                                    });
                        } else {
                            // WPA2の設定をCommand発行。
                            WifiRegistInfo wifiRegistInfo = new WifiRegistInfo();
                            wifiRegistInfo.networkMode = networkMode;
                            wifiRegistInfo.typeSecurity = WIFI_ENCRYPTION_WPA2;
                            wifiRegistInfo.password = passwordInputText.getText().toString();
                            setWifiEncryptionTask = new SetWifiEncryptionTask();
                            setWifiEncryptionTask.exec(wifiRegistInfo);
                        }
                    }

                }, new ViewUtils.Action() {
                    @Override
                    public void action() {
                        // Same rollback as the short-password case, applied when the user cancels
                        // the password dialog.
                        ListPreference ownerEncryptionType = (ListPreference) findPreference("setting_owner_encryption_type");
                        if (ownerEncryptionType.getSummary()
                                .equals(getString(R.string.security_nonsecure))) {
                            // ダイアログClose前に、画面表示をNonSecureに変更。
                            ownerEncryptionType.setValue(WIFI_ENCRYPTION_NONE);
                        }
                    }
                }, false);
    }

    // ParentのネットワークアドレスをセットするダイアログとCommand発行処理。
    private void runEditNetworkAddress(final int networkMode) {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.setting_security_network_address, null);
        final NumberPicker networkAddressPicker = (NumberPicker) view.findViewById(R.id.networkAddressPicker);
        // Min、Max、Value設定。
        networkAddressPicker.setMinValue(0);
        // The picker covers one octet, 0 to 255, which becomes the third octet of the address.
        networkAddressPicker.setMaxValue(255);
        // 現在の設定値を取得。(第3オクテッド)
        String valueStr = findPreference("setting_owner_network_address").getSummary().toString();
        String[] valueArray = valueStr.split("\\.");
        networkAddressPicker.setValue(Integer.parseInt(valueArray[2]));

        ViewUtils.showDialog(
                getActivity(), android.R.drawable.ic_dialog_info,
                getString(R.string.network_add_title), view,
                new ViewUtils.Action() {

                    @Override
                    public void action() {
                        // 選択した番号から192.168.xxx.1を作成。
                        String newNetworkAddress = Integer.toString(networkAddressPicker.getValue());
                        String newIpAddress = new String("192.168." + newNetworkAddress + ".1");

                        // ネットワークアドレスのCommand発行。
                        WifiRegistInfo wifiRegistInfo = new WifiRegistInfo();
                        wifiRegistInfo.networkMode = networkMode;
                        wifiRegistInfo.ipAddress = newIpAddress;
                        setWifiNetworkAddressTask = new SetWifiNetworkAddressTask();
                        setWifiNetworkAddressTask.exec(wifiRegistInfo);
                    }
                }, ViewUtils.NO_ACTION, true);
    }

    /**
     * 取得したFPSettings.WifiInfoを各ListPreferenceへセット。
     * @param wifiInfo
     */
    private void setPreferenceParameters(FPSettings.WifiInfo wifiInfo) {
        ListPreference ownerEncryptionType = (ListPreference) findPreference("setting_owner_encryption_type");
        // Only the two known security codes update the list; any other code leaves both its
        // summary and value unchanged.
        if (wifiInfo.ownerSecurity == FPSettings.WifiInfo.WIFI_ENCRYPTION_NONE) {
            ownerEncryptionType.setSummary(getString(R.string.security_nonsecure));
            ownerEncryptionType.setValue(WIFI_ENCRYPTION_NONE);

        } else if (wifiInfo.ownerSecurity == FPSettings.WifiInfo.WIFI_ENCRYPTION_WPA2) {
            ownerEncryptionType.setSummary(getString(R.string.security_wpa2));
            ownerEncryptionType.setValue(WIFI_ENCRYPTION_WPA2);
        }
        // 192.168.xxx.1の形式で設定されているので、第3オクテッドまでを抽出。
        String[] valueArray = wifiInfo.ownerIPAddress.split("\\.");
        if (valueArray.length >= 4) {
            findPreference("setting_owner_network_address").setSummary(
                    valueArray[0] + "." + valueArray[1] + "." + valueArray[2] + "." + "0");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        // The action bar title is set on every resume.
        actionBar.setTitle(getString(R.string.set_security));
    }

    @Override
    protected void destroyProc() {
        super.destroyProc();
        // Each task TaskUtils reports as running is cancelled with interruption, so a blocking
        // get() in runBackground can be broken off.
        if (TaskUtils.isRunningTask(getWifiInfoTask)) {
            getWifiInfoTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setWifiEncryptionTask)) {
            setWifiEncryptionTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setWifiNetworkAddressTask)) {
            setWifiNetworkAddressTask.cancel(true);
        }
    }

    // Wifi情報取得タスク
    private class GetWifiInfoTask extends TaskUtils.CancelableTask<Void, FPSettings.WifiInfo> {

        public GetWifiInfoTask() {
            super(SecurityFragment.this.getActivity());
        }

        @Override
        protected FPSettings.WifiInfo runBackground(Void... params) throws WebApiException, InterruptedException,
                ExecutionException {

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                // A missing client is reported as a WebApiException, the same exception type the
                // web calls declare.
                throw new WebApiException("Not connected.");
            }

            // The future is kept in the inherited field, and get() blocks this background thread
            // until the device answers; the cast assumes the result is a WifiInfo.
            future = webClient.getWifiInfo();
            return (FPSettings.WifiInfo) future.get();
        }

        @Override
        protected void onTaskSuccessful(FPSettings.WifiInfo wifiInfo) {
            setPreferenceParameters(wifiInfo);
        }

        @Override
        protected void onTaskCancelled() {
            // 前の画面へ戻る
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            // Any fetch failure shows the generic connection error and, once dismissed, returns to
            // the previous screen.
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {

                @Override
                public void action() {
                    // 前の画面へ戻る
                    getFragmentManager().popBackStack();
                }
            });
        }
    }

    // 暗号化タイプセット用タスク
    private class SetWifiEncryptionTask extends TaskUtils.CancelableTask<WifiRegistInfo, Void> {

        /**
         * Saved from the parameters in the background so the success handler knows which summary
         * to show.
         */
        private String typeSecurity;

        public SetWifiEncryptionTask() {
            super(SecurityFragment.this.getActivity());
        }

        @Override
        protected Void runBackground(WifiRegistInfo... params) throws WebApiException, InterruptedException,
                ExecutionException {
            typeSecurity = params[0].typeSecurity;

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            // The call's result is discarded; get() is used only to wait for completion or to
            // surface a failure.
            future = webClient.setWifiEncryption(params[0].networkMode, typeSecurity, params[0].password);
            future.get();
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            // The summary changes only after the device has accepted the command, while the list
            // value was already changed by the listener.
            ListPreference ownerEncryptionType = (ListPreference) findPreference("setting_owner_encryption_type");
            if (typeSecurity.equals(WIFI_ENCRYPTION_NONE)) {
                ownerEncryptionType.setSummary(getString(R.string.security_nonsecure));

            } else if (typeSecurity.equals(WIFI_ENCRYPTION_WPA2)) {
                ownerEncryptionType.setSummary(getString(R.string.security_wpa2));
            }
            // After a successful change a RebootWaitTask is started with the task's activity.
            new RebootWaitTask(activity).exec();
        }

        @Override
        protected void onTaskCancelled() {
            // 前の画面へ戻る
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {

                @Override
                public void action() {
                    // 前の画面へ戻る
                    getFragmentManager().popBackStack();
                }
            });
        }
      }

    // WifiRegist用クラス
    private static class WifiRegistInfo {
        public int networkMode;
        public String typeSecurity;
        public String password;
        public String ipAddress;
    }

    // ネットワークアドレスセット用タスク
    private class SetWifiNetworkAddressTask extends TaskUtils.CancelableTask<WifiRegistInfo, Void> {

        /**
         * Kept from the parameters so the success handler can rebuild the summary from the address
         * actually sent.
         */
        private String ipAddress;

        public SetWifiNetworkAddressTask() {
            super(SecurityFragment.this.getActivity());
        }

        @Override
        protected Void runBackground(WifiRegistInfo... params) throws WebApiException, InterruptedException,
                ExecutionException {

            ipAddress = params[0].ipAddress;

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.setWifiNetworkAddress(params[0].networkMode, ipAddress);
            future.get();
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            // 192.168.xxx.1の形式で設定されているので、第3オクテッドまでを抽出。
            String[] valueArray = ipAddress.split("\\.");
            if (valueArray.length >= 4) {
                findPreference("setting_owner_network_address").setSummary(
                        valueArray[0] + "." + valueArray[1] + "." + valueArray[2] + "." + "0");
            }
            new RebootWaitTask(activity).exec();
        }

        @Override
        protected void onTaskCancelled() {
            // 前の画面へ戻る
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            // Only INVALID_PARAMETERS gets its own message and keeps the user on this screen;
            // every other error shows the generic connection error and then pops back.
            if (e instanceof WebApiException) {
                // 例外処理。
                WebApiException wae = (WebApiException) e;
                int resultCode = wae.getResult();
                switch (resultCode) {
                // setWifiNetworkAddressApiのパラメータ不正
                case WebApiClient.Result.INVALID_PARAMETERS:
                    ViewUtils.showErrorDialog(activity, getString(R.string.err_invalid_param), ViewUtils.NO_ACTION);
                    return;
                }
            }

            // 例外処理。
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {

                @Override
                public void action() {
                        // 前の画面へ戻る。
                        getFragmentManager().popBackStack();
                }
            });
        }
    }

}
