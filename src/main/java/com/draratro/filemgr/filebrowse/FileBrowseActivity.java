/*
 * Main screen of the file browser: onCreate picks the layout from the connected PWS, either action
 * bar tabs for owner or guest storage plus local storage, or a local-only home whose custom
 * spinner lists internal and external storage. Screens are swapped by goToScreen, goHome and
 * goLocalOnlyHome, which share mCurrentFragment and mDeviceHomeFragment; most menu, back-key and
 * selection-mode handlers forward to mCurrentFragment. Copy start, share, picker-based delete,
 * storage listing and USB detection run as background tasks whose results come back through
 * callbacks and onActivityResult request codes. destroyProc releases players, monitoring and
 * services unless forceFinish already did so.
 */
package com.draratro.filemgr.filebrowse;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.BaseActivity;
import com.draratro.filemgr.R;
import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.database.CoreDbHelper;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.filebrowse.view.BrowseFragment;
import com.draratro.filemgr.filebrowse.view.CopyConfirmationFragment;
import com.draratro.filemgr.filebrowse.view.DeleteConfirmationFragment;
import com.draratro.filemgr.filebrowse.view.DeviceHomeFragment;
import com.draratro.filemgr.filebrowse.view.FileSortFragment;
import com.draratro.filemgr.filebrowse.view.HardwareInformationFragment;
import com.draratro.filemgr.filebrowse.view.LogicalViewFragment;
import com.draratro.filemgr.filebrowse.view.PhotoTileFragment;
import com.draratro.filemgr.help.HelpGetter;
import com.draratro.filemgr.player.music.MusicPlayer;
import com.draratro.filemgr.player.photo.PhotoViewer;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.setting.SettingActivity;
import com.draratro.filemgr.startup.DiscoveringPWSService;
import com.draratro.filemgr.sysbususb.AlarmManagerUtils;
import com.draratro.filemgr.sysbususb.UsbDevice;
import com.draratro.filemgr.sysbususb.UsbManager;
import com.draratro.filemgr.util.EncourageSAFSettingFragment;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 本アプリのメイン画面。ファイル閲覧機能を提供する。
 */
public class FileBrowseActivity extends BaseActivity {

    /**
     * コンテント種別。:画像
     */
    public static final int CONTENT_IMAGE = 0;
    /**
     * コンテント種別。:動画
     */
    public static final int CONTENT_VIDEO = 1;
    /**
     * コンテント種別。:音楽
     */
    public static final int CONTENT_AUDIO = 2;
    /**
     * コンテント種別。: DOCUMENT
     */
    public static final int CONTENT_DOCUMENT = 3;
    /**
     * メニューバーモード。:閲覧
     */
    public static final int ACTIONBAR_BROWSE = 0;
    /**
     * メニューバーモード。:選択
     */
    public static final int ACTIONBAR_SELECT = 1;

    /**
     * 設定画面からの戻りリクエスト。 :設定
     */
    public static final int REQUEST_CODE_SETTING = 4000;

    /** 共有時の戻りリクエスト。 */
    static final int REQUEST_CODE_SHARE = 0;
    /**
     * コンテント種別。
     */
    public static final String CONTENT_TYPE = "content_type";

    /**
     * ストレージ種別。
     */
    public static final String STORAGE_TYPE = "storage_type";
    /**
     * ストレージ種別。: ウォークマン
     */
    public static final int STORAGE_SD = 0;
    /**
     * ストレージ種別。: USBメモリー
     */
    public static final int STORAGE_USB = 1;
    /**
     * ストレージ種別。: デバイスフォルダ
     */
    public static final int STORAGE_GUEST = 2;
    /**
     * ストレージ種別。: 端末内ストレージ
     */
    public static final int STORAGE_LOCAL = 3;

    /**
     * "usbdisk"パス
     */
    public static final String USBDISK_MOUNT_PATH = "/storage/usbdisk";

    /**
     * ファイルを開いたときの戻りリクエスト。 :その他で開く
     */
    public static final int REQUEST_CODE_OPEN_FILE = 1;

    /** Picker(削除)から戻ってきたときのレスポンスコード. */
    public static final int REQUEST_CODE_PICKER_DELETE = 5000;

    /** Picker(コピー)から戻ってきたときのレスポンスコード. */
    public static final int REQUEST_CODE_PICKER_COPY = 6000;

    /**
     * DeviceHomeFragment用タブ
     */
    public static final String TAB_SD = "sd";
    /**
     * Tab tags passed both to setTag and to FileBrowseTabListener, so each tab can be told apart
     * by the same string.
     */
    public static final String TAB_USB = "usb";
    public static final String TAB_GUEST = "guest";
    public static final String TAB_LOCAL = "local";
    public static final String TAB_LOCAL_EXT = "local_ext";

    /**
     * BrowseFragment用タグ
     */
    public static final String BROWSE_FRAGMENT_TAG = "browsefragment";

    /**
     * HomeFragment用タグ
     */
    public static final String HOME_FRAGMENT_TAG = "homefragment";

    /** USB検出用スピナー項目のパス */
    public static final String USBDISK_DETECT_STATE = "usbdisk_detect";

    /**
     * Only detectUsbDevice uses this code, and only when it waits for a result; onActivityResult
     * answers it by starting CheckUsbDetectionTask whatever the result code is.
     */
    public static final int REQUEST_CODE_USB_DETECT = 9000;

    /**
     * Display name of the placeholder spinner entry that createSpinnerItems adds with rootPath
     * USBDISK_DETECT_STATE; choosing it starts USB detection instead of opening a storage.
     */
    public static final String USBDISK_DETECT_ITEM = "usbdisk";

    /** USB検出の待ち時間（秒） */
    public static final int USBDISK_DETECT_SECOND = 3;

    /** USB状態確認間隔（ms） */
    public static final int USBDISK_DETECT_CHECK_MILLI_SECOND = 500;

    /** USB状態確認頻度（回数） */
    public static final int USBDISK_DETECT_CHECK_RETRY_COUNT = 10;

    /**
     * USB検出機能に対応しているか？
     */
    public boolean isSupportUsbDetection = false;

    /**
     * アクションバーモードです。.
     */
    public int mActionBarMode = ACTIONBAR_BROWSE;

    /** 共有時の一時ファイルリスト. */
    public List<File> mTemporaryFileList = new ArrayList<File>();

    /** 処理中ダイアログ */
    ProgressDialog mProgressDialog;

    /** 終了処理済みフラグ(destroyProcでの解放処理を抑止する) */
    public boolean forceFinish = false;

    /**
     * Browse fragment now in the container, or null while the home is shown. goToScreen sets it;
     * goHome and goLocalOnlyHome cancel its list task and clear it. Several handlers dereference
     * it directly, so they expect a browse screen to be open.
     */
    BrowseFragment mCurrentFragment;

    /**
     * Set by changeActionbarMode(true) and cleared by onDestroyActionMode, so it is non-null only
     * while the selection action mode is alive.
     */
    public ActionMode mActionModeSelection;

    /**
     * USB接続をきっかけに起動されたか？
     */
    public boolean isStartByPluggingUSB;

