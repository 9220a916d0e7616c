/*
 * Stores and reads the app's persistent settings in one private SharedPreferences file through a
 * single shared instance. setup must give it a Context before any accessor runs, because every
 * getter and setter opens the file through that Context on each call. Most setters write one key
 * and commit it synchronously, and most getters read one key with a fixed default, so an unset key
 * behaves as its default. The MAC address history is the one compound value: a JSON array string
 * that is parsed into a list, edited and written back whole.
 */
package com.draratro.filemgr.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.util.LogMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * このアプリケーションの永続化される設定項目を集約します。<br>
 */
public class PrefAccess {

    /** シングルトンのインスタンス */
    static final PrefAccess mInstance = new PrefAccess();

    /** Contextの保持 */
    Context context;

    /** SharedPreferencesのファイル名 */
    static final String PREF_NAME = "pref";

    /** 使用許諾に同意済みを表すKEY */
    static final String EULA_ACCEPTED_KEY = "eula.accepted";

    /** 自動実行を選択済みかを表すKEY */
    static final String SET_AUTO_EXEC_KEY = "auto.exec.selected";

    /** リスト形式の時のソート順 */
    static final String SORT_ORDER_KEY_LIST = "sort.order.list";

    /** タイル形式の時のソート順 */
    static final String SORT_ORDER_KEY_TILE = "sort.order.tile";

    /** 操作ヘルプのバージョン */
    static final String HELP_VERSION_KEY = "help.version";

    /**
     * 接続済みとみなすMACアドレスのリスト。JSON配列形式で保存する
     */
    static final String OWNER_MACADDRESS_HISTORY_KEY = "connect.histories";

    /**
     * セキュリティチェックを抑制するKEY
     */
    static final String NO_CHECK_SECURITY_KEY = "no.check.security";

    /** PickerUIチェックを抑制するKEY */
    static final String NO_CHECK_PICKERUI_KEY = "no.check.pickerUI";

    /**
     * 最後のUSB接続状態を示す
     */
    static final String PREF_LAST_STATE = "usb.mode.state";

    /**
     * 最後の通知IDを示す
     */
    static final String PREF_NOTIFY_ID = "current.notify.id";

    /**
     * 通知IDのデフォルト値
     */
    static final int NOTIFY_ID_DEF_VALUE = 201;

    /**
     * WebAPIを用いたUSB接続状態を示す
     */
    static final String PREF_SONY_USB_PLUG_STATE = "sony.usb.plug.state";

    /**
     * sonyUSBServiceを立ち上げたかどうかのチェックフラグ
     */
    static final String PREF_USB_SERVICE_ALLOWED = "sony.usb.service.state";

    /**
     * sonyPWSServiceを立ち上げたかどうかのチェックフラグ
     */
    static final String PREF_PWS_SERVICE_ALLOWED = "sony.pws.service.state";

    /**
     * getInstance.<br>
     * @return PrefAccessのインスタンス
     */
    public static PrefAccess getInstance() {
        // Returns the eagerly created instance; its Context stays null until setup runs.
        return mInstance;
    }

    /**
     * Contextが使用可能になった時点で実行してください。
     *
     * @param ctx コンテクスト
     */
    public void setup(Context ctx) {
        // A later call replaces the held Context, and every accessor then uses the Context set
        // last.
        context = ctx;
    }

    SharedPreferences getSharedPreferences() {
        // Looks the file up again on every call instead of caching it; if setup has not run,
        // context is null and this throws NullPointerException.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setEulaAccepted(boolean accepted) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(EULA_ACCEPTED_KEY, accepted);
        // commit blocks until the write finishes; its boolean result is not checked here or in the
        // other setters.
        editor.commit();
    }

    public boolean isEulaAccepted() {
        // Defaults to false, so the agreement counts as not given until setEulaAccepted(true) has
        // been stored.
        return getSharedPreferences().getBoolean(EULA_ACCEPTED_KEY, false);
    }

