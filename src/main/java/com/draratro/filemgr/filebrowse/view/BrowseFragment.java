/*
 * Implements the shared behaviour of a file-list browse screen: it reads the storage and content
 * arguments, loads the list on a task, switches the screen between progress, list and empty
 * states, and opens clicked files. A clicked file opens in this app's own photo, movie or music
 * player, or through a temporary local copy made with mFileKit, or through an ACTION_VIEW intent
 * to another app. mFileInfos is the shared state: list positions, checked positions and menu
 * visibility all refer to it, and ListGetTask replaces its contents. Selection mode follows the
 * host FileBrowseActivity's action bar mode, and the checked positions feed the copy, delete,
 * information and share actions. Subclasses supply getFileList and the adapter and views, and
 * these must be set before executeListGetTask runs.
 */
package com.draratro.filemgr.filebrowse.view;

import static com.draratro.filemgr.util.ViewUtils.NO_ACTION;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CoreDbHelper.FileExtensionTable;
import com.draratro.filemgr.database.CoreDbHelper.FileExtensionTable.ExtensionDbInfo;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.database.MimeTypeInfo;
import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileBrowseActivity.ActionItems;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.filebrowse.ImageGetter;
import com.draratro.filemgr.filebrowse.StorageAccess;
import com.draratro.filemgr.player.PlayerShareDataAccess;
import com.draratro.filemgr.player.movie.MoviePlayerActivity;
import com.draratro.filemgr.player.music.MusicPlayerActivity;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.TaskUtils.TaskResult;
import com.draratro.filemgr.util.TestModeManager;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.util.ViewUtils.Action;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.PwsManager.Pws;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;

/**
 * ブラウズ（ファイルリスト）画面の処理を行うFragmentの抽象クラスです。
 */
public abstract class BrowseFragment extends Fragment {

    /**
     * Read from the "storage_type" argument, or -1 when absent. It selects mFileKit and the
     * subtitle, and any value other than STORAGE_LOCAL lets files be opened through a temporary
     * local copy.
     */
    public int mStorageType;
    /**
     * Read from the "content_type" argument. It picks the title, the empty-list message, and
     * whether the list/grid toggle can appear at all.
     */
    public int mContentType;
    public String mRootDispName;
    public String mRootPath;
    /**
     * Storage access picked by mStorageType in readArguments. Deletion and temporary copies go
     * through it, and it is cancelled together with the list and delete tasks.
     */
    public FileKit mFileKit;
    /**
     * Gates the delete confirmation. When false, a delete request only shows an information
     * dialog. It is also passed to the FileInfo built for a temporary copy.
     */
    public boolean mWritable;

    /**
     * Its exceptions end up in ListGetTask.onTaskFailed. That method shows no error dialog for an
     * InterruptedException, while IOException and WebApiException pick different messages in
     * createErrorMessageOnFailedGetList.
     */
    abstract List<FileInfo> getFileList()
            throws ExecutionException, InterruptedException;

    public abstract void fileSort();

    BaseAdapter mAdapter;
    /**
     * Positions in mListView, including checked positions, index this list directly, so it must
     * stay in the order the adapter shows. ListGetTask clears and refills it rather than
     * reassigning it, so every holder of this reference sees the new contents.
     */
    List<FileInfo> mFileInfos = new ArrayList<FileInfo>();

    /**
     * At most one list load runs at a time, because executeListGetTask cancels any running one
     * before it creates a new one.
     */
    ListGetTask mListTask;
    DeleteTask mDeleteTask;
    ProgressBar mProgress;
    TextView mEmptyText;
    AbsListView mListView;
    ImageGetter imageGetter;

    /**
     * Taken from the "needThumbnail" argument. It is ANDed with the thumbnail preference, so false
     * keeps thumbnails off whatever the preference says.
     */
    boolean needThumbnail = true;

    // ストレージ種別に対応したサブタイトル文字列のリソースID
    public static SparseIntArray sSubTitleTable = new SparseIntArray();
    static {
        // STORAGE_LOCAL has no entry, because setSubtitle uses mRootDispName for it.
        // SparseIntArray.get returns 0 for any other key that is not listed here.
        sSubTitleTable.put(FileBrowseActivity.STORAGE_SD,
                R.string.memory_card);
        sSubTitleTable.put(FileBrowseActivity.STORAGE_USB,
                R.string.usb_device);
        sSubTitleTable.put(FileBrowseActivity.STORAGE_GUEST,
                R.string.access_folder_title);
    }

    /**
     * False only for PhotoTileFragment. It is passed to FileSort.sort and is the inverse of the
     * check in setChangeViewTypeMenuVisibility.
     */
    boolean mIsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onCreate(savedInstanceState);
        // With the instance retained, fields such as mFileInfos and the running tasks survive
        // activity re-creation, and onCreate is not called again for the new activity.
        setRetainInstance(true);
        readArguments();
        mIsList = (this instanceof PhotoTileFragment) ? false : true;
        imageGetter = new ImageGetter(getActivity());
        // This first setting comes from the argument alone. onResume then combines it with the
        // current preference each time the fragment resumes.
        imageGetter.setEnabled(needThumbnail);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onActivityCreated(savedInstanceState);
        FileBrowseActivity activity = (FileBrowseActivity) getActivity();
        // The host must be a FileBrowseActivity, otherwise this cast throws. The menu items must
        // already exist on it at this point.
        initMenuItemVisibility(activity.mActionItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preference is read again on every resume, so a change made while the fragment was
        // paused takes effect on return.
        boolean enabled = PrefAccess.getInstance().isThumbnailEnabled();
        setImageGetterEnabled(enabled);
    }