    /**
     * アクションバーの状態によって使えるメニュー。
     */
    public static class ActionItems {
        /** 削除操作。 */
        public MenuItem menuDelete;
        /** Picker経由の削除操作 */
        public MenuItem menuExternalDelete;
        /** Picker経由の削除操作：選択時 */
        public MenuItem menuExternalDelete_sel;
        /** 共有操作。 */
        public MenuItem menuShare;
        /** コピー操作。 */
        public MenuItem menuCopy;
        /** 更新操作。 */
        public MenuItem menuReload;
        /** ソート操作。 */
        public MenuItem menuSort;
        /** 設定操作。 */
        public MenuItem menuSetting;
        /** 表示形式変更操作（ListViewに変更）。 */
        public MenuItem menuChangeViewTypeList;
        /** 表示形式変更操作（GridViewに変更）。 */
        public MenuItem menuChangeViewTypeGrid;
        /** 複数選択。 */
        public MenuItem menuMultiSelect;
        /** フォルダ作成。 */
        public MenuItem menuCreateFolder;
        /** ガイドブック。 */
        public MenuItem menuHelp;
        /** アプリバージョン。 */
        public MenuItem menuAboutApp;
        /** USB接続ヘルプ */
        public MenuItem menuNewHelp;
        /** 詳細表示（roomあり）。 */
        public MenuItem menuHardwareInformationIfRoom;
        /** 詳細表示（roomなし）。 */
        public MenuItem menuHardwareInformationText;
        /** アンマウント。 */
        public MenuItem menuUnmount;
        /** 情報。 */
        public MenuItem menuInformation;
    }

    /** アクションバーメニュー。 */
    public ActionItems mActionItems = new ActionItems();

    /**
     * Kept so destroyProc can stop the same discovery service; it stays null when the preference
     * disallowed the service at creation.
     */
    private Intent mDiscoveringPWSServiceIntent;

    /**
     * Static reference to the most recently created activity, assigned at the start of onCreate.
     */
    public static FileBrowseActivity instance;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        setContentView(R.layout.filebrowse);
        // The extra is false unless the launcher set it. CheckExternalStorageTask reads this flag
        // to decide whether to poll for the usbdisk mount, then clears it.
        isStartByPluggingUSB = getIntent().getBooleanExtra("isStartUSB", false);

        // Detection is on only for models not matched by modelCheck and SDK below 23.
        // detectUsbDevice(0) launches the detection activity without waiting and returns false if
        // that activity does not exist, which leaves detection off.
        if (!modelCheck() && Build.VERSION.SDK_INT < 23) {
            isSupportUsbDetection = detectUsbDevice(0);
        } else {
            isSupportUsbDetection = false;
        }

        // The same preference is checked again in destroyProc before the service is stopped.
        if (PrefAccess.getInstance().isPWSServiceAllowed()) {
            mDiscoveringPWSServiceIntent = new Intent(FileBrowseActivity.this,
                    DiscoveringPWSService.class);
            startService(mDiscoveringPWSServiceIntent);
        }

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // With a connected PWS the action bar switches to tabs: an owner gets SD and USB tabs,
        // anyone else a guest tab, and a local tab is appended in both cases. Without one, the
        // local-only home is built instead.
        PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
        if (pws != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            if (pws.isOwner) {
                // Each tab listener receives its tag, the DeviceHomeFragment class and the storage
                // type constant that fragment shows.
                ActionBar.Tab sd = actionBar
                        .newTab()
                        .setIcon(R.drawable.tab_image_sd)
                        .setTag(TAB_SD)
                        .setTabListener(
                                new FileBrowseTabListener<DeviceHomeFragment>(this, TAB_SD,
                                        DeviceHomeFragment.class, STORAGE_SD));
                actionBar.addTab(sd);

                ActionBar.Tab usb = actionBar
                        .newTab()
                        .setIcon(R.drawable.tab_image_usb)
                        .setTag(TAB_USB)
                        .setTabListener(
                                new FileBrowseTabListener<DeviceHomeFragment>(this, TAB_USB,
                                        DeviceHomeFragment.class, STORAGE_USB));
                actionBar.addTab(usb);
            } else {
                ActionBar.Tab guest = actionBar
                        .newTab()
                        .setIcon(R.drawable.tab_image_guest)
                        .setTag(TAB_GUEST)
                        .setTabListener(
                                new FileBrowseTabListener<DeviceHomeFragment>(this, TAB_GUEST,
                                        DeviceHomeFragment.class, STORAGE_GUEST));
                actionBar.addTab(guest);
            }
            ActionBar.Tab local = actionBar
                    .newTab()
                    .setIcon(R.drawable.tab_image_local)
                    .setTag(TAB_LOCAL)
                    .setTabListener(
                            new FileBrowseTabListener<DeviceHomeFragment>(this, TAB_LOCAL,
                                    DeviceHomeFragment.class, STORAGE_LOCAL));
            actionBar.addTab(local);
        } else {

            // スマホのみの場合

            if (PrefAccess.getInstance().isInit()) {
                // 初回表示のみ、PWSなしでも続けられることを明示
                ViewUtils.showInfoDialog(
                        FileBrowseActivity.this,
                        getString(R.string.msg_tutorial_1_3_0),
                        ViewUtils.NO_ACTION);
            }

            // Local only
            goLocalOnlyHome();

            // check usb plugged if create FileBrowseActivity with no UsbReceiverService
            if (!PrefAccess.getInstance().isUSBServiceAllowed()) {
                // Without the USB receiver service nothing else refreshes the plugged flag, so it
                // is checked here once before being read below.
                checkUSBPlugged();
            }

            // A plugged device found at start-up turns on the USB mode state.
            if (PrefAccess.getInstance().isSonyUSBPlugged()) {
                PrefAccess.getInstance().setUsbModeState(true);
            }
        }

