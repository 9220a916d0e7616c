/*
 * Builds a settings screen that configures Wi-Fi client connections through the web API client
 * from PwsManager. On creation, GetWifiInfoTask fetches four things into shared fields: the survey
 * list, the Wi-Fi state, the registered networks and the system config. When it succeeds,
 * setPreferenceParameters syncs the action bar switch and the checkbox and rebuilds the access
 * point list. Tapping an access point starts either an edit dialog for a registered SSID or an add
 * flow; add and edit send through AddWispInfoTask and delete through DelWispInfoTask, and each
 * patches the local wispInfo array, redraws and starts a RebootWaitTask. The switch and the
 * checkbox each send one setting request, and a task failure shows an error dialog whose action
 * pops the back stack.
 */
package com.draratro.filemgr.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * インターネット接続の設定画面です。
 */
@SuppressWarnings("deprecation")
public class InternetConnectionFragment extends BasePreferenceFragment {
    /**
     * パスワードの最小文字数です.
     */
    private static final int PASSWORD_CHARACTERS_MIN = 8;

    /**
     * パスワードの最大文字数です.
     */
    private static final int PASSWORD_CHARACTERS_MAX = 63;

    /**
     * IPアドレスの最大文字列数です.
     */
    private static final int IPADDRESS_CHARACTERS_MAX = 15; // 255.255.255.255

    /**
     * Wi-Fi設定を取得します。
     */
    private GetWifiInfoTask getWifiInfoTask = null;

    /**
     * 接続先を追加します。
     */
    private AddWispInfoTask addWispInfoTask = null;

    /**
     * インターネット接続の設定を変更します。
     */
    private SetInternetAccessTask setInternetAccessTask = null;

    /**
     * インターネット接続を許可するの設定を変更します。
     */
    private SetContentsAccessTask setContentsAccessTask = null;

    /**
     * 接続先を削除します。
     */
    private DelWispInfoTask delWispInfoTask = null;

    /**
     * Custom view placed in the action bar. Its checked state mirrors wifiInfo.wispEnabled, and a
     * change made by the user sends a SetInternetAccessTask through onCheckedChangeListenerImpl.
     */
    private Switch actionBarSwitch;

    /**
     * Shared state written by GetWifiInfoTask on its background thread and read on the UI thread
     * by createAccessPointList and setPreferenceParameters; config.wispSsid names the currently
     * connected network and may be null.
     */
    private FPSettings.SystemConfig config;
    /**
     * Registered networks. After an add, edit or delete this array is patched locally instead of
     * being fetched again, so it reflects what was last sent.
     */
    private FPSettings.WispInfo[] wispInfo;
    private FPSettings.WifiInfo wifiInfo;
    /**
     * Survey results. createAccessPointList reorders this array in place, and the order it leaves
     * decides the index of each entry in prefCategory.
     */
    private FPSettings.WifiSurveyInfo[] wifiSurveyInfo;

    /**
     * Notice shown instead of prefCategory while client mode is off; setPreferenceWifiApParameters
     * swaps these two on the screen.
     */
    private Preference disableWifiApPref;
    private AccessPointCategory prefCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウトを設定
        addPreferencesFromResource(R.xml.setting_internet_connection);

        // A refresh request from the category reruns the full fetch, which rebuilds the list when
        // it succeeds.
        AccessPointCategory.AccessPointCategoryCallback callback = new AccessPointCategory.AccessPointCategoryCallback() {
            @Override
            public void notifyRefreshRequired() {
                getWifiInfoTask = new GetWifiInfoTask();
                getWifiInfoTask.exec();
            }
        };
        // The category is created here but only added to the screen by
        // setPreferenceWifiApParameters when client mode is on.
        prefCategory = new AccessPointCategory(getActivity(), null);
        prefCategory.setTitle(getString(R.string.accesspoint_title));
        prefCategory.setCallback(callback);

        disableWifiApPref = new Preference(getActivity());
        disableWifiApPref.setLayoutResource(R.layout.setting_disable_wifi_ap);