    /**
     * 自動実行を選択済みにします。
     * @param allowed 使用されない（常に選択済みとして保存する）
     */
    public void setAutoExecSelected(boolean allowed) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(SET_AUTO_EXEC_KEY, true);
        editor.commit();
    }

    public boolean isAutoExecSelected() {
        return getSharedPreferences().getBoolean(SET_AUTO_EXEC_KEY, false);
    }

    /**
     * ファイル一覧の現在のソート順をリスト形式を用いている場合に保存します。
     *
     * @param order ソート順
     */
    public void setListSortOrder(int order) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putInt(SORT_ORDER_KEY_LIST, order);
        editor.commit();
    }

    /**
     * ファイル一覧の現在のソート順をリスト形式を用います。
     *
     * @return ソート順
     */
    public int getListSortOrder() {
        // With no stored value the list view starts sorted by name ascending, while the tile view
        // defaults to date descending; the two orders live under separate keys and never affect
        // each other.
        return getSharedPreferences().getInt(SORT_ORDER_KEY_LIST, FileSort.SORT_NAME_ASC);
    }

    /**
     * ファイル一覧の現在のソート順をタイル形式を用いている場合に保存します。
     *
     * @param order ソート順
     */
    public void setTileSortOrder(int order) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putInt(SORT_ORDER_KEY_TILE, order);
        editor.commit();
    }

    /**
     * ファイル一覧の現在のソート順をタイル形式を用います。
     *
     * @return ソート順
     */
    public int getTileSortOrder() {
        return getSharedPreferences().getInt(SORT_ORDER_KEY_TILE, FileSort.SORT_DATE_DESC);
    }

    /**
     * 現在の操作ヘルプバージョンを設定します。
     *
     * @param version バージョン文字列
     */
    public void setHelpVersion(String version) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putString(HELP_VERSION_KEY, version);
        editor.commit();
    }

    /**
     * 操作ヘルプバージョンを取得します。
     *
     * @return 取得できなければnull
     */
    public String getHelpVersion() {
        // The null default lets callers tell a never-stored version apart from any stored version
        // string.
        return getSharedPreferences().getString(HELP_VERSION_KEY, null);
    }

    /**
     * 接続済みとみなせるMACアドレスを追加する.
     *
     * @param macAddress "aa:bb:cc:dd:ee:ff"形式のものを期待する
     */
    public void setOwnerConnectHistory(String macAddress) {
        // Addresses are compared in upper case, so one address written in lower or mixed case
        // matches a single stored entry; toUpperCase uses the device's default locale.
        final String upperMacAddress = macAddress
                .toUpperCase(Locale.getDefault());
        try {
            // Parses the whole stored array; a JSONException from that parse skips the write
            // entirely and is only logged as a warning.
            List<String> ownerConnectHistories = getOwnerConnectHistories();
            // アドレスの新規追加
            if (!ownerConnectHistories.contains(upperMacAddress)) {
                // Only a new address is appended and written; a duplicate leaves the stored array
                // untouched and causes no commit.
                ownerConnectHistories.add(upperMacAddress);
                // 64個を越えていたら先頭から削除する
                while (ownerConnectHistories.size() > 64) {
                    // Removing index 0 drops the oldest entry, because new entries are appended at
                    // the end. Example: with 64 stored addresses, adding a 65th makes the size 65,
                    // one removal brings it back to 64, and the first-added address is gone.
                    ownerConnectHistories.remove(0);
                }
                // The whole list is serialized back as one JSON array string, replacing the
                // previous value under the same key.
                JSONArray jsArray = new JSONArray(ownerConnectHistories);
                String jsStr = jsArray.toString();
                LogMgr.debug("jsArray : " + jsStr);
                SharedPreferences pref = getSharedPreferences();
                Editor editor = pref.edit();
                editor.putString(OWNER_MACADDRESS_HISTORY_KEY, jsStr);
                editor.commit();
            }
        } catch (JSONException e) {
            LogMgr.warn("error failed getOwnerConnectHistories.", e);
        }
    }

    /**
     * macAddressリストを取得する.
     *
     * @return macAddressのリスト
     * @throws JSONException JSONをパースしている中のエラー
     */
    private List<String> getOwnerConnectHistories() throws JSONException {
        // An absent key yields "[]", so a fresh install parses to an empty list instead of
        // failing.
        String json = getSharedPreferences().getString(
                OWNER_MACADDRESS_HISTORY_KEY, "[]");
        JSONArray jsArray = new JSONArray(json);
        LogMgr.debug("jsArray : " + jsArray.toString());
        // A new ArrayList is built on each call, so callers can add and remove entries freely;
        // nothing is stored until they write the list back.
        List<String> ownerConnectHistories = new ArrayList<>();
        for (int i = 0; i < jsArray.length(); i++) {
            ownerConnectHistories.add(jsArray.getString(i));
        }
        return ownerConnectHistories;
    }

    /**
     * 指定したmacAddressが存在するか.
     *
     * @param macAddress MAC ADDRESS
     * @return 存在する場合はtrue、それ以外はfalse
     */
    public boolean hasOwnerConnectHistories(String macAddress) {
        final String upperMacAddress = macAddress
                .toUpperCase(Locale.getDefault());
        // Stays false when parsing fails, so an unreadable stored value reads as an address that
        // is not in the history.
        boolean result = false;
        try {
            List<String> ownerConnectHistories = getOwnerConnectHistories();
            // Matches on the upper-cased form, the same normalization used when adding.
            result = ownerConnectHistories.contains(upperMacAddress);
        } catch (JSONException e) {
            // do nothing.
        }
        return result;
    }

    /**
     * 取得済みの接続履歴からmacAddressアドレスを削除する.<br>
     *
     * @param macAddress MAC ADDRESS
     */
    public void removeConnectHistory(String macAddress) {
        final String upperMacAddress = macAddress
                .toUpperCase(Locale.getDefault());
        try {
            List<String> ownerConnectHistories = getOwnerConnectHistories();
            // remove(Object) deletes only the first equal entry, and adding never stores
            // duplicates. If the address is absent, the unchanged list is still written back.
            ownerConnectHistories.remove(upperMacAddress);
            JSONArray jsArray = new JSONArray(ownerConnectHistories);
            String jsStr = jsArray.toString();
            LogMgr.debug("jsArray : " + jsStr);
            SharedPreferences pref = getSharedPreferences();
            Editor editor = pref.edit();
            editor.putString(OWNER_MACADDRESS_HISTORY_KEY, jsStr);
            editor.commit();
        } catch (JSONException e) {
            LogMgr.warn("error failed getOwnerConnectHistories.", e);
        }
    }

    /**
     * セキュリティチェック無しフラグの値を保存する
     *
     * @param val セキュリティチェック無しフラグ
     */
    public void setNoCheckSecurity(boolean val) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(NO_CHECK_SECURITY_KEY, val);
        editor.commit();
    }

    /**
     * セキュリティチェック無しフラグの値を取得する
     *
     * @return セキュリティチェック無しフラグ
     */
    public boolean getNoCheckSecurity() {
        return getSharedPreferences().getBoolean(NO_CHECK_SECURITY_KEY, false);
    }

    /**
     * PickerUIチェックを抑制するフラグを保存する
     *
     * @param val チェック有無
     */
    public void setNoCheckPickerUI(boolean val) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(NO_CHECK_PICKERUI_KEY, val);
        editor.commit();
    }

    /**
     * PickerUIチェックを抑制するフラグの値を取得する
     *
     * @return PickerUIチェック抑制フラグの値
     */
    public boolean getNoCheckPickerUI() {
        return getSharedPreferences().getBoolean(NO_CHECK_PICKERUI_KEY, false);
    }

    // サムネイル表示設定のKEY
    static final String THUMBNAIL_ENABLED = "setting_switch_thumbnail";

    /**
     * サムネイル表示機能ON/OFFスイッチの値を取得する
     *
     * @return サムネイル表示設定
     */
    public boolean isThumbnailEnabled() {
        // Only read in this class, and no setter here writes this key; with no stored value,
        // thumbnails count as enabled.
        return getSharedPreferences().getBoolean(THUMBNAIL_ENABLED, true);
    }

    /**
     * USB接続状態を保存する
     *
     * @param usbModeState USB接続状態
     */
    public void setUsbModeState(boolean usbModeState) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(PREF_LAST_STATE, usbModeState);
        editor.commit();
    }

    /**
     * USB接続状態を取得する
     *
     * @return USB接続状態
     */
    public boolean getUsbModeState() {
        // Defaults to false, so the last USB state reads as off until one has been saved.
        return getSharedPreferences().getBoolean(PREF_LAST_STATE, false);
    }

    /**
     * 通知ID
     * @param notifyId notifyId
     */
    public void setCurrentNotifyID(int notifyId) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putInt(PREF_NOTIFY_ID, notifyId);
        editor.commit();
    }

    /**
     * 通知ID
     * @return 通知ID
     */
    public int getCurrentNotifyID() {
        // Without a stored ID, the fixed NOTIFY_ID_DEF_VALUE is returned.
        return getSharedPreferences().getInt(PREF_NOTIFY_ID,
                NOTIFY_ID_DEF_VALUE);
    }

    /**
     * Sony製USB接続状態セット
     * @param usbModeState USB接続状態
     */
    public void setSonyUSBPlugged(boolean usbModeState) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(PREF_SONY_USB_PLUG_STATE, usbModeState);
        editor.commit();
    }

    /**
     * Sony製USB接続状態取得
     * @return Sony製USB接続状態
     */
    public boolean isSonyUSBPlugged() {
        return getSharedPreferences().getBoolean(PREF_SONY_USB_PLUG_STATE, false);
    }

    /**
     * sonyUSBServiceを立ち上げる事をtrueにセット
     * @param isAllowed flag
     */
    public void setUSBServiceAllowed(boolean isAllowed) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(PREF_USB_SERVICE_ALLOWED, isAllowed);
        editor.commit();
    }

    /**
     * sonyPWSServiceを立ち上げる事をtrueにセット
     * @param isAllowed flag
     */
    public void setPWSServiceAllowed(boolean isAllowed) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(PREF_PWS_SERVICE_ALLOWED, isAllowed);
        editor.commit();
    }

    /**
     * sonyUSBServiceを立ち上げるかどうか
     * @return boolean
     */
    public boolean isUSBServiceAllowed() {
        // The two service flags default differently: the USB service counts as not allowed until a
        // value is stored, while isPWSServiceAllowed returns true when no value exists.
        return getSharedPreferences().getBoolean(PREF_USB_SERVICE_ALLOWED, false);
    }

    /**
     * sonyPWSServiceを立ち上げるかどうか
     * @return boolean
     */
    public boolean isPWSServiceAllowed() {
        return getSharedPreferences().getBoolean(PREF_PWS_SERVICE_ALLOWED, true);
    }


    // --------------------------------------------------------
    // アップデートオーバーレイ
    // --------------------------------------------------------

    static final String INIT_STATE = "init.state";
    static final String NO_CHECK_OS_M_PWS_KEY = "no.check.os.m.pws";
    static final String NO_CHECK_OS_M_USB_KEY = "no.check.os.m.usb";
    static final String IS_OS_M_FIRST = "is.os.m.first";

    /**
     * 初回呼び出しかどうかを返す。初回であれば以降はfalseとなるよう保存する
     *
     * @return 初回であればtrue
     */
    public boolean isInit() {
        
        // Treats the call as the first one unless the stored flag says otherwise.
        boolean result = true;
        
        SharedPreferences pref = getSharedPreferences();
        // A missing key reads as true, so the first call on empty data takes this branch and
        // stores false; every later call sees false and returns false.
        if(pref.getBoolean(INIT_STATE, true) == true) {
            Editor editor = pref.edit();
            editor.putBoolean(INIT_STATE, false);
            editor.commit();
        }
        else {
            result = false;
        }
        
        return result;
    }

    /**
     * アップデートオーバーレイ表示抑制フラグを保存する
     *
     * @param _no_check_os_m_pws 抑制フラグ
     */
    public void setNoCheckOsMPws(boolean _no_check_os_m_pws) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(NO_CHECK_OS_M_PWS_KEY, _no_check_os_m_pws);
        editor.commit();
    }

    /**
     * アップデートオーバーレイ表示抑制フラグを取得する
     *
     * @return アップデートオーバーレイ表示抑制フラグ
     */
    public boolean getNoCheckOsMPws() {
        return getSharedPreferences().getBoolean(NO_CHECK_OS_M_PWS_KEY, false);
    }

    /**
     * アップデートオーバーレイ表示抑制フラグを保存する
     *
     * @param _no_check_os_m_usb 抑制フラグ
     */
    public void setNoCheckOsMUsb(boolean _no_check_os_m_usb) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(NO_CHECK_OS_M_USB_KEY, _no_check_os_m_usb);
        editor.commit();
    }

    /**
     * アップデートオーバーレイ表示抑制フラグを取得する
     *
     * @return アップデートオーバーレイ表示抑制フラグ
     */
    public boolean getNoCheckOsMUsb() {
        return getSharedPreferences().getBoolean(NO_CHECK_OS_M_USB_KEY, false);
    }

    /**
     * アップデート初回フラグを保存する
     *
     * @param _is_os_m_first 初回フラグ
     */
    public void setIsOsMFirst(boolean _is_os_m_first) {
        SharedPreferences pref = getSharedPreferences();
        Editor editor = pref.edit();
        editor.putBoolean(IS_OS_M_FIRST, _is_os_m_first);
        editor.commit();
    }

    /**
     * 初回OS MアップデートPickerUIチェック
     *
     * @return 初回フラグ
     */
    public boolean isOsMFirst() {
        // Defaults to true, so the check counts as the first one until setIsOsMFirst(false) is
        // stored.
        return getSharedPreferences().getBoolean(IS_OS_M_FIRST, true);
    }

}