        // Runs in both layouts; destroyProc stops it again unless forceFinish already ran.
        PwsManager.getInstance().startPwsMonitoringService();
    }

    @Override
    protected void destroyProc() {
        // The base cleanup runs first every time; the block below is skipped when forceFinish
        // already performed the releases.
        super.destroyProc();

        if (!forceFinish) {
            MusicPlayer.getInstance().release();
            PhotoViewer.getInstance().release();
            PwsManager.getInstance().stopPwsMonitoringService();
            PwsManager.getInstance().disconnectPws();
            // Stops the copy service as well, so leaving the activity ends any copy in progress;
            // confirmActivityFinish warns about this.
            stopCopyService();

            // Both conditions are needed: the intent exists only if the service was started, and
            // the preference must still allow it.
            if (mDiscoveringPWSServiceIntent != null && PrefAccess.getInstance().isPWSServiceAllowed()) {
                stopService(mDiscoveringPWSServiceIntent);
            }

            StatusBarManager.getInstance().deleteAllNotification();
        }
    }

    /**
     * 外部ストレージ確認タスクを実行します
     */
    public void execCheckExternalStorageTask() {
        // A new task is created on each call, so the spinner is rebuilt from scratch each time;
        // goLocalOnlyHome and a successful USB detection call this.
        new CheckExternalStorageTask(FileBrowseActivity.this).exec();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every home menu item is cached in mActionItems so later code can toggle visibility
        // without the Menu object.
        getMenuInflater().inflate(R.menu.menu_file_browse, menu);

        // ホーム画面用アクションバーメニューの初期化
        mActionItems.menuExternalDelete = menu.findItem(R.id.action_external_delete);
        // Picker-based delete stays hidden until the storage spinner selects a non-writable entry.
        mActionItems.menuExternalDelete.setVisible(false);
        mActionItems.menuSetting = menu.findItem(R.id.action_settings);
        mActionItems.menuSort = menu.findItem(R.id.action_sort);
        mActionItems.menuCreateFolder = menu.findItem(R.id.action_createFolder);
        mActionItems.menuHardwareInformationIfRoom = menu.findItem(R.id.action_hw_information_ifRoom);
        mActionItems.menuHardwareInformationText = menu.findItem(R.id.action_hw_information_text);
        mActionItems.menuReload = menu.findItem(R.id.action_reload);
        mActionItems.menuChangeViewTypeGrid = menu.findItem(R.id.action_change_view_type_grid);
        mActionItems.menuChangeViewTypeList = menu.findItem(R.id.action_change_view_type_list);
        mActionItems.menuMultiSelect = menu.findItem(R.id.action_mulchselect);
        mActionItems.menuHelp = menu.findItem(R.id.menu_help);
        mActionItems.menuAboutApp = menu.findItem(R.id.menu_about);
        mActionItems.menuNewHelp = menu.findItem(R.id.menu_new_help);
        mActionItems.menuUnmount = menu.findItem(R.id.menu_unmount);
        // setHomeMenuVisibility dereferences each cached item, so it must run only after all
        // findItem calls above.
        setHomeMenuVisibility(mActionItems);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // menuUnmount is null until onCreateOptionsMenu has run, so the USB check is skipped
        // before the menu exists.
        if (mActionItems.menuUnmount != null) {

            // Without the USB receiver service the plugged flag is refreshed here, so the unmount
            // item matches the current device list each time the menu is prepared.
            if (!PrefAccess.getInstance().isUSBServiceAllowed()) {
                checkUSBPlugged();
            }
            // アンマウントメニュー
            mActionItems.menuUnmount.setVisible(PrefAccess.getInstance().isSonyUSBPlugged());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Scans the attached USB devices and stores true in PrefAccess only if some device has the
     * given VID and the product name "Storage Media"; an empty device map stores false. Other code
     * reads the flag back from PrefAccess rather than from this method.
     */
    public void checkUSBPlugged() {
        boolean isFound = false;

        UsbManager usbManager = new UsbManager();
        HashMap<String, UsbDevice> usbDeviceList = usbManager.getUsbDevices();
        for (UsbDevice usbDevice : usbDeviceList.values()) {

            if (TextUtils.equals(usbDevice.getVID(), "054c") && TextUtils.equals(usbDevice.getProductName(), "Storage Media")) {
                isFound = true;
                break;
            }
        }
        PrefAccess.getInstance().setSonyUSBPlugged(isFound);
    }

    // メニュー項目が選択されたときに呼び出される
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Never set to false, so every item, including unknown ones, is reported as handled.
        boolean isFunctionCalled = true;
        switch (item.getItemId()) {
            // ActionBar の icon(Home)
            case android.R.id.home:
                goHome();
                break;
            case R.id.menu_help:
                showHelp(HelpGetter.HelpType.HELP);
                break;
            case R.id.menu_new_help:
                showHelp(HelpGetter.HelpType.HELP_USB);
                break;
            case R.id.menu_about:
                showAboutApp();
                break;
            case R.id.action_reload:
                updateList();
                break;
            case R.id.action_sort:
                showSortSetting();
                break;
            case R.id.action_change_view_type_grid:
            // Both items share one handler because changeViewType works out the direction from the
            // current fragment type.
            case R.id.action_change_view_type_list:
                changeViewType();
                break;
            case R.id.action_mulchselect:
                changeSelectModeFromMenu();
                break;
            case R.id.action_createFolder:
                showCreateFolderDialog();
                break;
            case R.id.action_external_delete:
                showPickerUI_delete_dialog();
                break;
            case R.id.action_hw_information_ifRoom:
            case R.id.action_hw_information_text:
                showHwInformation();
                break;
            case R.id.action_settings:
                goSetting();
                break;
            // Opens the system internal storage settings screen; the unmount itself happens there.
            case R.id.menu_unmount:
                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                startActivity(intent);
                break;
            default:
                break;
        }
        return isFunctionCalled;
    }

    // 各種アクティビティの起動された後の終了を呼び出す

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_SETTING:
                break;
            // Returning from the share chooser or an external viewer leaves selection mode if it
            // is still active.
            case REQUEST_CODE_SHARE:
            case REQUEST_CODE_OPEN_FILE:
                // 選択モードの場合は閉じる
                if (mActionBarMode == ACTIONBAR_SELECT) {
                    changeActionbarMode(false);
                }
                break;

            // Only an OK result with data reaches the delete confirmation; a cancelled picker just
            // logs.
            case REQUEST_CODE_PICKER_DELETE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    showDeleteConfirmation(data);
                } else {
                    LogMgr.warn("resultCode != RESULT_OK");
                }
                break;

            case REQUEST_CODE_PICKER_COPY:
                // Forwarded even when data is null; notifyFileCreated then hands a null Uri to the
                // copy dialog.
                notifyFileCreated(data);
                break;
            case REQUEST_CODE_USB_DETECT:
                // Runs whatever the result code, because the check polls the actual device list
                // rather than trusting the detection activity's answer.
                execCheckUsbDetectionTask();
                break;
            default:
                break;
        }
    }

    /**
     * 選択されたファイル（ディレクトリ）について、削除確認ダイアログ表示.
     *
     * @param result 選択結果
     */
    @SuppressLint("NewApi")
    void showDeleteConfirmation(Intent result) {
        // A single pick arrives in getData and a multiple pick in ClipData; getData wins when both
        // are present. For example, picking three files gives a null getData and a ClipData of
        // three items, so three Uris are passed on. With neither, no dialog is shown.
        Uri uri = result.getData();
        ClipData clipData = result.getClipData();

        List<Uri> uriList = new ArrayList<Uri>();
        if (uri != null) {
            LogMgr.debug("uri", uri);
            uriList.add(uri);
        } else  {
            if (clipData != null && clipData.getItemCount() >= 1) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    uri = item.getUri();
                    LogMgr.debug("uri", uri);
                    uriList.add(uri);
                }
            } else {
                return;
            }
        }

        DeleteConfirmationFragment newFragment = DeleteConfirmationFragment.newInstance(uriList);
        newFragment.show(getFragmentManager(), "delete");
    }

    /**
     * 簡単削除設定について確認ダイアログを表示
     */
    void showPickerUI_delete_dialog() {

        // While the "don't ask again" preference is false the explanation dialog is shown first;
        // otherwise the picker opens directly.
        if (PrefAccess.getInstance().getNoCheckPickerUI() == false) {
            // 確認チェック無し
            EncourageSAFSettingFragment newFragment
                    = EncourageSAFSettingFragment.newInstance(EncourageSAFSettingFragment.PICKERUI_DELETE_BROWSE, null);
            newFragment.show(getFragmentManager(), "DIALOG_TAG_PICKERUI_DELETE");
        } else {
            // 確認チェック有り
            goPicker_delete();
        }
    }

    /**
     * PickerUI(削除)起動.
     */
    public void goPicker_delete() {
        // Opens the document picker for any type with multiple selection; the result comes back
        // under REQUEST_CODE_PICKER_DELETE and leads to showDeleteConfirmation.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_CODE_PICKER_DELETE);
    }

    /**
     * PickerUI(コピー)起動.
     * @param fileName 保存対象のファイル名
     */
    public void goPicker_copy(String fileName) {
        // Opens the create-document picker with fileName as the suggested title; the returned Uri
        // goes through onActivityResult to notifyFileCreated and the copy dialog.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        // Falls back to octet-stream when the extension table has no entry for fileName.
        String mimeType = this.getString(R.string.mime_octet_stream);
        CoreDbHelper.FileExtensionTable.ExtensionDbInfo extInfo = ExtensionDbClient.getInstance().getExtDbInfo(fileName);
        if (extInfo != null) {
            mimeType = extInfo.mimeType;
        }

        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(intent, REQUEST_CODE_PICKER_COPY);
    }

    /**
     * 設定画面を開きます。
     */
    void goSetting() {
        Intent settingIntent = new Intent(this, SettingActivity.class);
        startActivityForResult(settingIntent, REQUEST_CODE_SETTING);
    }

    /**
     * ホーム画面を表示しているか判定します。
     * @return true: ホーム画面を表示している、false: ホーム画面を表示していない
     */
    public boolean isHomeShowing() {
        // True when the home fragment tag is present; otherwise true only in tab navigation. For
        // example, after goToScreen removes the home fragment and sets standard navigation this
        // returns false, while the PWS tab layout with no browse fragment returns true.
        int navigationMode = getActionBar().getNavigationMode();
        return (getFragmentManager().findFragmentByTag(HOME_FRAGMENT_TAG) == null) ? navigationMode == ActionBar.NAVIGATION_MODE_TABS : true;
    }
    /**
     * ホーム画面へ戻ります。
     */
    public void goHome() {

        // Does nothing when the home is already showing, so repeated back presses do not rebuild
        // it.
        if (!isHomeShowing()) {

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.app_name);

            PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
            if (pws == null) {
                // Local Only
                goLocalOnlyHome();
            } else {
                // PWS接続時
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                getActionBar().setSubtitle(null);
                FragmentManager fragmentManager = getFragmentManager();
                // In PWS mode removing the browse fragment uncovers the tab content; its list task
                // is cancelled first so no result arrives for a removed fragment.
                if (mCurrentFragment != null) {
                    mCurrentFragment.cancelListGetTask();
                    // CHECKSTYLE:OFF
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(mCurrentFragment);
                    mCurrentFragment = null;
                    ft.commit();
                    // CHECKSTYLE:ON
                }
            }
            // Runs in both branches so the list-only actions are hidden again.
            setHomeMenuVisibility(mActionItems);
        }
    }

    /**
     * ホーム画面(Local Only)を表示します。
     */
    void goLocalOnlyHome() {
        // Replaces the title with the storage spinner layout; its entries arrive later from
        // CheckExternalStorageTask.
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(false);

        // local_onlyを表示するスピナーとプログレスバーを生成
        actionBar.setCustomView(R.layout.filebrowse_home_storage_spinner);
        actionBar.setDisplayShowCustomEnabled(true);
        // 外部ストレージ確認タスク実行
        execCheckExternalStorageTask();

        // フラグメントの作成
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // An existing home fragment is removed and added back below in the same transaction,
        // keeping its arguments; only the first call creates it with STORAGE_LOCAL.
        if (mDeviceHomeFragment != null) {
            ft.remove(mDeviceHomeFragment);
        } else {
            mDeviceHomeFragment = DeviceHomeFragment.newInstance();
            Bundle args = new Bundle();
            args.putInt(STORAGE_TYPE, STORAGE_LOCAL);
            mDeviceHomeFragment.setArguments(args);
        }

        if (mCurrentFragment != null) {
            mCurrentFragment.cancelListGetTask();
            ft.remove(mCurrentFragment);
            mCurrentFragment = null;
        }

        // The tag is what isHomeShowing looks up.
        ft.add(R.id.container, mDeviceHomeFragment, HOME_FRAGMENT_TAG);
        ft.commit();
    }

    /**
     * Home fragment shown in local-only mode; created once by goLocalOnlyHome and removed by
     * goToScreen.
     */
    DeviceHomeFragment mDeviceHomeFragment;
    /**
     * Spinner position of the last real storage choice; the USB placeholder never updates it, so a
     * failed detection can restore it.
     */
    int rollbackPosition;
    /**
     * Display name of the last selected spinner entry, used by getLastSelectedPosition to reselect
     * it after the spinner is rebuilt.
     */
    String lastSelectedLocalStorage;
    /**
     * ホーム画面のメニューを表示します。
     *
     * @param actionItems アクションメニューの情報
     */
    void setHomeMenuVisibility(ActionItems actionItems) {
        // Reload, sort, view type, multi-select and folder creation only make sense on a browse
        // screen, so the home hides them.
        actionItems.menuReload.setVisible(false);
        actionItems.menuSort.setVisible(false);
        actionItems.menuChangeViewTypeGrid.setVisible(false);
        actionItems.menuChangeViewTypeList.setVisible(false);
        actionItems.menuMultiSelect.setVisible(false);
        actionItems.menuCreateFolder.setVisible(false);

        PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();

        // The icon form of hardware information is shown only to a connected PWS owner; the text
        // form stays hidden on the home.
        actionItems.menuHardwareInformationIfRoom.setVisible(pws != null && pws.isOwner);
        actionItems.menuHardwareInformationText.setVisible(false);
        actionItems.menuSetting.setVisible(true);
        actionItems.menuAboutApp.setVisible(true);
    }

    /**
     * スクリーン遷移を実行します。
     *
     * @param browseFragment 遷移先フラグメント
     */
    public void goToScreen(BrowseFragment browseFragment) {
        // Removes both the current browse fragment and the home fragment before adding the new
        // one, so only one screen sits in the container.
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fft = fragmentManager.beginTransaction();
        if (mCurrentFragment != null) {
            fft.remove(mCurrentFragment);
        }
        if (mDeviceHomeFragment != null) {
            fft.remove(mDeviceHomeFragment);
        }
        mCurrentFragment = browseFragment;
        fft.add(R.id.container, mCurrentFragment, BROWSE_FRAGMENT_TAG);
        fft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fft.commit();

        ActionBar actionBar = getActionBar();
        // Standard navigation together with the missing home fragment makes isHomeShowing return
        // false, which routes the back key into the browse screen.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * リストビューのリスト情報を取得します。
     */
    public void updateList() {
        if (mCurrentFragment != null) {
            mCurrentFragment.executeListGetTask();
        }
    }

    /**
     * ソート設定を表示します。
     */
    void showSortSetting() {
        if (mCurrentFragment != null) {
            // The sort dialog's flag is true for every fragment except the photo tile view.
            FileSortFragment f = FileSortFragment.newInstance(!(mCurrentFragment instanceof PhotoTileFragment));
            f.show(getFragmentManager(), "sort");
        }
    }

    /**
     * ファイルソートを実行します。
     */
    public void fileSort() {
        if (mCurrentFragment != null) {
            mCurrentFragment.fileSort();
        }
    }

    /**
     * 削除処理。
     */
    public void doDelete(List<Uri> uriList) {
        // A null list means the fragment deletes its own selected items; a non-empty list comes
        // from the picker and goes to DeleteTask; an empty list does nothing.
        if (uriList == null && mCurrentFragment != null) {
            // long click delete menu
            mCurrentFragment.doDelete();
        } else if (uriList != null && !uriList.isEmpty()) {
            // Pickerで選択されたファイル
            new DeleteTask(uriList).exec();
        }
    }

    /**
     * 画像リスト/画像グリッド表示を切り替えます。
     */
    public void changeViewType() {
        // Toggles between the two views: a tile fragment becomes a LogicalViewFragment and
        // anything else becomes a PhotoTileFragment. The storage, content type, root path, display
        // name and writable flag are copied so the new view shows the same folder.
        boolean isTile = mCurrentFragment instanceof PhotoTileFragment;
        mCurrentFragment.cancelListGetTask();
        BrowseFragment fragment = isTile ? LogicalViewFragment.newInstance() : PhotoTileFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putInt(STORAGE_TYPE, mCurrentFragment.mStorageType);
        bundle.putInt(CONTENT_TYPE, mCurrentFragment.mContentType);
        bundle.putBoolean("needThumbnail", true);
        bundle.putString("rootPath", mCurrentFragment.mRootPath);
        bundle.putString("rootDispName", mCurrentFragment.mRootDispName);
        bundle.putBoolean("isWritableStorage", mCurrentFragment.mWritable);
        fragment.setArguments(bundle);
        goToScreen(fragment);
    }

    /**
     * フォルダ作成ダイアログを表示します。
     */
    public void showCreateFolderDialog() {
        if (mCurrentFragment != null) {
            mCurrentFragment.showCreateFolderDialog();
        }
    }

    /**
     * フォルダ作成をします。
     *
     * @param fldName
     *            フォルダ名
     */
    public void doCreateFolder(String fldName) {
        if (mCurrentFragment != null) {
            mCurrentFragment.doCreateFolder(fldName);
        }
    }

    /**
     * ウォークマン詳細情報を表示します。
     */
    void showHwInformation() {
        HardwareInformationFragment f = new HardwareInformationFragment();
        f.show(getFragmentManager(), "hwInfo");
    }

    /**
     * ヘルプ画面を開きます。
     * @param type HELP or HELP_USB
     */
    void showHelp(HelpGetter.HelpType type) {
        HelpGetter helpGetter = new HelpGetter(type);
        helpGetter.open(this);
    }

    /**
     * アプリバージョンを表示します。
     */
    void showAboutApp() {
         Intent settingIntent = new Intent(this, SettingActivity.class);
         settingIntent.putExtra("setting_item", "about_app");
         startActivity(settingIntent);
    }

    /**
     * メニューから選択モードに変更します。
     */
    public void changeSelectModeFromMenu() {
        // Switches the list to multiple choice before the action mode starts, so the action mode
        // can read the selected count.
        mCurrentFragment.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        changeActionbarMode(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; other keys return false so default handling applies.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Order matters: on the home the app asks to quit; in selection mode only the
            // selection closes; otherwise the fragment may handle back itself, and goHome runs
            // only when backKeyEvent returns false.
            if (isHomeShowing()) {
                confirmActivityFinish();
            } else if (mActionBarMode == ACTIONBAR_SELECT) {
                // 選択モードの場合
                changeActionbarMode(false);
            } else if (mCurrentFragment != null && !mCurrentFragment.backKeyEvent()) {
                // BrowseFragmentからHomeFragemntに戻るための処理
                goHome();
            }
            break;
        default:
            result = false;
        }

        return result;
    }

    /**
     * アクションバーモードをと更新します。
     * @param isSelection 選択モードならtrue
     */
    public void changeActionbarMode(boolean isSelection) {
        LogMgr.debug("called.", isSelection);
        // The mode field changes before the action mode starts, so code run from
        // onCreateActionMode already sees select mode.
        mActionBarMode = isSelection ? ACTIONBAR_SELECT : ACTIONBAR_BROWSE;
        if (isSelection) {
            // 選択モードに入る
            mActionModeSelection = this.startActionMode(new SelectionModeHandler());
        } else {
            // 選択モードを抜ける
            if (mCurrentFragment != null) {
                mCurrentFragment.clearChoices();
                mCurrentFragment.initMenuItemVisibility(mActionItems);
            }
            // finish triggers onDestroyActionMode, which clears this field before calling back
            // here, so the second pass finds it null and does not finish again.
            if (mActionModeSelection != null) {
                mActionModeSelection.finish();
            }
        }
    }

    /**
     * 選択モードハンドラクラス
     *
     */
    final class SelectionModeHandler implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Caches the selection menu items in the shared mActionItems so the fragment can
            // adjust them.
            getMenuInflater().inflate(R.menu.menu_file_browse_selection, menu);
            mActionItems.menuCopy = menu.findItem(R.id.action_copy);
            mActionItems.menuDelete = menu.findItem(R.id.action_delete);
            mActionItems.menuExternalDelete_sel = menu.findItem(R.id.action_sel_external_delete);
            // 書き込み不可のストレージではPicker経由の削除を表示
            mActionItems.menuExternalDelete_sel.setVisible(!mCurrentFragment.mWritable);

            mActionItems.menuInformation = menu.findItem(R.id.action_information);
            mActionItems.menuShare = menu.findItem(R.id.action_share);
            // Share and information items follow what the fragment allows for the current
            // selection.
            mActionItems.menuShare.setVisible(mCurrentFragment.isEnableMenuShare());

            // The selected count is shown as a single-line custom title built by
            // StringUtils.getQuantityString from the two string resources.
            int choicedItemCount = mCurrentFragment.getChoicedItemCount();

            mActionItems.menuInformation.setVisible(mCurrentFragment.isEnableMenuInformation());

            TextView text = new TextView(FileBrowseActivity.this);
            text.setSingleLine();
            String selectionText = StringUtils.getQuantityString(FileBrowseActivity.this, R.string.bro_sel_number_one,
                    R.string.bro_sel_number_multi, choicedItemCount);
            text.setText(selectionText);
            mode.setCustomView(text);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every item returns true, and the cases only forward to the fragment or start a task.
            switch (item.getItemId()) {
            case R.id.action_delete:
                showDeleteConfirmation();
                break;
            case R.id.action_copy:
                showCopyConfirmation();
                break;
            case R.id.bro_sel_selectall:
                setAllItemCheck(true);
                break;
            case R.id.bro_sel_selectall_cancel:
                setAllItemCheck(false);
                break;
            case R.id.action_sel_external_delete:
                showPickerUI_delete_dialog();
                break;
            case R.id.action_share:
                doShareAction();
                break;
            case R.id.action_information:
                showFileInformation();
                break;
            default:
                break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so the changeActionbarMode call below does not finish this ending mode
            // again.
            mActionModeSelection = null;
            changeActionbarMode(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed; visibility is set only in
            // onCreateActionMode.
            return false;
        }
    }

    /**
     * プログレスダイアログを表示します。
     *
     * @param message メッセージ
     */
    public void showProgress(String message) {
        LogMgr.debug("called.");
        // Any earlier dialog is dismissed first, so mProgressDialog tracks at most one showing
        // dialog.
        dismissProgress();
        mProgressDialog = ViewUtils.showProgressDialog(this, message);

    }

    /**
     * プログレスダイアログを解除します。
     */
    public void dismissProgress() {
        LogMgr.debug("called.");
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * コピーサービスを起動します。
     *
     * @param intent Intent
     */
    public void startCopyService(Intent intent) {
        LogMgr.debug("called.", intent);
        // Selection mode ends before the task runs, since the copy works from the file list kept
        // by CopyDataAccess.
        changeActionbarMode(false);
        StartCopyServiceTask task = new StartCopyServiceTask(intent);
        task.exec();
    }

    /**
     * コピー処理を開始するタスクです。
     */
    class StartCopyServiceTask extends TaskUtils.NotCancelableTask<Void, Void> {
        Intent mCopyIntent;

        public StartCopyServiceTask(Intent intent) {
            super(FileBrowseActivity.this);
            mCopyIntent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setMessage(getString(R.string.size_calculate));
        }

        @Override
        protected Void runBackground(Void... params) throws InterruptedException, ExecutionException, Exception {
            // Both storage extras default to STORAGE_SD when absent.
            int sourceStorage = mCopyIntent.getIntExtra("sourceStorage", STORAGE_SD);
            int destinationStorage = mCopyIntent.getIntExtra("destinationStorage", STORAGE_SD);
            String destinationDirectory = mCopyIntent.getStringExtra("destinationDirectory");
            boolean isAuto = mCopyIntent.getBooleanExtra("isAuto", false);
            Uri autoCopyUri = mCopyIntent.getData();

            FileKit sourceFileKit = FileKit.getFileKit(FileBrowseActivity.this, sourceStorage);
            FileKit destinationFileKit = FileKit.getFileKit(FileBrowseActivity.this, destinationStorage);
            // An automatic copy first creates its destination folder and then copies into that
            // storage's root path instead of the given directory.
            if (isAuto) {
                // 親フォルダの作成
                destinationFileKit.createAutoDirectory();
                // パス更新
                destinationDirectory = destinationFileKit.getRootPath();
            }
            List<FileInfo> fileInfos = CopyDataAccess.getInstance().getFileInfos();
            // Total size and file count are computed over the file list kept in CopyDataAccess.
            FileKit.TotalFileInfo tInfo = sourceFileKit.getTotalFileInfo(fileInfos);

            // フリースペースチェック
            if (destinationStorage != STORAGE_GUEST &&  autoCopyUri == null) {
                long freeCapability = destinationFileKit.getStorageFreeCapability(destinationStorage, destinationDirectory);
                if (tInfo.fileSize > freeCapability) {
                    // 空き容量が足りない
                    throw new WebApiException(WebApiClient.Result.NOT_ENOUGH_STORAGE_SIZE);
                }
            }
            LogMgr.debug(tInfo.toString());
            // The copy service receives the total file count in the same intent it is started
            // with.
            mCopyIntent.putExtra("totalFileCount", tInfo.fileCount);
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            super.onTaskSuccessful(result);
            // The service starts only after the size check passed.
            startService(mCopyIntent);
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            LogMgr.warn("error failed start copy.", error);
            // The stored copy list is reset so a failed start does not leave stale entries.
            CopyDataAccess.getInstance().init();

            // The network error message is the default; only MEDIA_NOT_PRESENT and
            // NOT_ENOUGH_STORAGE_SIZE results map to their own messages.
            String message = getString(R.string.err_not_connect_network);
            if (error instanceof WebApiException) {
                WebApiException e = (WebApiException) error;
                if (e.getResult() == WebApiClient.Result.MEDIA_NOT_PRESENT) {
                    message = getString(R.string.err_device_not_connect);
                } else if (e.getResult() == WebApiClient.Result.NOT_ENOUGH_STORAGE_SIZE) {
                    message = getString(R.string.err_copy_abort_storagefull);
                }
            }

            ViewUtils.showErrorDialog(FileBrowseActivity.this, message, ViewUtils.NO_ACTION);
        }
    }

    /**
     * コピーサービスを停止します。
     */
    void stopCopyService() {
        // Stops CopyService by class; used on destroy and before a new copy replaces a running
        // one.
        Intent intent = new Intent(this, CopyService.class);
        stopService(intent);
    }

    /**
     * Activityの終了（アプリ終了）を操作するため確認ダイアログを表示します。<br>
     * Serviceも終了します。
     */
    void confirmActivityFinish() {

        // A running copy gets a yes/no warning because finishing the activity also stops the copy
        // service in destroyProc; otherwise the activity finishes at once.
        if (isRunningCopyService()) {
            ViewUtils.Action positiveAction = new ViewUtils.Action() { // OK
                @Override
                public void action() {
                    finish();
                        // DESTROYイベントでサービスも終了させる。
                }
            };

            String title = getString(R.string.wrn_quit_copying_title);
            String text = getString(R.string.wrn_quit_copying);
            ViewUtils.showConfirmationDialog(
                    FileBrowseActivity.this,
                    android.R.drawable.ic_dialog_alert,
                    R.string.yes,
                    R.string.no,
                    title,
                    text,
                    true,
                    positiveAction,
                    ViewUtils.NO_ACTION);

        } else {
            finish();
        }
    }

    /**
     * コピーサービスが起動しているか判断する。<br>
     *
     * @return true: 起動している<br>
     *         false: していない
     */
    @SuppressWarnings("deprecation")
    boolean isRunningCopyService() {
        boolean result = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and the copy service is found by
        // comparing class names.
        List<ActivityManager.RunningServiceInfo> infoList = manager.getRunningServices(Integer.MAX_VALUE);
        if (infoList != null) {
            for (ActivityManager.RunningServiceInfo info : infoList) {
                if (info.service.getClassName().equals(CopyService.class.getName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * コピーサービスが動作中か判定し、コピーダイアログの表示を切り替えします。
     */
    void showCopyConfirmation() {
        // If a copy is already running the user must first agree to stop it; otherwise the
        // fragment's copy dialog opens directly.
        if (isRunningCopyService()) {
            showCopyingDialog();
        } else {
            mCurrentFragment.showCopyConfirmation();
        }
    }

    /**
     * 他のコピー作業が行われている旨の確認ダイアログを表示します。
     */
    void showCopyingDialog() {

        ViewUtils.Action positiveAction = new ViewUtils.Action() { // OK
            @Override
            public void action() {
                // The old copy is stopped and its notification removed before the new copy dialog
                // opens, so the two copies do not overlap.
                stopCopyService();
                // ノーティフィケーションのクリア
                StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_COPY);
                mCurrentFragment.showCopyConfirmation();
            }
        };

        String title = getString(R.string.wrn_another_copy_work_in_progress_title);
        String text = getString(R.string.wrn_another_copy_work_in_progress);
        ViewUtils.showConfirmationDialog(
            FileBrowseActivity.this,
            android.R.drawable.ic_dialog_alert,
            R.string.yes,
            R.string.no,
            title,
            text,
            true,
            positiveAction,
            ViewUtils.NO_ACTION);
    }

    /**
     * PickerからのレスポンスをCopyDialogに通知します。
     * @param result Pickerからの結果
     */
    void notifyFileCreated(Intent result) {

        Uri uri = (result != null) ? result.getData() : null;
        // The copy dialog is found by its tag; if it is not showing, the picker result is dropped.
        Fragment fragment = getFragmentManager().findFragmentByTag("DIALOG_TAG_COPY");
        if ((fragment != null) && (fragment instanceof CopyConfirmationFragment)) {
            ((CopyConfirmationFragment) fragment).notifyFileCreated(uri);
        }
    }

    /**
     * 削除確認ダイアログを表示します。<br>
     */
    void showDeleteConfirmation() {
        mCurrentFragment.showDeleteConfirmation();
    }

    /**
     * ファイル情報ダイアログを表示します。<br>
     */
    void showFileInformation() {
        mCurrentFragment.showFileInformation();
    }

    /**
     * 全選択
     *
     * @param isSelectAll 選択状態を意味する。
     */
    void setAllItemCheck(boolean isSelectAll) {
        mCurrentFragment.setAllItemCheck(isSelectAll);
    }

    /**
     * 共有ボタン押下
     */
    void doShareAction() {
        // Prepares the shared files in the background before the chooser opens.
        ShareTask task = new ShareTask(this);
        task.exec();
    }


    /**
     * 共有タスク.
     *
     */
    class ShareTask extends TaskUtils.CancelableTask<Void, Void> {
        public ShareTask(Activity a) {
            super(a);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setMessage(getString(R.string.loading_process));
        }

        @Override
        protected Void runBackground(Void... params) throws IOException, ExecutionException, InterruptedException {
            LogMgr.debug("called.");
            // The list is cleared before filling so files from an earlier share are not sent
            // again.
            mTemporaryFileList.clear();

            List<FileInfo> choicedFileList = mCurrentFragment.getChoicedFileList();
            for (FileInfo f : choicedFileList) {
                // Each chosen entry is turned into a File by the fragment's FileKit with the
                // "share" purpose; the resulting list is what createShareIntent sends.
                File file = mCurrentFragment.mFileKit.getFile(f, "share");
                mTemporaryFileList.add(file);
            }
            return null;
        }

        /**
         * Maps the checked exceptions of runBackground to a failed result: an ExecutionException
         * carries its cause, an IOException itself. An interrupt is a cancel, as in BaseTask.
         */
        @Override
        protected TaskUtils.TaskResult<Void> doInBackground(Void... params) {
            TaskUtils.TaskResult<Void> result;
            try {
                Void res = runBackground(params);
                result = createSuccessfulResult(res);
            } catch (ExecutionException e) {
                result = createFailedResult(e.getCause());
            } catch (IOException e) {
                result = createFailedResult(e);
            } catch (InterruptedException e) {
                result = createCancelledResult();
            }
            return result;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            LogMgr.debug("called.");
            // The chooser opens only after every chosen file has been obtained.
            sendShareIntent();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            super.onTaskFailed(e);
            // On failure or cancel the temporary files are released, so a partial download is not
            // kept.
            clearTemporaryFileList();

            // An IOException shows the network error; any other failure goes to
            // ErrorHandler.fatalError.
            if (e instanceof IOException) {
                LogMgr.warn("error failed fileDownload", e);
                ViewUtils.showErrorDialog(FileBrowseActivity.this,
                        FileBrowseActivity.this.getString(R.string.err_not_connect_network),
                        ViewUtils.NO_ACTION);
            } else {
                ErrorHandler.fatalError(FileBrowseActivity.this, e);
            }
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            clearTemporaryFileList();
        }

    }

    /**
     * 一時ファイルリストをクリアします。<br>
     */
    public void clearTemporaryFileList() {
        // Delete temporary files of HTTP transfer
        if (mCurrentFragment.mStorageType != STORAGE_LOCAL) {
            // Only files from non-local storage are released through TemporaryFileManager; local
            // files are the original files and are left alone.
            for (File f : mTemporaryFileList) {
                TemporaryFileManager.getInstance().releaseFile(f);
            }
        }
        mTemporaryFileList.clear();
    }

    /**
     * 共有画面を表示します。
     */
    void sendShareIntent() {
        // With an empty list no chooser is started.
        if (!mTemporaryFileList.isEmpty()) {
            Intent shareIntent = createShareIntent();
            startActivityForResult(shareIntent, REQUEST_CODE_SHARE);
        }
    }

    /**
     * 共有用Intentを構築します。
     *
     * @return 共有用のチューザーIntent
     */
    Intent createShareIntent() {
        Intent intent = new Intent();
        String intentAction = Intent.ACTION_SEND_MULTIPLE;

        // One file is sent with ACTION_SEND and a single stream Uri; two or more use
        // ACTION_SEND_MULTIPLE with a Uri list. The Uris are file Uris built from the temporary
        // files.
        if (mTemporaryFileList.size() == 1) {
            intentAction = Intent.ACTION_SEND;
            Uri uri = Uri.fromFile(mTemporaryFileList.get(0));
            LogMgr.debug("uri", uri);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            ArrayList<Uri> temps = new ArrayList<Uri>();
            for (File f : mTemporaryFileList) {
                Uri uri = Uri.fromFile(f);
                LogMgr.debug("uri", uri);
                temps.add(uri);
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, temps);
        }

        intent.setAction(intentAction);
        // A common MIME type for all files, from getType.
        intent.setType(getType());
        String title = getString(R.string.menu_item_share);
        return Intent.createChooser(intent, title);
    }

    /**
     * 共有ファイルのMIMEタイプを読み取ります。
     *
     * @return MIMEタイプ
     */
    String getType() {

        // Starts as octet-stream and keeps a type only while every file maps to the same one. For
        // example, two files both mapping to type T give T; two files mapping to different types,
        // or any file missing from the extension table, give octet-stream; an empty list keeps
        // octet-stream.
        String type = getString(R.string.mime_octet_stream);
        boolean firstFlag = true;
        for (File f : mTemporaryFileList) {
            CoreDbHelper.FileExtensionTable.ExtensionDbInfo extInfo = ExtensionDbClient.getInstance().getExtDbInfo(f.getName());
            if (extInfo == null) {
                type = getString(R.string.mime_octet_stream);
                break;
            }

            if (firstFlag || type.equals(extInfo.mimeType)) {
                type = extInfo.mimeType;
                firstFlag = false;
            } else {
                // Files of different types go as octet-stream too.
                type = getString(R.string.mime_octet_stream);
                break;
            }
        }
        return type;
    }

    /**
     * Activity終了時に使用します
     */
    public void forceFinish() {
        // The releases run now, with the flag still false, and setting the flag afterwards makes a
        // later destroyProc skip them.
        destroyProc();
        forceFinish = true;
    }

    /**
     * Local Onlyのアイテムを取得します。端末内ストレージと外部ストレージから取得します。
     *
     */
    public class CheckExternalStorageTask extends TaskUtils.NotCancelableProgressTask<Void, List<ExternalStorageSpinnerItem>> {

        /**
         * Writable storage roots collected by the latest createSpinnerItems call.
         */
        public List<File> files;
        /**
         * Stays true once set, so later createSpinnerItems calls skip the search.
         */
        public boolean isFoundUsbdiskPath = false;

        public CheckExternalStorageTask(Activity act) {
            super(act);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ExternalStorageSpinnerItem> runBackground(Void... params)
                throws InterruptedException, ExecutionException, Exception {

            // 一度だけ
            createSpinnerItems(false);

            // 経過を見てみる

            if (isStartByPluggingUSB) {
                // Only when the activity was launched by a USB plug and the mount is not yet
                // visible, the list is rebuilt up to 10 times at 500 ms intervals, about 5 seconds
                // at most, stopping as soon as the usbdisk path appears.
                if (!isFoundUsbdiskPath) {
                    for (int i = 0; i < USBDISK_DETECT_CHECK_RETRY_COUNT; i++) {

                        Thread.sleep(USBDISK_DETECT_CHECK_MILLI_SECOND);
                        createSpinnerItems(false);

                        if (isFoundUsbdiskPath) {
                            break;
                        }
                    }
                }
            }
            // Cleared so later rebuilds, such as after goHome, do not wait for the mount again.
            isStartByPluggingUSB = false;
            // Only this final call adds the external storage entries to the result.
            return createSpinnerItems(true);

        }

        @Override
        protected void onTaskSuccessful(List<ExternalStorageSpinnerItem> result) {
            super.onTaskSuccessful(result);
            // The spinner lives in the custom action bar view set by goLocalOnlyHome; if that view
            // is not present only a warning is logged.
            Spinner dropdown = (Spinner) findViewById(R.id.storage_spinner);
            if (dropdown != null) {

                ExternalStorageSpinnerAdapter adapter = new ExternalStorageSpinnerAdapter(FileBrowseActivity.this, R.layout.line_spinner, result);

                dropdown.setAdapter(adapter);
                // Restores the last chosen storage by display name before the listener is
                // attached.
                dropdown.setSelection(getLastSelectedPosition(result));

                dropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View parentView, int position, long id) {
                        LogMgr.debug("called.", position);
                        Spinner spinner = (Spinner) parent;
                        ExternalStorageSpinnerItem item = (ExternalStorageSpinnerItem) spinner.getSelectedItem();

                        // Stored before the detection branch, so a rebuilt spinner can find this
                        // entry by name.
                        lastSelectedLocalStorage = item.dispName;
                        // 選択された外部ストレージが書き込み可ならメニューから簡単削除は実行できない
                        mActionItems.menuExternalDelete.setVisible(!item.writable);
                        //保存しない

                        if (item.rootPath.equals(USBDISK_DETECT_STATE)) {
                            // Choosing the placeholder launches detection with a 3-second wait;
                            // its result returns under REQUEST_CODE_USB_DETECT. rollbackPosition
                            // keeps the previous choice for the failure dialog.
                            FileBrowseActivity.this.detectUsbDevice(USBDISK_DETECT_SECOND);
                        } else {
                            //保存
                            rollbackPosition = position;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        LogMgr.debug("called.");
                    }
                });

            } else {
                LogMgr.warn("not found spinner.");
            }

        }

        @Override
        protected void onTaskFailed(Throwable error) {
            LogMgr.warn("error failed createSpinner.", error);
        }

        public List<ExternalStorageSpinnerItem> createSpinnerItems(boolean isLast) throws IOException {

            List<ExternalStorageSpinnerItem> items = new ArrayList<ExternalStorageSpinnerItem>();
            files = new ArrayList<File>();
            // Internal storage is always the first entry and is always marked writable.
            items.add(new ExternalStorageSpinnerItem(
                    FileBrowseActivity.this.getString(R.string.internal_storage),
                    true,
                    StorageAccess.getExternalStoragePath()));

            boolean detect = false;
            // The placeholder entry appears only when detection is supported and no matching USB
            // device is plugged; detect then hides the real usbdisk root below so it is not listed
            // twice.
            if (FileBrowseActivity.this.isSupportUsbDetection) {

                if (!PrefAccess.getInstance().isUSBServiceAllowed()) {
                    FileBrowseActivity.this.checkUSBPlugged();
                }
                if (!PrefAccess.getInstance().isSonyUSBPlugged()) {
                    items.add(new ExternalStorageSpinnerItem(USBDISK_DETECT_ITEM, false, USBDISK_DETECT_STATE));
                    detect = true;
                }
            }

            // Writable roots are gathered from the internal parent path and from each path in
            // STORAGE_PARENTS into the files field.
            StorageAccess.addWritableStorageFiles(
                    StorageAccess.getInternalParentPath(), this.files);
            for (String path : StorageAccess.STORAGE_PARENTS) {
                StorageAccess.addWritableStorageFiles(path, this.files);
            }

            if (!isFoundUsbdiskPath) {
                for (File file : this.files) {
                    // Canonical paths are compared, so a link to the usbdisk mount also counts.
                    if (file.getCanonicalPath().equals(USBDISK_MOUNT_PATH)) {
                        isFoundUsbdiskPath = true;
                        break;
                    }
                }
            }

            // Earlier calls only refresh files and the usbdisk flag; the final call adds one entry
            // per collected root, named by its file name and marked with its own writability. For
            // example, with detection active and no device plugged, the result is internal
            // storage, the placeholder, then every other root.
            if (isLast) {

                for (File f : this.files) {

                    if (detect && f.getCanonicalPath().equals(USBDISK_MOUNT_PATH)) {
                        continue;

                    }

                    boolean write = StorageAccess.isWritableStorage(f.getPath());
                    items.add(new ExternalStorageSpinnerItem(
                            f.getName(),
                            write,
                            f.getCanonicalPath()));
                }
            }
            return items;
        }

        public int getLastSelectedPosition(List<ExternalStorageSpinnerItem> result) {

            // Returns the index of the first entry whose display name matches
            // lastSelectedLocalStorage, or 0 when nothing matches. A match on the USB placeholder
            // also gives 0, so a rebuilt spinner never starts on the detection entry.
            int position = 0;
            for (int i = 0; i < result.size(); i++) {

                ExternalStorageSpinnerItem item = result.get(i);

                if (item.dispName.equals(lastSelectedLocalStorage)) {

                    position = i;
                    if (item.rootPath.equals(USBDISK_DETECT_STATE)) {
                        position = 0;
                    }
                    break;
                }
            }
            return position;
        }
    }

    /**
     * ファイル削除のタスク。<br>
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    class DeleteTask extends TaskUtils.NotCancelableTask<Void, Void> {
        List<Uri> mUriList;

        public DeleteTask(List<Uri> uriList) {
            super(FileBrowseActivity.this);
            mUriList = uriList;
        }

        @Override
        protected Void runBackground(Void... params) throws ExecutionException, IOException {
            // ファイルの削除
            for (Uri del : mUriList) {
                // Uris are deleted in order; the first failure throws and stops the loop, so
                // entries deleted before it stay deleted.
                if (!DocumentsContract.deleteDocument(getContentResolver(), del)) {
                    throw new IOException("failed delete file : " + del);
                }
                // Each successful deletion is reported to StorageAccess before the next one.
                StorageAccess.notifyDeleted(FileBrowseActivity.this, del);
            }
            return null;
        }

        @Override
        protected AlertDialog showAlertDialog(ViewUtils.Action postExecuteAction) {
            // Shows a progress dialog with the delete message while the task runs.
            return ViewUtils.showProgressDialog(FileBrowseActivity.this,
                    getString(R.string.delete_process));
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            LogMgr.warn("error failed deleteFile.", e);
            ViewUtils.showErrorDialog(FileBrowseActivity.this,
                    getString(R.string.err_delete_item_failed),
                    ViewUtils.NO_ACTION);
        }
    }

    private boolean modelCheck() {
        // True when Build.MODEL exactly equals one of the seven listed strings; for those models
        // onCreate turns USB detection off.
        return (Build.MODEL.contentEquals("SO-03G")
                || Build.MODEL.contentEquals("SOV31")
                || Build.MODEL.contentEquals("402SO")
                || Build.MODEL.contentEquals("E6553")
                || Build.MODEL.contentEquals("E6533")
                || Build.MODEL.contentEquals("SGP771")
                || Build.MODEL.contentEquals("SGP712")
        );
    }

    /**
     * Launches the detection activity by explicit component. A wait of 0 starts it without a
     * result, as onCreate does to probe whether it exists; any other wait expects a result under
     * REQUEST_CODE_USB_DETECT. Returns true when the launch did not throw.
     */
    private boolean detectUsbDevice(int wait) {

        boolean ret = false;
        Intent intent = new Intent();

        intent.setClassName("com.sonyericsson.usbux", "com.sonyericsson.usbux.dialogs.UsbHostDetectActivity");
        // The extras ask for no waiting dialog and pass the wait time in seconds.
        intent.putExtra("com.sonyericsson.usbux.extra.SHOW_WAITING_DIALOG", false);
        intent.putExtra("com.sonyericsson.usbux.extra.WAIT_TIME", wait);
        try {
            if (wait == 0) {
                startActivity(intent);
            } else {
                startActivityForResult(intent, REQUEST_CODE_USB_DETECT);
            }
            ret = true;
        } catch (ActivityNotFoundException e) {
            LogMgr.debug("UsbHostDetectActivity not found.");
        }
        return ret;
    }

    public void execCheckUsbDetectionTask() {
        // Called from onActivityResult after the detection activity returns.
        new CheckUsbDetectionTask(FileBrowseActivity.this).exec();
    }

    public class CheckUsbDetectionTask extends TaskUtils.NotCancelableProgressTask<Void, Void> {

        /**
         * Set to true once the polling sees a matching device.
         */
        boolean result = false;

        public CheckUsbDetectionTask(Activity act) {
            super(act);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the USB receiver service is allowed its alarm is paused during polling and
            // restarted in onTaskSuccessful.
            if (PrefAccess.getInstance().isUSBServiceAllowed()) {
                AlarmManagerUtils.stopAlarm(FileBrowseActivity.this);
            }
        }

        @Override
        protected Void runBackground(Void... params) throws InterruptedException, ExecutionException, Exception {

            // Checks up to 10 times at 500 ms intervals, about 5 seconds, stopping at the first
            // check that sees the device.
            for (int i = 0; i < USBDISK_DETECT_CHECK_RETRY_COUNT; i++) {

                Thread.sleep(USBDISK_DETECT_CHECK_MILLI_SECOND);


                FileBrowseActivity.this.checkUSBPlugged();

                if (PrefAccess.getInstance().isSonyUSBPlugged()) {
                    this.result = true;
                    break;
                }
            }


            return null;
        }


        @Override
        protected void onTaskSuccessful(Void result) {
            super.onTaskSuccessful(result);

            if (PrefAccess.getInstance().isUSBServiceAllowed()) {
                AlarmManagerUtils.startAlarm(FileBrowseActivity.this);
            }


            // On success the flag makes the next CheckExternalStorageTask poll for the usbdisk
            // mount, and that task rebuilds the spinner.
            if (this.result) {
                FileBrowseActivity.this.isStartByPluggingUSB = true;
                FileBrowseActivity.this.execCheckExternalStorageTask();

                // let it refresh
                return;
            }
            // When no device was found, closing the error dialog returns the spinner to the last
            // real storage choice instead of the placeholder.
            ViewUtils.Action retryAction = new ViewUtils.Action() { // OK
                @Override
                public void action() {
                    Spinner dropdown = (Spinner) findViewById(R.id.storage_spinner);
                    dropdown.setSelection(rollbackPosition);
                }
            };

            ViewUtils.showErrorDialog(FileBrowseActivity.this, getString(R.string.err_local_device_not_connect), retryAction);

        }

        @Override
        protected void onTaskFailed(Throwable error) {
            // Failure is only logged; no dialog is shown.
            LogMgr.warn("error failed checkUsbDetection.", error);
        }
    }

}