    @Override
    public void onDestroyView() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onDestroyView();
        imageGetter.stop();
    }

    /**
     * Fragment生成時に指定された引数を読み込みます。
     */
    public void readArguments() {
        LogMgr.debug("called.");
        Bundle args = getArguments();
        // getArguments must return a bundle. Each key has a default except rootPath and
        // rootDispName, which become null when absent.
        mStorageType = args.getInt(
                "storage_type", -1);
        LogMgr.debug("StorageType", mStorageType);
        mContentType = args.getInt(
                "content_type", -1);
        LogMgr.debug("ContentType", mContentType);
        needThumbnail = args.getBoolean(
                "needThumbnail", true);
        LogMgr.debug("needThumbnail", needThumbnail);
        // The FileKit is chosen only after mStorageType is read, because the storage type is its
        // selector.
        mFileKit = FileKit.getFileKit(getActivity(), mStorageType);
        mWritable = args.getBoolean("isWritableStorage", false);
        mRootPath = args.getString("rootPath");
        mRootDispName = args.getString("rootDispName");
    }

    /**
     * タイトルにコンテンツタイプを表す文字列を設定します。
     */
    void setTitle() {
        // Content types other than the four listed leave the action bar title unchanged.
        if (mContentType == FileBrowseActivity.CONTENT_IMAGE) {
            getActivity().getActionBar().setTitle(getString(R.string.browse_photo));
        } else if (mContentType == FileBrowseActivity.CONTENT_VIDEO) {
            getActivity().getActionBar().setTitle(getString(R.string.browse_video));
        } else if (mContentType == FileBrowseActivity.CONTENT_AUDIO) {
            getActivity().getActionBar().setTitle(getString(R.string.browse_music));
        } else if (mContentType == FileBrowseActivity.CONTENT_DOCUMENT) {
            getActivity().getActionBar().setTitle(getString(R.string.browse_doc));
        }
    }

    /**
     * サブタイトルにストレージタイプを表す文字列を設定します。
     */
    void setSubtitle() {
        if (mStorageType != FileBrowseActivity.STORAGE_LOCAL) {
            getActivity().getActionBar().setSubtitle(sSubTitleTable.get(mStorageType));
        } else {
            getActivity().getActionBar().setSubtitle(mRootDispName);
        }
    }

    /**
     * サムネイル表示の有効／無効を設定します。
     * @param enabled 有効にする場合はtrue、無効にする場合はfalse
     */
    public void setImageGetterEnabled(boolean enabled) {
        LogMgr.debug("called.", enabled, needThumbnail);
        // For example, needThumbnail=false with enabled=true keeps the getter disabled.
        imageGetter.setEnabled(needThumbnail && enabled);
    }

    /**
     * アクションアイテムの表示・非表示を初期化します。
     */
    public void initMenuItemVisibility(FileBrowseActivity.ActionItems actionItems) {
        // setContentView下の画面構成の表示・非表示、及びActionbarの表示・非表示設定です。
        ActionBar actionBar = getActivity().getActionBar();
        // A FileBrowseFragment keeps its own title and custom-view settings. Every other subclass
        // switches to the plain title display.
        if (!(this instanceof FileBrowseFragment)) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
        }

        // タイトル、サブタイトルの設定です。
        this.setTitle();
        this.setSubtitle();

        // 上部のアクションアイテムの表示・非表示を設定します。
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        actionItems.menuReload.setVisible(true);
        // Sort is hidden here but then set again by setMenuItemVisibility at the end of this
        // method, according to whether the list has entries.
        actionItems.menuSort.setVisible(false);

        // ハードウェア情報テキストのメニュー表示はホストである場合のみ表示します。
        Pws pws = PwsManager.getInstance().getConnectedPws();
        actionItems.menuHardwareInformationIfRoom.setVisible(false);
        // The text item shows only while a Pws is connected and isOwner is true. The IfRoom
        // variant is always hidden.
        actionItems.menuHardwareInformationText.setVisible((pws != null) && pws.isOwner);

        // (オプションメニュー)
        actionItems.menuSetting.setVisible(false);
        actionItems.menuAboutApp.setVisible(false);

        // An empty mFileInfos, such as before the first load finishes, hides sort, multi-select
        // and the view toggles.
        boolean isExist = mFileInfos.isEmpty() ? false : true;
        this.setMenuItemVisibility(actionItems, isExist);
    }

    /**
     * 特定のアクションアイテムの表示・非表示を変更します。
     * @param isExistItem アクションアイテムの表示・非表示属性を操作対象のアイテムに対して適用するフラグ。
     *                    trueを指定すると表示にします。
     *                    falseを指定すると非表示にします。
     */
    public void setMenuItemVisibility(ActionItems actionItems, boolean isExistItem) {
        // CHECKSTYLE IGNORE LineLength FOR NEXT 4 LINES
        LogMgr.debug("called.", isExistItem);

        /* 下記3項目はファイルリストが空でない場合のみ有効です。
         * ・並び替え
         * ・複数選択
         * ・表示形式の指標で構成されるリストの表示切り替え（写真カテゴリ）
         */
        actionItems.menuSort.setVisible(isExistItem);
        actionItems.menuMultiSelect.setVisible(isExistItem);
        // The view-type toggles follow the same existence flag but add their own content-type
        // condition.
        this.setChangeViewTypeMenuVisibility(actionItems, isExistItem);
    }

    /**
     * 表示形式変更メニューの表示設定を変更します。
     * @param isExistItem アクションアイテムの表示・非表示属性を操作対象のアイテムに対して適用するフラグ。
     */
    void setChangeViewTypeMenuVisibility(ActionItems actionItems,
            boolean isExistItem) {
        boolean showList = false;
        boolean showGrid = false;
        // For example, for image content with items, PhotoTileFragment offers "list" and any other
        // subclass offers "grid". Non-image content or an empty list hides both.
        if ((mContentType == FileBrowseActivity.CONTENT_IMAGE) && isExistItem) {
            showList = this instanceof PhotoTileFragment;
            showGrid = !showList;
        }
        actionItems.menuChangeViewTypeList.setVisible(showList);
        actionItems.menuChangeViewTypeGrid.setVisible(showGrid);
    }

    /**
     * ファイルリスト取得処理を実行します。
     */
    public void executeListGetTask() {
        LogMgr.debug("called.");

        // タスク実行の重複を防止します。
        cancelListGetTask();

        // 新たなタスクを生成して処理を実行します。
        mListTask = new ListGetTask();
        // The new task's onPreExecute hides the list menus and shows the progress bar before
        // loading begins.
        mListTask.exec();
    }

    /**
     * リスト表示画面のリストをクリックした時の処理を実行します。
     * 選択モード中の場合とそうでない場合とで処理が異なります。
     * @param position クリックされたアイテムの位置。
     */
    void itemClickEvent(int position) {
        // A negative position means the click did not hit a list entry, so nothing is opened or
        // counted.
        if (position < 0) {
            LogMgr.warn("invalid position.");
        } else {
            // The position indexes mFileInfos directly, so it must be within the current list
            // size.
            FileInfo fileInfo = mFileInfos.get(position);
            LogMgr.debug("clicked.", fileInfo);

            // 選択モード中か否かで処理分岐します。
            if (isSelectionMode()) {
                // アクションバーの表示を選択した個数の表示に更新します。
                FileBrowseActivity activity = ((FileBrowseActivity) getActivity());
                TextView itemCountText = (TextView) activity.mActionModeSelection.getCustomView();
                int itemCount = getChoicedItemCount();
                String text = StringUtils.getQuantityString(activity,
                        R.string.bro_sel_number_one, R.string.bro_sel_number_multi, itemCount);
                itemCountText.setText(text);
                activity.mActionModeSelection.setCustomView(itemCountText);

                // Information is offered only for exactly one selected item. Share follows the
                // count limit and folder rule in isEnableMenuShare.
                activity.mActionItems.menuInformation.setVisible(isEnableMenuInformation());
                activity.mActionItems.menuShare.setVisible(isEnableMenuShare());
            } else {
                // ファイル実行を行います。
                fileSelected(fileInfo);
            }
        }
    }

    /**
     * リスト表示画面のリストを長押しした時の処理を実行します。
     * 選択モード中の場合とそうでない場合とで処理が異なります。
     * @param position クリックされたアイテムの位置。
     */
    boolean itemLongClickEvent(int position) {
        // A long press only starts selection mode. It returns false while already selecting or for
        // a negative position, reporting the press as not handled.
        if (!isSelectionMode() && (position >= 0)) {
            // アクションバーの表示を切り替えます。
            FileBrowseActivity activity = ((FileBrowseActivity) getActivity());
            // The choice mode must be set before setItemChecked, because AbsListView ignores
            // setItemChecked while the mode is CHOICE_MODE_NONE.
            setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setItemChecked(position, true);
            activity.changeActionbarMode(true);

            return true;
        } else {
            return false;
        }
    }

    /**
     * ファイルアイテムが選択された際の処理を実行します。
     * @param fileInfo 選択されたファイルのファイル情報。
     */
    protected void fileSelected(FileInfo fileInfo) {
        // The extension database entry is looked up from the file name. Without an entry, the file
        // cannot be opened and an error dialog is shown.
        ExtensionDbInfo extDbInfo = ExtensionDbClient.getInstance().getExtDbInfo(fileInfo.fileName);
        if (extDbInfo == null) {
            LogMgr.debug("Extension not found.");
            ViewUtils.showErrorDialog(getActivity(),
                    getString(R.string.err_cant_open_file), NO_ACTION);
        } else {
            LogMgr.debug("data : " + fileInfo.fileUri.toString());
            LogMgr.debug("type : " + extDbInfo.mimeType);
            // 自アプリで実行可能な場合は自アプリでファイルを開く
            if ((extDbInfo.execPkg != null) && extDbInfo.execPkg.equals("com.draratro.filemgr")) {
                openFileOnThisApp(fileInfo, extDbInfo);
            // アプリ内で実行可能でない場合、ファイルの一時ダウンロード／選択されたアプリでのファイルを開く処理
            } else if ((mStorageType != FileBrowseActivity.STORAGE_LOCAL)
                    && (extDbInfo.isCache == FileExtensionTable.CACHE_YES)) {
                new TemporaryFileTask(getActivity(), extDbInfo).exec(fileInfo);
            } else {
                this.openFileOnSelectedApp(fileInfo, extDbInfo);
            }
        }
    }

    /**
     * ファイルを外部アプリで開きます。
     * @param fileInfo ファイル情報
     * @param extDbInfo 拡張子情報
     */
    void openFileOnSelectedApp(FileInfo fileInfo, ExtensionDbInfo extDbInfo) {
        // インテントでファイルハンドリング
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        // When a package is named, the intent is bound to it, and a missing package, or a null
        // PackageManager, ends with an error dialog before any launch.
        if (extDbInfo.execPkg != null) {
            // ファイルを開こうとするアプリがインストールされているか事前チェック
            intent.setPackage(extDbInfo.execPkg);
            try {
                PackageManager pm = getActivity().getPackageManager();
                if (pm == null) {
                    throw new NameNotFoundException();
                }
                pm.getApplicationInfo(extDbInfo.execPkg,
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                LogMgr.debug("Application not found.", e);
                ViewUtils.showErrorDialog(getActivity(),
                        getString(R.string.err_execute_ext_app), NO_ACTION);
                return;
            }
        }
        // The file's URI is paired with the extension's MIME type, so the intent goes to an app
        // that handles that type.
        intent.setDataAndType(fileInfo.fileUri, extDbInfo.mimeType);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 見つからなかった場合は１回限りキャッシュに落としてリトライ
            if ((mStorageType != FileBrowseActivity.STORAGE_LOCAL) && extDbInfo.isCache == FileExtensionTable.CACHE_NO) {
                extDbInfo.isCache = FileExtensionTable.CACHE_YES;
                new TemporaryFileTask(getActivity(), extDbInfo).exec(fileInfo);
            } else {
                LogMgr.debug("Activity not found.", e);
                ViewUtils.showErrorDialog(getActivity(),
                        getString(R.string.err_not_exist_ext_app), NO_ACTION);
            }
        }
    }

    /**
     * ファイルを自アプリで開きます。
     * @param fileInfo ファイル情報
     * @param extDbInfo 拡張子情報
     */
    private void openFileOnThisApp(FileInfo fileInfo, ExtensionDbInfo extDbInfo) {
        Intent intent = null;
        // Only image, video and audio have built-in players. Any other content type returns
        // without opening anything or showing a message.
        switch (extDbInfo.contentType) {
        case MimeTypeInfo.CONTENT_TYPE_IMAGE:
            intent = new Intent(getActivity(), PhotoViewerActivity.class);
            break;
        case MimeTypeInfo.CONTENT_TYPE_VIDEO:
            intent = new Intent(getActivity(), MoviePlayerActivity.class);
            break;
        case MimeTypeInfo.CONTENT_TYPE_AUDIO:
            intent = new Intent(getActivity(), MusicPlayerActivity.class);
            break;
        default:
            return;
        }

        // 同一カテゴリ配下のファイル一覧を取得
        List<FileInfo> list = getfilteredFileList(extDbInfo.contentType);
        int index = list.indexOf(fileInfo);
        // プレイヤーとの共有データを設定し、インテントにデータを付加
        PlayerShareDataAccess.getInstance().setShareData(index, list);
        intent.putExtra("rootDispName", mRootDispName);

        startActivity(intent);
    }

    /**
     * カテゴリに応じたファイルリストを取得済みのリストから絞り込みます。
     * @param contentType 絞り込み対象とするカテゴリ。
     * @return フィルタリング後のファイルリスト。
     */
    List<FileInfo> getfilteredFileList(int contentType) {
        LogMgr.debug("called.", contentType);
        List<FileInfo> list = new ArrayList<FileInfo>();
        // Arrays.binarySearch needs this array sorted in ascending order. A null array disables
        // the extension check, so every non-directory file passes.
        String[] extList = ExtensionUtils.getExtensions(getActivity(), contentType, true);
        for (FileInfo fi : mFileInfos) {
            String ext = ExtensionUtils.getExtension(fi.fileName);
            // Directories are always excluded. For example, with extList {"jpg","png"}, "a.jpg" is
            // kept and "b.txt" and any folder are dropped.
            if (!fi.isDirectory && ((extList == null) || (Arrays.binarySearch(extList, ext) >= 0))) {
                LogMgr.debug("add.", fi);
                list.add(fi);
            }
        }
        return list;
    }

    /**
     * コピー確認ダイアログを表示します。
     */
    public void showCopyConfirmation() {
        List<FileInfo> choicelist = getChoicedFileList();

        // With nothing checked, no dialog is shown.
        if (!choicelist.isEmpty()) {
            CopyConfirmationFragment dialog = CopyConfirmationFragment.newInstance(mStorageType, choicelist);
            dialog.show(getFragmentManager(), "DIALOG_TAG_COPY");
        }
    }

    /**
     * 削除確認ダイアログを表示します。
     */
    public void showDeleteConfirmation() {
        List<FileInfo> choicelist = getChoicedFileList();

        if (!choicelist.isEmpty()) {
            // Read-only storage gets an information dialog instead of the confirmation.
            if (mWritable) {
                DeleteConfirmationFragment fragment = DeleteConfirmationFragment.newInstance(null);
                fragment.show(getFragmentManager(), "delete");
            } else {
                ViewUtils.showInfoDialog(getActivity(), getString(R.string.err_cannot_delete_operation), NO_ACTION);
            }
        }
    }

    /**
     * ストレージアクセスのFileKit経由でストレージ上のファイルを削除します。
     */
    public void doDelete() {
        // A delete still running is cancelled, along with the FileKit, before a new one starts.
        // The new task captures the checked files at this moment.
        if (TaskUtils.isRunningTask(mDeleteTask)) {
            mDeleteTask.cancel(true);
            mFileKit.cancel();
        }

        mDeleteTask = new DeleteTask(getActivity(), getChoicedFileList());
        mDeleteTask.exec();
    }

    /**
     * ファイルの削除終了時に実行される処理です。
     */
    void onFinishDeleteFile() {
        LogMgr.debug("called.");
        FileBrowseActivity activity = ((FileBrowseActivity) getActivity());
        // Selection mode is left before reloading, because the reload replaces mFileInfos and the
        // old checked positions would no longer match it.
        if (activity.mActionBarMode == FileBrowseActivity.ACTIONBAR_SELECT) {
            activity.changeActionbarMode(false);
        }
        // ファイルリスト取得を再度実行します。
        executeListGetTask();
    }

    /**
     * ファイルの削除処理が失敗した際に実行する処理です。
     */
    void onFailedDeleteFile() {
        // Posting through UiThreadHandler shows the dialog on the UI thread whatever thread calls
        // this.
        UiThreadHandler.runOnUiThread(getActivity(), new Runnable() {
            public void run() {
                showDeleteFailedDialog();
            }
        });
    }

    /**
     * 「ファイルの削除に失敗しました」ダイアログを表示します。
     * OKボタンのリスナで、ファイル一覧を再度取得します。
     */
    public void showDeleteFailedDialog(){
        ViewUtils.showErrorDialog(getActivity(),
                getString(R.string.err_delete_item_failed), new Action () {
                    @Override
                    public void action() {
                        // Pressing OK exits selection mode and reloads the list, so files deleted
                        // before the failure disappear from the screen.
                        onFinishDeleteFile();
                    }
                });
    }

    /**
     * 項目ダイアログを表示します。
     */
    public void showFileInformation() {
        List<FileInfo> choicelist = getChoicedFileList();

        if (!choicelist.isEmpty()) {
            // Information is shown only for a single item. Two or more selected items do nothing.
            if (choicelist.size() == 1) {
                FileInformationFragment info = FileInformationFragment.newInstance(mStorageType, choicelist.get(0), false);
                info.show(getFragmentManager(), "info");
            }
        }
    }

    public void showCreateFolderDialog() {
        // 継承クラスによるオーバーライド
    }

    public void doCreateFolder(String fldName) {
        // 継承クラスによるオーバーライド
    }

    /**
     * Cancels any list load still running and returns false, reporting the back key as not handled
     * here.
     */
    public boolean backKeyEvent() {
        cancelListGetTask();
        return false;
    }

    /**
     * 選択されたアイテムを取得します。
     * @return 選択されたアイテムのリスト
     */
    public List<FileInfo> getChoicedFileList() {
        List<FileInfo> choicelist = new ArrayList<FileInfo>();

        // getCheckedItemPositions returns null in CHOICE_MODE_NONE, and this loop does not check
        // for null. It therefore requires a choice mode to be set, unlike getChoicedItemCount.
        SparseBooleanArray selectedIds = mListView.getCheckedItemPositions();
        for (int i = 0; i < selectedIds.size(); i++) {
            // Unchecked positions can remain in the array with the value false, so only true
            // entries count.
            if (selectedIds.valueAt(i)) {
                // The key is a list position and is used directly as an index into mFileInfos.
                FileInfo fileInfo = mFileInfos.get(selectedIds.keyAt(i));
                LogMgr.debug("choiced : ", fileInfo.fileName);
                choicelist.add(fileInfo);
            }
        }
        return choicelist;
    }

    /**
     * 選択状態をクリアします。
     */
    public void clearChoices() {
        LogMgr.debug("called.");

        if (mListView != null) {
            // Visible child views are unchecked one by one, in addition to clearing the list's
            // stored choices. The choice mode is then reset to none.
            for (int i = 0; i < mListView.getChildCount(); i++) {
                View child = mListView.getChildAt(i);
                if (child instanceof Checkable) {
                    ((Checkable) child).setChecked(false);
                }
            }
            mListView.clearChoices();
            setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    /**
     * ファイルリストの取得処理が失敗した際に実行する処理です。
     * メッセージダイアログを表示します。
     */
    public void onFailedGetList(String message) {
        // Copied to a final local so that the anonymous Runnable can capture it.
        final String msg = message;
        UiThreadHandler.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                showFailedGetListDialog(msg);
            }
        });
    }

    /**
     * ファイルリスト取得失敗時のメッセージダイアログを表示します。
     * OKボタンが押下されるとHOME画面に遷移します。
     */
    public void showFailedGetListDialog(String message) {
        ViewUtils.showErrorDialog(getActivity(), message, new Action() {
            @Override
            public void action() {
                // The activity can be gone by the time OK is pressed, in which case the dialog
                // only closes.
                FileBrowseActivity activity = (FileBrowseActivity) getActivity();
                if (activity != null) {
                    activity.goHome();
                }
            }
        });
    }

    /**
     * ファイルリストが取得済みであることを表示します。
     */
    void setListShown() {
        // setListShown, setProgressShown and setEmptyShown each leave exactly one of the list, the
        // progress bar and the empty text visible.
        mEmptyText.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * ファイルリストを取得中であることを表示します。
     */
    void setProgressShown() {
        mEmptyText.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * 空ファイルリストであることを表示します。
     */
    void setEmptyShown() {
        mListView.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        // The message follows the content type through getEmptyTextId.
        mEmptyText.setText(getEmptyTextId());
        mEmptyText.setVisibility(View.VISIBLE);
    }

    /**
     * 空ファイルリスト状態時の表示メッセージのメッセージIDを取得します。
     * @return リソース上のメッセージID
     */
    int getEmptyTextId() {
        // R.string.no_file stays as the message for any content type not listed below, including
        // -1.
        int id = R.string.no_file;
        if (mContentType == FileBrowseActivity.CONTENT_IMAGE) {
            id = R.string.no_photo;
        } else if (mContentType == FileBrowseActivity.CONTENT_VIDEO) {
            id = R.string.no_video;
        } else if (mContentType == FileBrowseActivity.CONTENT_AUDIO) {
            id = R.string.no_music;
        } else if (mContentType == FileBrowseActivity.CONTENT_DOCUMENT) {
            id = R.string.no_document;
        }
        return id;
    }

    /**
     * ファイルリスト取得後の処理です。
     */
    void onFinishGetList() {
        // The adapter is refreshed after mFileInfos has been refilled.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * ファイルリストから隠しファイルを除外します。
     * @param fileInfos ファイルリスト
     * @return ファイルリスト
     */
    List<FileInfo> removeHiddenFile(List<FileInfo> fileInfos) {
        // In test mode hidden entries are kept, and the list is returned unchanged.
        if (!TestModeManager.isTestMode()) {
            ListIterator<FileInfo> iter = fileInfos.listIterator();
            while (iter.hasNext()) {
                FileInfo info = iter.next();
                if (isHiddenFile(info.filePath)) {
                    iter.remove();
                }
            }
        }
        return fileInfos;
    }

    /**
     * 隠しファイルか判定します。
     * @param path ファイルパス
     * @return 隠しファイルの場合はtrue隠しファイルでない場合はfalse
     */
    boolean isHiddenFile(String path) {
        // Every path segment is tested, folders included. For example, "/sdcard/.thumbs/a.jpg" is
        // hidden through ".thumbs" while "/sdcard/a.b" is not. The empty segment before a leading
        // "/" never matches, but "." or ".." segments do.
        String[] array = path.split("/");
        List<String> list = Arrays.asList(array);
        ListIterator<String> iter = list.listIterator();
        while (iter.hasNext()) {
            String name = iter.next();
            if (name.startsWith(".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * ファイルリスト取得失敗のエラー文言を作成します。
     */
    String createErrorMessageOnFailedGetList(Throwable th) {
        Activity activity = getActivity();
        // Returns null when detached. ListGetTask.onTaskFailed then returns without showing a
        // dialog or the empty state.
        if (activity == null) {
            return null;
        }
        String message = activity.getString(R.string.err_get_file_info);
        // The general message is the default. A WebApiException with MEDIA_NOT_PRESENT gives the
        // device message, and any IOException gives the network message.
        if (th instanceof WebApiException) {
            WebApiException webApiEx = (WebApiException) th;
            if (webApiEx.getResult() == WebApiClient.Result.MEDIA_NOT_PRESENT) {
                message = activity.getString(R.string.err_device_not_connect);
            }
        } else if (th instanceof IOException) {
            message = activity.getString(R.string.err_not_connect_network);
        }
        return message;
    }


    /**
     * ファイルリストの取得処理タスクを中断します。
     */
    public void cancelListGetTask() {
        // The FileKit is cancelled as well, so a request already in progress on the storage is
        // stopped too.
        if (TaskUtils.isRunningTask(mListTask)) {
            mListTask.cancel(true);
            mFileKit.cancel();
        }
    }

    /**
     * ファイルアイテムの選択中か否かを判定します。
     * @return ファイルアイテムの選択中の場合はtrue、そうでない場合はfalse。
     */
    public boolean isSelectionMode() {
        FileBrowseActivity activity = ((FileBrowseActivity) getActivity());
        // Selection mode is held by the activity, not by the list, so it also governs how clicks
        // are handled here.
        return activity.mActionBarMode == FileBrowseActivity.ACTIONBAR_SELECT;
    }

    /**
     * 項目メニュー表示の変更有無を判定します。
     * @return 項目メニュー表示の変更有無
     */
    public boolean isEnableMenuInformation() {
        // 選択数が1つの場合のみtrueを返します。
        // CHECKSTYLE IGNORE LineLength FOR NEXT 3 LINES
        List<FileInfo> choicelist = getChoicedFileList();
        return (choicelist.size() == 1) ? true : false;
    }

    /**
     * ファイル共有（Share to）メニュー表示の変更有無を判定します。
     * @return ファイル共有メニューが表示できる場合はtrue、表示できない場合はfalse。
     */
    public boolean isEnableMenuShare() {
        boolean ret = false;
        //以下の場合に共有メニューを使用不可とします。
        // ・選択ファイルにフォルダが含まれる場合。
        // ・選択数が上限数を超える場合。
        List<FileInfo> choicelist = getChoicedFileList();

        // Share to対象のファイル件数上限値を取得します。
        String setMax = getString(R.string.share_count_max);
        int shareMax = Integer.parseInt(setMax);

        // Zero selected items also disables share. Otherwise share stays enabled only if no
        // selected entry is a directory.
        if ((choicelist.size() == 0) || choicelist.size() > shareMax) {
            ret = false;
        } else {
            // 選択ファイルにフォルダが含まれる場合は無効とします。
            ret = true;
            for (FileInfo info : choicelist) {
                if (info.isDirectory) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * 選択されたアイテムの個数を取得します。
     * @return 選択アイテムの数
     */
    public int getChoicedItemCount() {
        SparseBooleanArray selectedItems = mListView.getCheckedItemPositions();
        int count = 0;
        // A null array, as in CHOICE_MODE_NONE, counts as zero selected items.
        if (selectedItems == null) {
            count = 0;
        } else {
            for (int i = 0; i < selectedItems.size(); i++) {
                if (selectedItems.valueAt(i)) {
                    count++;
                }
            }
            LogMgr.debug("choicedItemCount : " + count);
        }
        return count;
    }

    /**
     * リストの選択モードを変更します。
     * @param choiceMode 変更後の選択モード
     */
    public void setChoiceMode(int choiceMode) {
        mListView.setChoiceMode(choiceMode);
    }

    /**
     * ファイルアイテムの選択状態を変更します。
     * @param flag true:すべてチェックON false:すべてチェックOFF
     */
    public void setAllItemCheck(boolean flag) {
        // Every position in mFileInfos is set, off-screen ones included. The count text and menus
        // are then refreshed just as for a single click.
        for (int i = 0; i< mFileInfos.size(); i++){
            mListView.setItemChecked(i, flag);
        }

        // アクションバーの表示を選択した個数の表示に更新します。
        FileBrowseActivity activity = ((FileBrowseActivity) getActivity());
        TextView itemCountText = (TextView) activity.mActionModeSelection.getCustomView();
        int itemCount = getChoicedItemCount();
        String text = StringUtils.getQuantityString(activity,
                R.string.bro_sel_number_one, R.string.bro_sel_number_multi, itemCount);
        itemCountText.setText(text);
        activity.mActionModeSelection.setCustomView(itemCountText);

        activity.mActionItems.menuInformation.setVisible(isEnableMenuInformation());
        activity.mActionItems.menuShare.setVisible(isEnableMenuShare());
    }

    /**
     * ファイルリストの取得処理タスクです。
     */
    class ListGetTask extends TaskUtils.BaseTask<Void, List<FileInfo>> {
        @Override
        protected void onPreExecute() {
            LogMgr.debug("called.");
            // The menus are disabled before loading, because mFileInfos still holds the old
            // entries until the load succeeds.
            FileBrowseActivity activity = (FileBrowseActivity) BrowseFragment.this.getActivity();
            // ファイルリスト取得前は無効化
            setMenuItemVisibility(activity.mActionItems, false);

            setProgressShown();
        }

        @Override
        protected List<FileInfo> runBackground(Void... param)
                throws ExecutionException, InterruptedException {
            LogMgr.debug("called.");

            // ファイルリスト取得後の処理
            List<FileInfo> fileInfos = removeHiddenFile(getFileList());
            FileSort.sort(fileInfos, mIsList);
            return fileInfos;
        }

        @Override
        protected void onTaskSuccessful(List<FileInfo> fileInfos) {
            LogMgr.debug("called.");
            // Refilled in place, which keeps the same list object that positions and the adapter
            // rely on.
            mFileInfos.clear();
            mFileInfos.addAll(fileInfos);

            boolean isExist = mFileInfos.isEmpty() ? false : true;

            if (isExist) {
                setListShown();
            } else {
                setEmptyShown();
            }
            // The activity may have been detached by the time the load finishes. The list views
            // are still updated, but the menus and the adapter refresh are skipped.
            FileBrowseActivity activity = (FileBrowseActivity) BrowseFragment.this.getActivity();
            if (activity != null) {
                setMenuItemVisibility(activity.mActionItems, isExist);
                onFinishGetList();
            }
        }

        @Override
        protected void onTaskFailed(Throwable th) {
            LogMgr.warn("error failed getFileList", th);
            // An InterruptedException means the load was cancelled, so no dialog is shown. A null
            // message means the activity is gone, and the method returns before setting the empty
            // state.
            if (!(th instanceof InterruptedException)) {
                String message = createErrorMessageOnFailedGetList(th);
                if (message == null) {
                    return;
                }
                onFailedGetList(message);
            }
            setEmptyShown();
            FileBrowseActivity activity = (FileBrowseActivity) BrowseFragment.this.getActivity();
            setMenuItemVisibility(activity.mActionItems, false);
        }
    }

    /**
     * ファイルの削除処理タスクです。
     */
    class DeleteTask extends TaskUtils.NotCancelableTask<Void, Void> {
        List<FileInfo> mChoicedFileList;
        public DeleteTask(Activity activity, List<FileInfo> choicedFileList) {
            super(activity);
            mChoicedFileList = choicedFileList;
        }

        @Override
        protected Void runBackground(Void... params)
                throws ExecutionException, InterruptedException{
            // Files are deleted one at a time. An exception from deleteFile ends the loop, so
            // later files are not attempted, and onTaskFailed shows the failure dialog.
            for (FileInfo file : mChoicedFileList) {
                BrowseFragment.this.mFileKit.deleteFile(file);
            }
            return null;
        }

        @Override
        protected AlertDialog showAlertDialog(Action act) {
            // The progress dialog's action cancels this task, which leads to onTaskCancelled.
            return ViewUtils.showProgressDialog(
                    BrowseFragment.this.getActivity(),
                    BrowseFragment.this.getString(R.string.delete_process),
                    new Action () {
                        @Override
                        public void action() {
                            DeleteTask.this.cancel(true);
                        }
                    });
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            LogMgr.debug(getClass().getSimpleName() + ":called.");
            onFinishDeleteFile();
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug(getClass().getSimpleName() + ":called.");
            // キャンセルの場合はFileKitをキャンセルし、finish処理を行います。
            BrowseFragment.this.mFileKit.cancel();
            onFinishDeleteFile();
        }

        @Override
        protected void onTaskFailed(Throwable th) {
            LogMgr.warn("error failed deleteFile.", th);
            onFailedDeleteFile();
        }
    }

    /**
     * 外部アプリでファイルを開く際の、
     * 一時ファイル作成処理タスクです。
     */
    class TemporaryFileTask extends TaskUtils.CancelableTask<FileInfo, File> {
        /**
         * The extension information for the opened file. It is used again when the local copy is
         * handed to openFileOnSelectedApp.
         */
        ExtensionDbInfo mExtDbInfo;

        public TemporaryFileTask(Activity activity, ExtensionDbInfo extDbInfo) {
            super(activity);
            mExtDbInfo = extDbInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setMessage(BrowseFragment.this.getString(R.string.loading_process));
        }

        @Override
        protected File runBackground(FileInfo... params)
                throws IOException, ExecutionException, InterruptedException {
            LogMgr.debug("called.");

            // 一時ファイル用のリストをクリア
            ((FileBrowseActivity) activity).clearTemporaryFileList();
            // 一時ファイル作成処理
            File tmpFile = mFileKit.getFile(params[0], "content");
            // 一時ファイルリストに追加
            ((FileBrowseActivity) activity).mTemporaryFileList.add(tmpFile);
            return tmpFile;
        }

        @Override
        protected TaskResult<File> doInBackground(FileInfo... params) {
            try {
                File result = runBackground(params);
                return createSuccessfulResult(result);
            } catch (ExecutionException e) {
                return createFailedResult(e.getCause());
            } catch (IOException e) {
                return createFailedResult(e);
            } catch (InterruptedException e) {
                return createCancelledResult();
            }
        }

        @Override
        protected void onTaskSuccessful(File file) {
            LogMgr.debug("called.");
            // The local copy is wrapped as a FileInfo and opened through the intent path. If no
            // app handles it, the CACHE_YES set on the retry path leads to the error dialog.
            FileInfo info = StorageAccess.createFileInfo(file, null,
                    file.getPath(), mWritable);
            openFileOnSelectedApp(info, mExtDbInfo);
        }

        @Override
        protected void onTaskFailed(Throwable th) {
            super.onTaskFailed(th);
            // 一時ファイル用のリストをクリア
            ((FileBrowseActivity) activity).clearTemporaryFileList();
            // An IOException shows the network error. Every other failure goes to
            // ErrorHandler.fatalError.
            if (th instanceof IOException) {
                LogMgr.warn("error failed fileDownload", th);
                ViewUtils.showErrorDialog(activity,
                        BrowseFragment.this.getString(R.string.err_not_connect_network), NO_ACTION);
            } else {
                // 致命的なエラーが発生
                ErrorHandler.fatalError(activity, th);
            }
        }

        @Override
        protected void onTaskCancelled() {
            // The temporary list is cleared on cancellation as well, the same as on failure.
            LogMgr.debug("called.");
            // 一時ファイル用のリストをクリア
            ((FileBrowseActivity) activity).clearTemporaryFileList();
        }
    }
}
