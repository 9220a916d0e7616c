/*
 * Shows and edits the guest access settings of a device reached through WebApiClient: an on/off
 * switch placed in the action bar, plus preferences for guest encryption, guest network address
 * and the guest shared folder. onCreate loads the preferences, installs the switch and starts
 * GetWifiInfoTask; when that succeeds, setPreferenceParameters fills in summaries, values and the
 * switch. Each user action opens a dialog or goes straight to one of the Set* tasks, which block
 * on a WebApiClient future off the UI thread. On success a task updates summaries or enabled
 * states; most failures show an error and pop the back stack. The fields isPermissionEnabled,
 * guestStorageType and guestPath are shared between the UI callbacks and the tasks, and every
 * running task is cancelled in destroyProc.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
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
 * 「アクセス許可の設定」のためのPreferenceフラグメント
 */
public class PermissionFragment extends BasePreferenceFragment {
    /**
     * The maximum is enforced while typing by a LengthFilter; the minimum is only checked when OK
     * is pressed. For example, 5 characters gives the guest password error, and 0 characters gives
     * the empty-password error instead.
     */
    private static final int PASSWORD_CHARACTERS_MAX = 16;
    private static final int PASSWORD_CHARACTERS_MIN = 8;
    /**
     * These strings are the values handled by the encryption ListPreference and are sent to the
     * device as typeSecurity. The device-side codes in FPSettings.WifiInfo are compared
     * separately, in setPreferenceParameters.
     */
    private static String WIFI_ENCRYPTION_NONE = "0";
    private static String WIFI_ENCRYPTION_WPA2 = "1";

    /** アクセス許可のスイッチ */
    private Switch actionBarSwitch;

    /** アクセス許可設定有効か否かの判定用 */
    private boolean isPermissionEnabled = false;

    /** WiFi情報取得タスク。取得要求をキャンセルしたい場合に利用 */
    private GetWifiInfoTask getWifiInfoTask = null;

    /** ゲストフォルダ設定のためのタスク */
    private SetGuestFolderTask setGuestFolderTask = null;

    /** ゲストモード設定のためのタスク */
    private SetGuestNetworkModeTask setGuestNetworkModeTask = null;

    /** ゲストモード暗号化設定のためのタスク */
    private SetWifiEncryptionTask setWifiEncryptionTask = null;

    /** ネットワークアドレス設定のためのタスク */
    private SetWifiNetworkAddressTask setWifiNetworkAddressTask = null;

    /** 選択ストレージのタイプ */
    private int guestStorageType;

    /** 選択ゲストフォルダのパス */
    private String guestPath;

    /**
     * GuestFolderEditFragmentからコールバックされるメソッドを持つ場所
     */
    GuestFolderEditFragment.GuestFolderEditFragmentCallback callback;