        // The switch is hosted in the action bar as a custom view aligned to the end, and
        // onDestroy clears it again.
        Activity activity = getActivity();
        actionBarSwitch = new Switch(activity);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.action_bar_switch_padding);
        actionBarSwitch.setPadding(0, 0, padding, 0);
        // The mask limits the change to the custom-view flag, so the other display options of the
        // action bar keep their values.
        activity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        activity.getActionBar().setCustomView(actionBarSwitch,
                new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.END));
        // The listener is attached here, but setPreferenceParameters detaches it around every
        // programmatic setChecked so that syncing the UI does not send a request.
        actionBarSwitch.setOnCheckedChangeListener(onCheckedChangeListenerImpl);
        Preference contentsPref = findPreference("setting_check_contents_access");
        // Returning true lets the checkbox keep its new state at once. The request runs
        // afterwards, and if it fails the screen is left.
        contentsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                runContentsAccess((Boolean) newValue);
                return true;
            }
        });

        // 終了処理中でなければネットワーク値を取得
        if (activity.isFinishing() == false) {
            getWifiInfoTask = new GetWifiInfoTask();
            getWifiInfoTask.exec();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the switch from the action bar, which belongs to the activity and would
        // otherwise keep showing it after this screen is gone.
        getActivity().getActionBar().setCustomView(null);
    }

    /**
     * 検出した SSID から Preference(AccessPoint) の一覧を生成して設定します.
     */
    private void createAccessPointList() {
        // Clears the previous entries so that a refresh rebuilds the list from scratch.
        prefCategory.removeAll();

        // バブルソートで強度の強い順に Preference(AccessPoint) を生成(接続済みのSSIDは一番上にもってくる)
        for (int cntX = 0; cntX < wifiSurveyInfo.length - 1; cntX++) {
            for (int cntY = 0; cntY < wifiSurveyInfo.length - cntX - 1; cntY++) {
                if (wifiSurveyInfo[cntY].signal < wifiSurveyInfo[cntY + 1].signal) {
                    FPSettings.WifiSurveyInfo tmp = wifiSurveyInfo[cntY];
                    wifiSurveyInfo[cntY] = wifiSurveyInfo[cntY + 1];
                    wifiSurveyInfo[cntY + 1] = tmp;
                }
            }
        }
        // The connected SSID is moved to index 0 by adjacent swaps, which keeps the other entries
        // in signal order: with A, B, C and C connected, the order becomes C, A, B. Only the first
        // match is moved.
        if (config.wispSsid != null) {
            for (int cntX = 0; cntX < wifiSurveyInfo.length; cntX++) {
                if (config.wispSsid.equals(wifiSurveyInfo[cntX].ssid)) {
                    for (int cntY = cntX; cntY > 0; cntY--) {
                        FPSettings.WifiSurveyInfo tmp = wifiSurveyInfo[cntY];
                        wifiSurveyInfo[cntY] = wifiSurveyInfo[cntY - 1];
                        wifiSurveyInfo[cntY - 1] = tmp;
                    }
                    break;
                }
            }
        }

        // One preference is added per survey entry, in array order, so in the loop below
        // preference index cntSurv refers to wifiSurveyInfo[cntSurv]. Out-of-range entries are
        // appended only after this point.
        for (int cnt = 0; cnt < wifiSurveyInfo.length; cnt++) {
            AccessPointPreference accessPoint = new AccessPointPreference(getActivity(), wifiSurveyInfo[cnt]);
            prefCategory.addPreference(accessPoint);
        }

        // WiFi ASSISTANTのSSIDが見つかってない場合は見つかってないよ表示を追加する。
        for (int cntWisp = 0; cntWisp < wispInfo.length; cntWisp++) {
            int cntSurv;
            for (cntSurv = 0; cntSurv < wifiSurveyInfo.length; cntSurv++) {
                // WF AssistantとSurveyのSSIDで一致するものがあるかチェック
                if (wispInfo[cntWisp].ssid.equals(wifiSurveyInfo[cntSurv].ssid)) {

                    // 一致したら保存済み状態に
                    ((AccessPointPreference) prefCategory.getPreference(cntSurv)).setSavedState(true);

                    // 接続済み状態にする
                    if ((config.wispSsid != null) &&
                            config.wispSsid.equals(wifiSurveyInfo[cntSurv].ssid)) {
                        ((AccessPointPreference) prefCategory.getPreference(cntSurv)).setConnectedState(true);
                    }

                    // 状態を表示に反映
                    ((AccessPointPreference) prefCategory.getPreference(cntSurv)).refresh(getActivity());
                    break;
                }
            }
            // A registered network that was not surveyed gets an extra entry marked out of range,
            // with its SSID also used as the BSSID. It is appended after all the survey entries.
            if (cntSurv >= wifiSurveyInfo.length) {
                // 見つからなかった場合
                FPSettings.WifiSurveyInfo tmpWifiSurveyInfo = new FPSettings.WifiSurveyInfo();
                tmpWifiSurveyInfo.bssid = wispInfo[cntWisp].ssid;
                tmpWifiSurveyInfo.ssid = wispInfo[cntWisp].ssid;
                tmpWifiSurveyInfo.signal = AccessPointPreference.SIGNAL_OUT_OF_RANGE;
                AccessPointPreference accessPoint = new AccessPointPreference(getActivity(), tmpWifiSurveyInfo);
                accessPoint.setSavedState(true);
                accessPoint.refresh(getActivity());
                prefCategory.addPreference(accessPoint);
            }
        }
    }

    /**
     * 検出した AccessPoint を追加します.
     *
     * @param accessPoint 追加する AccessPoint の情報
     */
    private void runAddWisp(final AccessPointPreference accessPoint) {
        // Walks wispInfo looking for the tapped SSID; reaching the end means the SSID is not
        // registered, so the add flow runs.
        int cnt = 0;
        while (true) {
            if (cnt >= wispInfo.length) {
                // WiFiAssistant に存在しない SSID は新規追加モード
                if (accessPoint.getSecurity().equals("NONE")) {
                    FPSettings.WispInfo tmpWispInfo = new FPSettings.WispInfo();
                    tmpWispInfo.ssid = accessPoint.getSsid();
                    tmpWispInfo.security = accessPoint.getSecurity();
                    tmpWispInfo.ipStatic = false;
                    tmpWispInfo.dnsManual = false;
                    addWispInfoTask = new AddWispInfoTask();
                    addWispInfoTask.exec(tmpWispInfo);
                } else {
                    // セキュリティなし以外はパスワード入力画面にする
                    final View view = LayoutInflater.from(getActivity()).inflate(R.layout.setting_wisp_add, null);

                    final EditText passwordText = (EditText) view.findViewById(R.id.passwordInputText);
                    final CheckBox passwordDisplayCheckBox = (CheckBox) view.findViewById(
                            R.id.passwordDisplayCheckBox);

                    // Set the input buffer
                    InputFilter[] filters = new InputFilter[]{
                            new InputFilter.LengthFilter(PASSWORD_CHARACTERS_MAX),  // Max password length
                            StringUtils.getAsciiInputFilter()
                    };
                    // The length filter caps input at 63 characters and the getAsciiInputFilter
                    // filter restricts the characters; the minimum of 8 is checked only when OK is
                    // pressed.
                    passwordText.setFilters(filters);
                    passwordDisplayCheckBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Saves the selection because changing the input type can reset it,
                            // and restores it after switching between visible and hidden text.
                            int posStart = passwordText.getSelectionStart();
                            int posEnd = passwordText.getSelectionEnd();

                            if (passwordDisplayCheckBox.isChecked()) {
                                passwordText.setInputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            } else {
                                passwordText.setInputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                            passwordText.setSelection(posStart, posEnd);
                        }
                    });

                    // On OK, fewer than 8 characters shows an error and sends nothing, with a
                    // separate message for an empty field; otherwise the network is registered
                    // with DHCP and automatic DNS.
                    ViewUtils.showDialog(getActivity(), android.R.drawable.ic_dialog_info, getString(R.string
                                    .input_password_title), view, new ViewUtils.Action() {
                                @Override
                                public void action() {
                                    int length = passwordText.getText().toString().length();
                                    if (length < PASSWORD_CHARACTERS_MIN) {
                                        String errMsg = getString(R.string.err_password_owner);
                                        if (length == 0) {
                                            errMsg = getString(R.string.err_password_empty);
                                        }
                                        ViewUtils.showErrorDialog(getActivity(), errMsg, ViewUtils.NO_ACTION);
                                    } else {
                                        FPSettings.WispInfo tmpWispInfo = new FPSettings.WispInfo();
                                        tmpWispInfo.ssid = accessPoint.getSsid();
                                        tmpWispInfo.password = passwordText.getText().toString();
                                        tmpWispInfo.security = accessPoint.getSecurity();
                                        tmpWispInfo.ipStatic = false;
                                        tmpWispInfo.dnsManual = false;
                                        addWispInfoTask = new AddWispInfoTask();
                                        addWispInfoTask.exec(tmpWispInfo);
                                    }
                                }
                            },

                            ViewUtils.NO_ACTION,
                            false);
                }

                // Leaves the loop once either flow has started.
                break;
            }

            // WiFiAssistant に存在する SSID は項目編集モード
            if (accessPoint.getSsid().equals(wispInfo[cnt].ssid)) {
                runEditWisp(wispInfo[cnt]);
                break;
            }

            cnt++;
        }
    }

    /**
     * WiFiAssistant に存在する AccessPoint の情報を編集し再登録します.
     *
     * @param wispInfo WiFiAssistant に存在する AccessPoint の情報
     */
    private void runEditWisp(final FPSettings.WispInfo wispInfo) {
        // Edit dialog: the fields are filled from the registered entry. On OK a new WispInfo is
        // built from them and sent through AddWispInfoTask, whose success handler replaces the
        // entry with the same SSID.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.setting_wisp_edit, null);

        final TextView ssidText = (TextView) view.findViewById(R.id.ssidText);
        final TextView securityTypeText = (TextView) view.findViewById(R.id.securityTypeText);
        final EditText passwordText = (EditText) view.findViewById(R.id.passwordText);
        final CheckBox passwordDisplayCheckBox = (CheckBox) view.findViewById(R.id.passwordDisplayCheckBox);
        final Spinner ipAssignmentSpinner = (Spinner) view.findViewById(R.id.ipAssignmentSpinner);
        final LinearLayout ipAssignmentLayout = (LinearLayout) view.findViewById(R.id.ipAssignmentLayout);
        final EditText ipAddressText = (EditText) view.findViewById(R.id.ipAddressText);
        final EditText netmaskAddressText = (EditText) view.findViewById(R.id.netmaskAddressText);
        final EditText defaultGatewayText = (EditText) view.findViewById(R.id.defaultGatewayText);
        final Spinner dnsServiceSpinner = (Spinner) view.findViewById(R.id.dnsServiceSpinner);
        final LinearLayout dnsServiceLayout = (LinearLayout) view.findViewById(R.id.dnsServiceLayout);
        final EditText primaryDnsText = (EditText) view.findViewById(R.id.primaryDnsText);
        final EditText secondaryDnsText = (EditText) view.findViewById(R.id.secondaryDnsText);

        // Initial the control of password view
        InputFilter[] filters = new InputFilter[]{
                new InputFilter.LengthFilter(PASSWORD_CHARACTERS_MAX),  // Max password length
                StringUtils.getAsciiInputFilter()
        };
        passwordText.setFilters(filters);

        passwordDisplayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same selection save and restore as in the add dialog, so toggling visibility
                // keeps the cursor in place.
                int posStart = passwordText.getSelectionStart();
                int posEnd = passwordText.getSelectionEnd();

                if (passwordDisplayCheckBox.isChecked()) {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordText.setSelection(posStart, posEnd);
            }
        });

        ipAssignmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the static address fields only when the selected item's text equals the
                // fixed-IP string, so the spinner items must match these string resources.
                boolean enabled = parent.getSelectedItem().toString().equals(getString(R.string.ip_fixed));
                if (enabled) {
                    ipAssignmentLayout.setVisibility(View.VISIBLE);
                } else {
                    ipAssignmentLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        dnsServiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the DNS fields only when the selected item's text equals the manual
                // string.
                boolean enabled = parent.getSelectedItem().toString().equals(getString(R.string.radio_manual));
                if (enabled) {
                    dnsServiceLayout.setVisibility(View.VISIBLE);
                } else {
                    dnsServiceLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ssidText.setText(String.format(getString(R.string.router_ssid), wispInfo.ssid));
        // Open networks disable password entry, and the OK handler also skips the length check for
        // them.
        if (wispInfo.security.equals("NONE")) {
            securityTypeText.setText(getString(R.string.security_nonsecure));
            passwordText.setEnabled(false);
            passwordDisplayCheckBox.setEnabled(false);
        } else {
            securityTypeText.setText(wispInfo.security);
        }
        passwordText.setText(wispInfo.password);
        // Selects position 1 for static addressing and 0 for DHCP; the spinner listener above then
        // shows or hides the address fields.
        if (wispInfo.ipStatic) {
            ipAssignmentSpinner.setSelection(1);
        } else {
            ipAssignmentSpinner.setSelection(0);
        }
        // A dotted IPv4 address is at most 15 characters, so longer input is cut off, and the IP
        // filter limits which characters can be typed.
        InputFilter[] ipFilters = new InputFilter[]{
                new InputFilter.LengthFilter(IPADDRESS_CHARACTERS_MAX),  // Max IP address length
                StringUtils.getIpAddressInputFilter()
        };

        ipAddressText.setText(wispInfo.ipAddress);
        ipAddressText.setFilters(ipFilters);

        netmaskAddressText.setText(wispInfo.netmaskAddress);
        netmaskAddressText.setFilters(ipFilters);

        defaultGatewayText.setText(wispInfo.gateway);
        defaultGatewayText.setFilters(ipFilters);

        if (wispInfo.dnsManual) {
            dnsServiceSpinner.setSelection(1);
        } else {
            dnsServiceSpinner.setSelection(0);
        }
        primaryDnsText.setText(wispInfo.dnsAddress1);
        primaryDnsText.setFilters(ipFilters);

        secondaryDnsText.setText(wispInfo.dnsAddress2);
        secondaryDnsText.setFilters(ipFilters);

        ViewUtils.showDialog(getActivity(), android.R.drawable.ic_dialog_info, getString(R.string.router_setting),
                view, new ViewUtils.Action() {
                    @Override
                    public void action() {
                        String password = passwordText.getText().toString();
                        int length = password.length();
                        // The password length is checked only for secured networks: 0 characters
                        // gives the empty-password message, 1 to 7 give the general one, and
                        // nothing is sent.
                        if ((wispInfo.security.equals("NONE") == false)
                                && (length < PASSWORD_CHARACTERS_MIN)) {
                            String errMsg = getString(R.string.err_password_owner);
                            if (length == 0) {
                                errMsg = getString(R.string.err_password_empty);
                            }
                            ViewUtils.showErrorDialog(getActivity(), errMsg, ViewUtils.NO_ACTION);
                        } else {
                            // Address fields are validated only in static or manual mode. Each
                            // invalid field clears isInputResult instead of stopping early, and
                            // the fields of a mode left automatic stay unset in the new WispInfo.
                            boolean isInputResult = true;
                            FPSettings.WispInfo tmpWispInfo = new FPSettings.WispInfo();
                            tmpWispInfo.ssid = wispInfo.ssid;
                            tmpWispInfo.password = password;
                            tmpWispInfo.security = wispInfo.security;
                            if (ipAssignmentSpinner.getSelectedItem().toString().equals(getString(R.string.ip_dhcp))) {
                                tmpWispInfo.ipStatic = false;
                            } else if (ipAssignmentSpinner.getSelectedItem().toString().equals(getString(R
                                    .string.ip_fixed))) {
                                tmpWispInfo.ipStatic = true;
                                String ipAddress = ipAddressText.getText().toString();
                                if (isIpAddress(ipAddress)) {
                                    tmpWispInfo.ipAddress = ipAddress;
                                } else {
                                    isInputResult = false;
                                }

                                String netmaskAddress = netmaskAddressText.getText().toString();
                                if (isIpAddress(netmaskAddress)) {
                                    tmpWispInfo.netmaskAddress = netmaskAddress;
                                } else {
                                    isInputResult = false;
                                }

                                String defaultGateway = defaultGatewayText.getText().toString();
                                if (isIpAddress(defaultGateway)) {
                                    tmpWispInfo.gateway = defaultGateway;
                                } else {
                                    isInputResult = false;
                                }
                            }
                            if (dnsServiceSpinner.getSelectedItem().toString().equals(getString(R.string.radio_auto))) {
                                tmpWispInfo.dnsManual = false;
                            } else if (dnsServiceSpinner.getSelectedItem().toString().equals(getString(R
                                    .string.radio_manual))) {
                                tmpWispInfo.dnsManual = true;
                                String primaryDns = primaryDnsText.getText().toString();
                                if (isIpAddress(primaryDns)) {
                                    tmpWispInfo.dnsAddress1 = primaryDns;
                                } else {
                                    isInputResult = false;
                                }

                                String secondaryDns = secondaryDnsText.getText().toString();
                                if (isIpAddress(secondaryDns)) {
                                    tmpWispInfo.dnsAddress2 = secondaryDns;
                                } else {
                                    isInputResult = false;
                                }
                            }
                            // Sends the entry only if every checked field was a valid IPv4
                            // address; any invalid one shows a single error instead.
                            if (isInputResult) {
                                addWispInfoTask = new AddWispInfoTask();
                                addWispInfoTask.exec(tmpWispInfo);
                            } else {
                                // 入力値が不正な場合はエラーを表示
                                ViewUtils.showErrorDialog(getActivity(), getString(R.string
                                        .err_incomplete_input_value), ViewUtils.NO_ACTION);
                            }
                        }
                    }
                }, ViewUtils.NO_ACTION, getString(R.string.ssid_delete), new ViewUtils.Action() {
                    @Override
                    public void action() {
                        // The third button deletes this registered network.
                        runDelWisp(wispInfo.ssid);
                    }
                },

                false);
    }

    /**
     * IPアドレスかの判定を行います.<br>
     * 各octetの値も0から255の範囲内であることを確認します.<br>
     *
     * @param ipAddress IPAddress
     * @return IPアドレスの場合true
     */
    private boolean isIpAddress(String ipAddress) {
        boolean result = false;

        String[] ipAddressArray = ipAddress.split("\\.");
        if (ipAddressArray.length == 4) {
            // IPv4のみ対応
            for (int cnt = 0; cnt < 4; cnt++) {
                try {
                    if (0 <= Integer.parseInt(ipAddressArray[cnt]) && 255 >= Integer.parseInt
                            (ipAddressArray[cnt])) {
                        continue;
                    }
                } catch (NumberFormatException e) {
                    return result;
                }
                return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * インターネット接続の設定を変更します。
     */
    private void runInternetAccess(boolean isEnabled) {
        // A new task object is created for each call and stored so that destroyProc can cancel it.
        setInternetAccessTask = new SetInternetAccessTask();
        setInternetAccessTask.exec(isEnabled);
    }

    /**
     * インターネット接続を許可する設定を変更します。
     */
    private void runContentsAccess(boolean isEnabled) {
        setContentsAccessTask = new SetContentsAccessTask();
        setContentsAccessTask.exec(isEnabled);
    }

    /**
     * Only changes made by the user reach this listener, because setPreferenceParameters detaches
     * it before programmatic updates.
     */
    CompoundButton.OnCheckedChangeListener onCheckedChangeListenerImpl = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            runInternetAccess(isChecked);
        }
    };

    /**
     * 登録エリアを削除します.
     *
     * @param ssid SSID
     */
    private void runDelWisp(String ssid) {
        // DelWispInfoTaskの実行
        delWispInfoTask = new DelWispInfoTask();
        // The SSID is passed on so the task can drop the same entry from wispInfo when it
        // succeeds.
        delWispInfoTask.exec(ssid);
    }

    /**
     * Preference にパラメータを設定します.
     */
    private void setPreferenceParameters() {
        // Detaching the listener while setting the checked state keeps this sync from calling
        // runInternetAccess and sending the same value back.
        actionBarSwitch.setOnCheckedChangeListener(null);
        actionBarSwitch.setChecked(wifiInfo.wispEnabled);
        actionBarSwitch.setOnCheckedChangeListener(onCheckedChangeListenerImpl);

        CheckBoxPreference checkContentsAccess = (CheckBoxPreference) findPreference(
                "setting_check_contents_access");
        checkContentsAccess.setChecked(wifiInfo.wispAllowAccess);
        // The contents-access checkbox is enabled only while client mode is on; both branches then
        // rebuild the access point area.
        if (wifiInfo.wispEnabled) {
            checkContentsAccess.setEnabled(true);
            setPreferenceWifiApParameters();
        } else {
            checkContentsAccess.setEnabled(false);
            setPreferenceWifiApParameters();
        }
    }

    private void setPreferenceWifiApParameters() {
        if (wifiInfo.wispEnabled) {
            // Replaces the notice with the category, rebuilds the category, then attaches a click
            // listener to every entry, including out-of-range ones.
            getPreferenceScreen().removePreference(disableWifiApPref);
            getPreferenceScreen().addPreference(prefCategory);

            // 画面に表示
            createAccessPointList();

            for (int cnt = 0; cnt < prefCategory.getPreferenceCount(); cnt++) {
                prefCategory.getPreference(cnt).setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                boolean handled;
                                // Only access point entries open the add or edit flow; anything
                                // else is reported as not handled.
                                if (preference instanceof AccessPointPreference) {
                                    runAddWisp((AccessPointPreference) preference);
                                    handled = true;
                                } else {
                                    handled = false;
                                }

                                return handled;
                            }
                        });
            }
        } else {
            getPreferenceScreen().removePreference(prefCategory);
            getPreferenceScreen().addPreference(disableWifiApPref);
        }
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it is shown again when the user returns to this
        // screen.
        super.onResume();

        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(getString(R.string.set_internet_title));
    }

    /**
     * Fragment 破棄時の処理です.<br>
     * Fragment に紐付いたリソースを破棄します.
     */
    @Override
    protected void destroyProc() {
        // Cancels each of the five tasks that is still running as the fragment is torn down.
        super.destroyProc();
        // タスクの処理を終了させる
        if (TaskUtils.isRunningTask(getWifiInfoTask)) {
            getWifiInfoTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(addWispInfoTask)) {
            addWispInfoTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setInternetAccessTask)) {
            setInternetAccessTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(setContentsAccessTask)) {
            setContentsAccessTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(delWispInfoTask)) {
            delWispInfoTask.cancel(true);
        }
    }

    /**
     * Wi-Fi設定を取得するタスクです。
     */
    private class GetWifiInfoTask extends TaskUtils.CancelableTask<Void, Void> {

        /**
         * Futures for the later requests, kept so that onCancelled can cancel them. Each stays
         * null until its request starts.
         */
        Future<FPSettings.SystemConfig> futureSystemConfig;
        Future<FPSettings.WifiInfo> futureWifiInfo;
        Future<FPSettings.WispInfo[]> futureWispInfo;

        public GetWifiInfoTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(Void... params)
                throws WebApiException, InterruptedException, ExecutionException {

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            // Wi-Fiサーベイ情報を取得
            future = webClient.getWifiSurveyInfo();
            // The four requests run one after another, each waiting on get(), and their results
            // are written straight into the fragment's fields; an exception in any of them ends
            // the sequence.
            wifiSurveyInfo = (FPSettings.WifiSurveyInfo[]) future.get();
            // System/Wi-FiInfoを取得
            futureWifiInfo = webClient.getWifiInfo();
            wifiInfo = futureWifiInfo.get();
            futureWispInfo = webClient.getWispInfo();
            wispInfo = futureWispInfo.get();
            futureSystemConfig = webClient.getSystemConfig();
            config = futureSystemConfig.get();
            return null;
        }

        @Override
        protected void onCancelled() {
            LogMgr.debug("called.");
            if (futureWifiInfo != null) {
                futureWifiInfo.cancel(true);
            }
            if (futureWispInfo != null) {
                futureWispInfo.cancel(true);
            }
            if (futureSystemConfig != null) {
                futureSystemConfig.cancel(true);
            }
            super.onCancelled();
        }

        @Override
        protected void onTaskSuccessful(Void result) {

            // Builds the whole screen from the four fetched results.
            setPreferenceParameters();
        }

        @Override
        protected void onTaskCancelled() {
            // 元画面に戻す
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            // The dialog's action leaves this screen, since the data needed to show it was not
            // fetched.
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network),
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            // 元画面に戻す
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    /**
     * 接続先を追加するタスクです。
     */
    private class AddWispInfoTask extends TaskUtils.CancelableTask<FPSettings.WispInfo, Void> {
        FPSettings.WispInfo tWispInfo;

        public AddWispInfoTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(FPSettings.WispInfo... params)
                throws WebApiException, InterruptedException, ExecutionException {

            // Kept so that onTaskSuccessful can merge the sent entry into wispInfo.
            tWispInfo = params[0];
            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.addWispInfo(tWispInfo);
            future.get();
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {

            // 設定情報配列に今追加した情報を追加
            List<FPSettings.WispInfo> list = new ArrayList<>(Arrays.asList(wispInfo));
            // The local array is updated from what was sent instead of being fetched again. An
            // edited network's entry is replaced, as the device replaces it.
            for (int cnt = 0; cnt < list.size(); cnt++) {
                // With A and B registered, an edit of B leaves A followed by the new B, and adding
                // C gives A, B, C; only the first entry with the same SSID is removed.
                if (tWispInfo.ssid.equals(list.get(cnt).ssid)) {
                    list.remove(cnt);
                    break;
                }
            }
            list.add(tWispInfo);
            wispInfo = list.toArray(new FPSettings.WispInfo[list.size()]);

            // 表示を更新
            setPreferenceParameters();

            // The reboot wait starts after the local array and the screen have been updated.
            new RebootWaitTask(activity).exec();
        }

        @Override
        protected void onTaskCancelled() {
            // 元画面に戻す
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network),
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            // 元画面に戻す
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    /**
     * インターネット接続の設定を変更するタスクです。
     */
    private class SetInternetAccessTask extends TaskUtils.CancelableTask<Boolean, Void> {

        public SetInternetAccessTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(Boolean... params)
                throws WebApiException, InterruptedException, ExecutionException {

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.setWispConnection(params[0]);
            future.get();
            // The local flag changes only after the request completes without an exception, so a
            // failed request leaves it as it was.
            wifiInfo.wispEnabled = params[0]; // 設定情報を保持
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {

            CheckBoxPreference checkContentsAccess = (CheckBoxPreference) findPreference(
                    "setting_check_contents_access");
            // Enables the contents-access checkbox only while client mode is on.
            checkContentsAccess.setEnabled(wifiInfo.wispEnabled);

            // Swaps between the access point list and the disabled notice without a new fetch; the
            // action bar switch already shows the user's choice.
            setPreferenceWifiApParameters();

            new RebootWaitTask(activity).exec();
        }

        @Override
        protected void onTaskCancelled() {
            // 元画面に戻す
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network),
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            // 元画面に戻す
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    /**
     * インターネット接続を許可する設定を変更するタスクです。
     */
    private class SetContentsAccessTask extends TaskUtils.CancelableTask<Boolean, Void> {

        public SetContentsAccessTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(Boolean... params)
                throws WebApiException, InterruptedException, ExecutionException {

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.setAccessFromWispNetwork(params[0]);
            future.get();
            return null;
        }

        /**
         * Nothing to update, because the checkbox already holds the new value since its change
         * listener returned true.
         */
        @Override
        protected void onTaskSuccessful(Void result) {
            // do nothing
        }

        @Override
        protected void onTaskCancelled() {
            // 元画面に戻す
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network),
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            // 元画面に戻す
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }

    /**
     * 接続先を削除するタスクです。
     */
    private class DelWispInfoTask extends TaskUtils.CancelableTask<String, Void> {
        String ssid;

        public DelWispInfoTask() {
            super(getActivity());
        }

        @Override
        protected Void runBackground(String... params)
                throws WebApiException, InterruptedException, ExecutionException {

            // Kept so that onTaskSuccessful knows which entry to drop.
            ssid = params[0];

            WebApiClient webClient = PwsManager.getInstance().getWebClient();
            if (webClient == null) {
                throw new WebApiException("Not connected.");
            }

            future = webClient.delWispInfo(ssid);
            future.get();
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {

            // 設定情報配列から削除した情報を削除
            List<FPSettings.WispInfo> list = new ArrayList<>(Arrays.asList(wispInfo));
            // Drops only the first entry with this SSID, and the other entries keep their order.
            for (int cnt = 0; cnt < list.size(); cnt++) {
                if (ssid.equals(list.get(cnt).ssid)) {
                    list.remove(cnt);
                    break;
                }
            }
            wispInfo = list.toArray(new FPSettings.WispInfo[list.size()]);

            // 表示を更新
            setPreferenceParameters();

            // As with an add, the reboot wait starts after the local update and redraw.
            new RebootWaitTask(activity).exec();
        }

        @Override
        protected void onTaskCancelled() {
            // 元画面に戻す
            getFragmentManager().popBackStack();
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            ViewUtils.showErrorDialog(activity, getString(R.string.err_not_connect_network),
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            // 元画面に戻す
                            getFragmentManager().popBackStack();
                        }
                    });
        }
    }
}