    /**
     * 表示時のライフサイクルメソッド
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preference hierarchy must be loaded before the findPreference calls below, because
        // those look up keys inside it.
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_permission);

        Activity activity = getActivity();

        // アクションバー上のアクセス設定スイッチを作成
        actionBarSwitch = new Switch(activity);
        // Padding is applied only on the end side, so the switch keeps a gap from the action bar's
        // edge.
        int switchPaddingPx = activity.getResources().getDimensionPixelSize(R.dimen.action_bar_switch_padding);
        actionBarSwitch.setPadding(0, 0, switchPaddingPx, 0);
        // Turning on DISPLAY_SHOW_CUSTOM under its own mask is what makes the custom view set next
        // appear, and it leaves the other display options unchanged.
        activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        activity.getActionBar().setCustomView(
                actionBarSwitch,
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));

        // アクティビティが終了中でない場合のみ、WiFi情報の取得を行う。
        if (getActivity().isFinishing() == false) {
            // WiFi情報の取得を開始
            getWifiInfoTask = new GetWifiInfoTask();
            // The request runs asynchronously. The preferences and switch keep their resource
            // defaults until onTaskSuccessful calls setPreferenceParameters, which detaches the
            // switch listener while it sets the switch, so loading the state sends no request.
            getWifiInfoTask.exec();
        }

        // ActionBarSwitchの変化のリスナー登録
        actionBarSwitch.setOnCheckedChangeListener(onCheckedChangeListenerImpl);

        // ゲストモード暗号化設定の変更時待受
        findPreference("setting_guest_encryption_type")
            .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the selected list value string. "0" sends a no-encryption
                    // request right away, while "1" only opens the password dialog; the request is
                    // sent from that dialog's OK button.
                    if (newValue.equals(WIFI_ENCRYPTION_NONE)) {
                        runWifiEncryptionNone(WebApiClient.GUEST_NETWORK_MODE);
                    } else if (newValue.equals(WIFI_ENCRYPTION_WPA2)) {
                        runWifiEncryptionWpa2(WebApiClient.GUEST_NETWORK_MODE);
                    }

                    // Returning true lets the ListPreference store the new value at once, before
                    // any request result. The password dialog's handlers rely on this when they
                    // put the value back.
                    return true;
                }
            });

        // ネットワークアドレス選択
        findPreference("setting_guest_network_address")
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true marks the click as handled by the custom NumberPicker dialog.
                    runEditNetworkAddress(WebApiClient.GUEST_NETWORK_MODE);

                    // falseは、デフォルトのダイアログを表示する。
                    return true;
                }
            });

        // ゲスト共有フォルダ設定
        findPreference("setting_guest_directory")
            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    runEditGuestFolder();

                    // falseは、デフォルトのダイアログを表示する。
                    return true;
                }
            });

        // GuestFolderEditFragmentからコールバックされるメソッドを持つ場所を作る
        callback = new GuestFolderEditFragment.GuestFolderEditFragmentCallback() {
            @Override
            public void notifyFolderChanged(int newStorageType, String newGuestPath, boolean guestTurnOnFlag) {
                // WiFi情報エンティティ設定
                FPSettings.WifiInfo wifiInfo = new FPSettings.WifiInfo();
                // Only the storage type and path are filled in, because SetGuestFolderTask reads
                // just those two fields.
                wifiInfo.guestStorageType = newStorageType;
                wifiInfo.guestPath = newGuestPath;

                // ゲスト共有フォルダ設定要求タスクの実行
                setGuestFolderTask = new SetGuestFolderTask(guestTurnOnFlag);
                // The task is kept in a field so destroyProc can cancel it. guestTurnOnFlag
                // chooses between the combined turn-on request and a plain folder change.
                setGuestFolderTask.exec(wifiInfo);
            }

            // When the user cancels, setChecked(false) changes the switch while the listener is
            // attached. That runs onCheckedChanged with false, which sends a guest-mode-off
            // request.
            @Override
            public void notifyGuestTurnOnCanceled() {
                // ゲスト共有フォルダ選択がキャンセルされた場合は、アクセス許可スイッチをOFFに切り替える。
                actionBarSwitch.setChecked(false);
            }
        };
    }

    /**
     * 破棄時のライフサイクルメソッド
     */
    @Override
    public void onDestroy() {
        // The custom view is removed so the switch does not stay on the activity's action bar
        // after this screen is gone.
        super.onDestroy();
        // アクションバーのスイッチを外す
        getActivity().getActionBar().setCustomView(null);
    }

    /**
     * 表示のライフサイクルのメソッド
     */
    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = getActivity().getActionBar();
        // The title is set again on every resume, so it returns after another screen has changed
        // it.
        actionBar.setTitle(getString(R.string.set_access));
    }

    /**
     * 破棄処理
     */
    @Override
    protected void destroyProc() {
        // 破棄時にタスクが動いていたら、それをキャンセルする。
        super.destroyProc();
        // Each task field may be null, finished or still running. Only running tasks are
        // cancelled, and cancel(true) also allows the worker thread to be interrupted while it
        // blocks on its future.
        if (TaskUtils.isRunningTask(getWifiInfoTask)) {
            getWifiInfoTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setGuestFolderTask)) {
            setGuestFolderTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setGuestNetworkModeTask)) {
            setGuestNetworkModeTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setWifiEncryptionTask)) {
            setWifiEncryptionTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setWifiNetworkAddressTask)) {
            setWifiNetworkAddressTask.cancel(true);
        }
    }

    /**
     * アクセス許可の選択
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListenerImpl = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on with no folder known (null or empty path) opens the folder
            // dialog in turn-on mode instead of sending a request. That dialog then either calls
            // notifyFolderChanged with the flag set, or calls notifyGuestTurnOnCanceled. Turning
            // the switch off, or turning it on when a folder is known, goes straight to the guest
            // mode request.
            if (isChecked && ((guestPath == null) || guestPath.equals(""))) {
                // ゲストフォルダ未選択のときはフォルダ選択をさせる
                GuestFolderEditFragment dialog = GuestFolderEditFragment.newInstance(callback, guestStorageType, guestPath, true);
                // Setting the target fragment links the dialog back to this fragment. The same
                // dialog tag is used here and in runEditGuestFolder.
                dialog.setTargetFragment(PermissionFragment.this, 0);
                dialog.show(getFragmentManager(), "DIALOG_TAG_EDIT_GUEST_FOLDER");
            } else {
                // それ以外はそのままゲストモードを設定する
                runGuestNetworkMode(isChecked);
            }
        }
    };

    /**
     * アクセス許可ゲスト設定実行
     */
    private void runGuestNetworkMode(boolean isChecked) {
        // 非同期でゲストモード設定
        setGuestNetworkModeTask = new SetGuestNetworkModeTask();
        // The switch state is the task's only parameter. isPermissionEnabled takes this value only
        // after the device has accepted it.
        setGuestNetworkModeTask.exec(isChecked);
    }

    /**
     * セキュリティ設定 None選択
     */
    private void runWifiEncryptionNone(int GuestNetworkMode) {
        // Every caller passes WebApiClient.GUEST_NETWORK_MODE, so the request always targets the
        // guest network.
        WifiRegistInfo wifiRegistInfo = new WifiRegistInfo();
        wifiRegistInfo.networkMode = GuestNetworkMode;
        wifiRegistInfo.typeSecurity = WIFI_ENCRYPTION_NONE;
        // The password is sent as an empty string for no encryption, as WifiRegistInfo requires.
        wifiRegistInfo.password = "";

        setWifiEncryptionTask = new SetWifiEncryptionTask();
        setWifiEncryptionTask.exec(wifiRegistInfo);
    }

    /**
     * セキュリティ設定 WPA2選択
     */
    private void runWifiEncryptionWpa2(final int GuestNetworkMode) {
        // パスワード入力ベースのViewを作成。
        View passwordView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_security_password, null);
        // These views come from the inflated dialog layout. They are final because the anonymous
        // listeners below use them.
        final TextView passwordInputView = (TextView) passwordView.findViewById(R.id.passwordInputView);
        final EditText passwordInputText = (EditText) passwordView.findViewById(R.id.passwordInputText);
        final CheckBox passwordDisplayCheckBox = (CheckBox) passwordView.findViewById(R.id.passwordDisplayCheckBox);

        // ゲスト用の説明文を設定する。
        passwordInputView.setText(getString(R.string.detail_password_guest));
        // 入力制限設定
        InputFilter [] inputFilter = new InputFilter [] { new InputFilter.LengthFilter(PASSWORD_CHARACTERS_MAX), StringUtils.getAsciiInputFilter()
        };
        // The length limit of 16 and StringUtils' ASCII filter apply to every character typed or
        // pasted.
        passwordInputText.setFilters(inputFilter);

        // 表示切り替えチェック
        passwordDisplayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the input type can move the cursor, so the selection is saved first and
                // restored afterwards.
                int posStart = passwordInputText.getSelectionStart();
                int posEnd = passwordInputText.getSelectionEnd();

                // passwordDisplayCheckBox が チェックされている場合はパスワード入力欄の表示を差し替える
                if (passwordDisplayCheckBox.isChecked()) {
                    passwordInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordInputText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // 設定前のカーソルの位置に戻す。
                passwordInputText.setSelection(posStart, posEnd);
            }

        });

        // OK,CANCELボタン処理追加
        ViewUtils.showDialog(getActivity(), android.R.drawable.ic_dialog_info, getString(R.string.set_password), passwordView,
            new ViewUtils.Action() {
                // OKボタン時
                @Override
                public void action() {
                    // パスワードの桁数チェック
                    int textLength = passwordInputText.getText().toString().length();
                    // Passwords from 8 to 16 characters are sent; shorter ones only show an error.
                    if (textLength < PASSWORD_CHARACTERS_MIN) {
                        String msg = getString(R.string.err_password_guest);

                        if (textLength == 0) {
                            msg = getString(R.string.err_password_empty);
                        }
                        ViewUtils.showErrorDialog(getActivity(), msg, new ViewUtils.Action() {
                            @Override
                            public void action() {
                                // 非暗号化を表すサマリの場合は、値を非暗号化に戻す。
                                ListPreference pref = (ListPreference) findPreference("setting_guest_encryption_type");
                                // The summary shows the last value the device confirmed, but the
                                // list value is already "1". If the confirmed state is no
                                // encryption, the value goes back to "0"; if the summary already
                                // says WPA2, the value is already right.
                                if (pref.getSummary().equals(getString(R.string.security_nonsecure))) {
                                    pref.setValue(WIFI_ENCRYPTION_NONE);
                                }
                            }
                        });
                    } else {
                        WifiRegistInfo wifiRegistInfo = new WifiRegistInfo();
                        wifiRegistInfo.networkMode = GuestNetworkMode;
                        wifiRegistInfo.typeSecurity = WIFI_ENCRYPTION_WPA2;
                        wifiRegistInfo.password = passwordInputText.getText().toString();

                        setWifiEncryptionTask = new SetWifiEncryptionTask();
                        setWifiEncryptionTask.exec(wifiRegistInfo);
                    }
                }
            }, new ViewUtils.Action() {
                // Cancelボタン時
                @Override
                public void action() {
                    // 非暗号化を表すサマリの場合は、値を非暗号化に戻す。
                    ListPreference pref = (ListPreference) findPreference("setting_guest_encryption_type");
                    // Cancel applies the same rollback as the short-password error, so the list
                    // never shows WPA2 unless a WPA2 request has been sent.
                    if (pref.getSummary().equals(getString(R.string.security_nonsecure))) {
                        pref.setValue(WIFI_ENCRYPTION_NONE);
                    }
                }
            }, true);
    }

    /**
     * ネットワークアドレス選択
     */
    private void runEditNetworkAddress(final int GuestNetworkMode) {
        // ネットワーク前半アドレスViewを作成
        View networkAddressView = LayoutInflater.from(getActivity()).inflate(R.layout.setting_security_network_address, null);
        final NumberPicker networkAddressPicker = (NumberPicker) networkAddressView.findViewById(R.id.networkAddressPicker);

        // ネットワークアドレス入力値設定
        networkAddressPicker.setMinValue(0);
        // The picker edits only the third octet of the address, so its range is 0 to 255.
        networkAddressPicker.setMaxValue(255);
        Preference netPref = findPreference("setting_guest_network_address");
        String [] guestIPAddress = netPref.getSummary().toString().split("\\.");
        networkAddressPicker.setValue(Integer.parseInt(guestIPAddress[2]));

        // OK,CANCELボタン処理追加
        ViewUtils.showDialog(getActivity(), android.R.drawable.ic_dialog_info, getString(R.string.network_add_title), networkAddressView,
            new ViewUtils.Action() {
                // OKボタン時
                @Override
                public void action() {
                    String GuestNetworkAddress = Integer.toString(networkAddressPicker.getValue());
                    String GuestNetworkIPaddress = "192.168." + GuestNetworkAddress + ".1";

                    WifiRegistInfo wifiRegistInfo = new WifiRegistInfo();
                    wifiRegistInfo.networkMode = GuestNetworkMode;
                    wifiRegistInfo.ipAddress = GuestNetworkIPaddress;

                    setWifiNetworkAddressTask = new SetWifiNetworkAddressTask();
                    setWifiNetworkAddressTask.exec(wifiRegistInfo);
                }

            }, ViewUtils.NO_ACTION, true);
    }

    /**
     * ゲスト共有フォルダ編集
     */
    private void runEditGuestFolder() {
        // ゲストフォルダ選択ダイアログ作成
        GuestFolderEditFragment dialog = GuestFolderEditFragment.newInstance(callback, guestStorageType, guestPath, false);
        // The last argument, false, opens the dialog in edit-only mode, so its result changes only
        // the folder, not guest mode.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "DIALOG_TAG_EDIT_GUEST_FOLDER");
    }

    /**
     * WiFi情報の表示への反映
     * @param entity WiFi情報エンティティ
     */
    private void setPreferenceParameters(FPSettings.WifiInfo entity) {
        // スイッチ for アクセス許可
        // チェック イベントハンドリングは解除しておく
        actionBarSwitch.setOnCheckedChangeListener(null);
        // チェック状態を反映
        actionBarSwitch.setChecked(entity.guestEnabled);
        // チェック イベントハンドリングを戻す
        actionBarSwitch.setOnCheckedChangeListener(onCheckedChangeListenerImpl);

        // 暗号化種別
        ListPreference pref = (ListPreference) findPreference("setting_guest_encryption_type");
        // Device codes other than the two known ones leave both the summary and the list value
        // unchanged.
        if (entity.guestSecurity == FPSettings.WifiInfo.WIFI_ENCRYPTION_NONE) {
            pref.setSummary(getString(R.string.security_nonsecure));
            pref.setValue(WIFI_ENCRYPTION_NONE);
        } else if (entity.guestSecurity == FPSettings.WifiInfo.WIFI_ENCRYPTION_WPA2) {
            pref.setSummary(getString(R.string.security_wpa2));
            pref.setValue(WIFI_ENCRYPTION_WPA2);
        }

        // ネットワーク上位アドレス
        String [] guestIPAddress = entity.guestIPAddress.split("\\.");
        if (guestIPAddress.length >= 4) {
            Preference netPref = findPreference("setting_guest_network_address");
            netPref.setSummary(guestIPAddress[0] + "." + guestIPAddress[1] + "." + guestIPAddress[2] + ".0");
        }

        // 既存値を控える
        this.guestStorageType = entity.guestStorageType;
        // These values are kept so later folder dialogs open on the current selection and the
        // switch can tell whether a folder is set.
        this.guestPath = entity.guestPath;
        // 画面に反映
        setGuestFolderPreference(guestStorageType, guestPath);

        // 使用可否設定
        this.isPermissionEnabled = entity.guestEnabled;
        // These preferences are only disabled here, never re-enabled. Enabling happens only after
        // a successful turn-on, in SetGuestNetworkModeTask or SetGuestFolderTask.
        Preference directoryPref = findPreference("setting_guest_directory");
        Preference netAddressPref = findPreference("setting_guest_network_address");
        if (this.isPermissionEnabled == false) {
            pref.setEnabled(false);
            directoryPref.setEnabled(false);
            netAddressPref.setEnabled(false);
        }
    }

    /**
     * ゲストフォルダのPreference設定を行う処理。
     * @param storageType ストレージタイプ。0がメモリーカード、1がUSBデバイス
     * @param guestPath  パス
     */
    private void setGuestFolderPreference(int storageType, String guestPath) {

        // ストレージタイプは0がメモリーカード、1がUSBデバイス。それ以外は空欄とする。
        String stString = "";
        // Any storage type other than SD or USB gives an empty storage name.
        if (storageType == WebApiClient.StorageType.SD) {
            stString = getString(R.string.memory_card);
        } else if (storageType == WebApiClient.StorageType.USB) {
            stString = getString(R.string.usb_device);
        }

        String fpString;
        // A null or empty path is shown as "not selected".
        if ((guestPath == null) || guestPath.equals("")) {
            fpString = getString(R.string.not_selected);
        } else {
            fpString = guestPath;
        }

        // ストレージの種類とパスをリスティングする。
        final int SUMMARY_FORMAT_ELEMENT_COUNT = 2;
        // Element 0 fills the storage format string and element 1 fills the folder format string.
        String[] formatElements = new String[SUMMARY_FORMAT_ELEMENT_COUNT];
        formatElements[0] = stString;
        formatElements[1] = fpString;

        // The summary has two lines: the storage name on the first line and the folder path on the
        // second.
        String summaryString = String.format(getString(R.string.selected_storage_device), formatElements[0]) + "\n"
                + String.format(getString(R.string.selected_folder_path), formatElements[1]);
        findPreference("setting_guest_directory").setSummary(summaryString);
    }

    /**
     * WiFiパラメータ設定クラス
     */
    private static class WifiRegistInfo {
        // ネットワークモード。
        public int networkMode;

        // セキュリティ種別を表す文字列。0:暗号化なし 1:WPA2
        public String typeSecurity;

        // パスワード。暗号化なしの場合は空文字とすること。
        public String password;

        // IPアドレス。
        public String ipAddress;
    }


    /**
     * ゲストフォルダ設定要求タスク
     */
    class SetGuestFolderTask extends TaskUtils.CancelableTask<FPSettings.WifiInfo, Void> {
        // パラメータ
        private FPSettings.WifiInfo wifiInfo;

        /**
         * When true, the background call also turns guest mode on; when false, it changes only the
         * folder.
         */
        private boolean isGuestTurnOn = false;

        public SetGuestFolderTask(Boolean _isGuestTurnOn) {
            // The activity is captured when the task is built, and the failure handlers show their
            // dialogs on it.
            super(PermissionFragment.this.getActivity());
            isGuestTurnOn = _isGuestTurnOn;
        }

        @Override
        protected Void runBackground(FPSettings.WifiInfo... params) throws WebApiException, InterruptedException, ExecutionException {
            // ゲストフォルダ情報取得
            wifiInfo = params[0];

            // WebAPIクライアント取得
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                // Without a client, the task ends with this exception before any request is sent.
                throw new WebApiException("Not connected.");
            }

            // A turn-on sets guest mode and the folder in a single request, so the switch never
            // turns on without a folder.
            if (isGuestTurnOn) {
                // ゲストモードとゲスト共有フォルダの設定要求・実行
                future = webClient.setGuestNetworkModeAndFolder(wifiInfo.guestStorageType, wifiInfo.guestPath, isGuestTurnOn);

                // get() blocks this background thread until the device answers, and throws if the
                // request fails.
                future.get();
                // This line is reached only if get() returned normally, so isPermissionEnabled
                // follows the device's confirmed state.
                isPermissionEnabled = isGuestTurnOn;
            } else {
                // ゲスト共有フォルダ設定要求・実行
                future = webClient.setGuestFolder(wifiInfo.guestStorageType, wifiInfo.guestPath);
                future.get();
            }
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            // 選択結果を保持
            guestStorageType = wifiInfo.guestStorageType;
            // The fields change only on success, so a failed request keeps the previous folder.
            guestPath = wifiInfo.guestPath;

            // 画面に反映
            setGuestFolderPreference(guestStorageType, guestPath);

            // A plain folder change does not touch enabled states. After a turn-on, the three
            // preferences become enabled.
            if (isGuestTurnOn) {
                ListPreference encryptionPref = (ListPreference) findPreference("setting_guest_encryption_type");
                Preference directoryPref = findPreference("setting_guest_directory");
                Preference netAddressPref = findPreference("setting_guest_network_address");

                encryptionPref.setEnabled(isPermissionEnabled);
                directoryPref.setEnabled(isPermissionEnabled);
                netAddressPref.setEnabled(isPermissionEnabled);
            }
        }

        /**
         * ゲストフォルダ設定要求タスクをキャンセルしたと
         * きの処理
         */
        @Override
        protected void onTaskCancelled() {
            // UIの後処理
            PermissionFragment.this.getFragmentManager().popBackStack();
        }

        /**
         * ゲストフォルダ設定要求タスクにエラーが発生し
         * た際の処理
         */
        @Override
        protected void onTaskFailed(Throwable error) {
            // After the user closes the error dialog, the fragment's back stack is popped and the
            // screen is left.
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {
                // NG用
                @Override
                public void action() {
                    PermissionFragment.this.getFragmentManager().popBackStack();
                }
            });
        }
    }

    /**
     * ネットワークアドレス設定サービスクラス
     */
    private class SetWifiNetworkAddressTask extends TaskUtils.CancelableTask<WifiRegistInfo, Void> {
        // ネットワークアドレス。
        private String ipAddress;

        public SetWifiNetworkAddressTask() {
            super(PermissionFragment.this.getActivity());
        }

        @Override
        protected Void runBackground(WifiRegistInfo... params) throws WebApiException, InterruptedException, ExecutionException {
            // IPアドレスを取得
            ipAddress = params[0].ipAddress;

            // The client is fetched each time the task runs, and a null client ends the task
            // before the request.
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            // The caller's network mode and the full address, ending in .1, are sent.
            future = webClient.setWifiNetworkAddress(params[0].networkMode, ipAddress);
            future.get();

            return null;
        }

        /**
         * ネットワークアドレス設定要求タスクをキャンセルした
         * ときの処理
         */
        @Override
        protected void onTaskCancelled() {
            // UIの後処理
            PermissionFragment.this.getFragmentManager().popBackStack();
        }

        /**
         * ネットワークアドレス設定要求タスクにエラーが発生し
         * た際の処理
         */
        @Override
        protected void onTaskFailed(Throwable error) {
            // An INVALID_PARAMETERS result keeps the user on this screen so they can pick again.
            // All other errors close the screen after the dialog.
            if (error instanceof WebApiException) {
                WebApiException webApiException = (WebApiException) error;
                if (webApiException.getResult() == WebApiClient.Result.INVALID_PARAMETERS) {
                    // リクエストが不正・これをユーザに伝えるダイアログ
                    ViewUtils.showErrorDialog(activity, getString(R.string.err_invalid_param), ViewUtils.NO_ACTION);
                    return;
                }
            }

            // 一般エラーの場合・これをユーザに伝えるダイアログ
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {
                // NG用
                @Override
                public void action() {
                    PermissionFragment.this.getFragmentManager().popBackStack();
                }
            });
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            ViewUtils.showInfoDialog(PermissionFragment.this.getActivity(), getString(R.string.notice_need_to_relaunch_application), new ViewUtils.Action() {
                @Override
                public void action() {
                    String [] guestIPAddress = ipAddress.split("\\.");
                    if (guestIPAddress.length >= 4) {
                        Preference netPref = findPreference("setting_guest_network_address");
                        netPref.setSummary(guestIPAddress[0] + "." + guestIPAddress[1] + "." + guestIPAddress[2] + ".0");
                    }
                }
            });
        }
    }

    /**
     * セキュリティ設定サービスクラス
     */
    private class SetWifiEncryptionTask extends TaskUtils.CancelableTask<WifiRegistInfo, Void> {
        // セキュリティ種別。
        private String typeSecurity;

        public SetWifiEncryptionTask() {
            super(PermissionFragment.this.getActivity());
        }

        @Override
        protected Void runBackground(WifiRegistInfo... params) throws WebApiException, InterruptedException, ExecutionException {
            // セキュリティ種別文字列を取得
            typeSecurity = params[0].typeSecurity;

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            // The password comes from WifiRegistInfo; it is empty when no encryption is chosen.
            future = webClient.setWifiEncryption(params[0].networkMode, typeSecurity, params[0].password);
            future.get();

            return null;
        }

        /**
         * セキュリティ設定要求タスクをキャンセルした
         * ときの処理
         */
        @Override
        protected void onTaskCancelled() {
            // UIの後処理
            PermissionFragment.this.getFragmentManager().popBackStack();
        }

        /**
         * セキュリティ設定要求タスクにエラーが発生し
         * た際の処理
         */
        @Override
        protected void onTaskFailed(Throwable error) {
            // 一般エラーの場合・これをユーザに伝えるダイアログ
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {
                // NG用
                @Override
                public void action() {
                    PermissionFragment.this.getFragmentManager().popBackStack();
                }
            });
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            // ここでセキュリティの表示画面を更新する。
            ViewUtils.showInfoDialog(PermissionFragment.this.getActivity(), getString(R.string.notice_need_to_relaunch_application), new ViewUtils.Action() {
                @Override
                public void action() {
                    ListPreference pref = (ListPreference) findPreference("setting_guest_encryption_type");
                    // The summary follows the type that was sent, which also keeps the rollback
                    // check in runWifiEncryptionWpa2 in step with the device.
                    if (typeSecurity.equals(WIFI_ENCRYPTION_NONE)) {
                        pref.setSummary(getString(R.string.security_nonsecure));
                    } else if (typeSecurity.equals(WIFI_ENCRYPTION_WPA2)) {
                        pref.setSummary(getString(R.string.security_wpa2));
                    }
                }
            });
        }
    }

    /**
     * ゲストモード設定要求タスク
     */
    private class SetGuestNetworkModeTask extends TaskUtils.CancelableTask<Boolean, Void> {
        public SetGuestNetworkModeTask() {
            super(PermissionFragment.this.getActivity());
        }

        @Override
        protected Void runBackground(Boolean... params) throws WebApiException, InterruptedException, ExecutionException {
            // WebAPIクライアント取得
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            // A missing client ends the task before the request, the same check the other tasks
            // make.
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            // ゲストモード 設定要求・実行
            future = webClient.setGuestNetworkMode(params[0]);
            future.get();
            // This is set only after get() returns normally. onTaskSuccessful then enables or
            // disables the three preferences to match.
            isPermissionEnabled = params[0];
            return null;
        }

        /**
         * ゲストモード設定要求タスクをキャンセルしたと
         * きの処理
         */
        @Override
        protected void onTaskCancelled() {
            // UIの後処理
            PermissionFragment.this.getFragmentManager().popBackStack();
        }

        /**
         * ゲストモード設定要求タスクにエラーが発生し
         * た際の処理
         */
        @Override
        protected void onTaskFailed(Throwable error) {
            // 一般エラーの場合・これをユーザに伝えるダイアログ
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {
                // NG用
                @Override
                public void action() {
                    PermissionFragment.this.getFragmentManager().popBackStack();
                }
            });
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            // Unlike setPreferenceParameters, this applies the state both ways, so turning guest
            // mode off disables the preferences and turning it on enables them.
            ListPreference encryptionPref = (ListPreference) findPreference("setting_guest_encryption_type");
            Preference directoryPref = findPreference("setting_guest_directory");
            Preference netAddressPref = findPreference("setting_guest_network_address");

            encryptionPref.setEnabled(isPermissionEnabled);
            directoryPref.setEnabled(isPermissionEnabled);
            netAddressPref.setEnabled(isPermissionEnabled);
        }
    }

    /**
     * WiFi情報取得要求タスク
     */
    private class GetWifiInfoTask extends TaskUtils.CancelableTask<Void, FPSettings.WifiInfo> {
        public GetWifiInfoTask() {
            super(PermissionFragment.this.getActivity());
        }

        @Override
        protected FPSettings.WifiInfo runBackground(Void... params) throws WebApiException, InterruptedException, ExecutionException {
            // WebAPIクライアント取得
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            // WiFi情報 取得要求・実行
            future = webClient.getWifiInfo();
            // The future's result is cast to FPSettings.WifiInfo, which is passed to
            // onTaskSuccessful.
            return (FPSettings.WifiInfo) future.get();
        }

        /**
         * WiFi情報取得要求タスクをキャンセルしたと
         * きの処理
         */
        @Override
        protected void onTaskCancelled() {
            // UIの後処理
            PermissionFragment.this.getFragmentManager().popBackStack();
        }

        /**
         * WiFi情報取得要求タスクにエラーが発生し
         * た際の処理
         */
        @Override
        protected void onTaskFailed(Throwable error) {
            // 一般エラーの場合・これをユーザに伝えるダイアログ
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network), new ViewUtils.Action() {
                // NG用
                @Override
                public void action() {
                    PermissionFragment.this.getFragmentManager().popBackStack();
                }
            });
        }

        /**
         * WiFi情報取得要求タスクが正しく完了した際
         * の処理
         */
        @Override
        protected void onTaskSuccessful(FPSettings.WifiInfo result) {
            // 選択結果を保持
            guestStorageType = result.guestStorageType;
            // Storing these before setPreferenceParameters runs means the folder fields are set
            // even though that method stores them again.
            guestPath = result.guestPath;

            // WiFi情報を表示画面に反映
            setPreferenceParameters(result);
        }
    }
}
