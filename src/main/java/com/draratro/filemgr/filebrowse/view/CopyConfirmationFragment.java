/*
 * Shows a confirmation dialog for copying or moving files that the browser has selected, and
 * starts the copy service when the user presses OK. The source storage type and the file list come
 * from the fragment arguments. A background task fills a device spinner with destination choices.
 * A folder spinner then offers an auto folder, a folder-picker dialog, or the system picker UI
 * when the chosen device entry is not writable. These three choices are kept exclusive through
 * mIsAuto, mTargetFolder and mDestinationUri, and doCopy turns the final state into an Intent for
 * CopyService.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.CopyDataAccess;
import com.draratro.filemgr.filebrowse.CopyService;
import com.draratro.filemgr.filebrowse.ExtensionUtils;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileInfoListParcelable;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.StorageAccess;
import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.EncourageSAFSettingFragment;
import com.draratro.filemgr.util.ImageSpinnerAdapter;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * コピーを確認するダイアログクラス
 */
public class CopyConfirmationFragment extends DialogFragment implements PickDirectoryFragment.SelectFolderListener {

    /*
     * コピーするデータの表示に用いるViewクラス群
     */
    public ImageView mThumbnailView;
    public TextView mFileNameView;
    public TextView mFileSizeView;

    /*
     * コピーするデータ
     */
    public List<FileInfo> mSourceFiles;
    /**
     * Storage type of the source files, read from the arguments; it is -1 when the "storage_type"
     * key is absent.
     */
    public int mSourceStorage;

    /*
     * サムネイル取得タスク
     */
    public ImageGetTask mImageGetTask;

    public Spinner mDeviceSpinner;
    public Spinner mFolderSpinner;
    public Button mFolderButton;
    /**
     * Storage type of the device spinner entry that is currently selected; it is sent to
     * CopyService as the destination.
     */
    public int mDestinationStorage;
    /**
     * Folder path picked through PickDirectoryFragment via select(); null while the auto folder or
     * the picker UI Uri is in use.
     */
    public String mTargetFolder;
    /**
     * Destination Uri returned by the picker UI through notifyFileCreated; null unless that route
     * was taken.
     */
    public Uri mDestinationUri;
    /**
     * True while the auto destination folder is in effect. Device selection resets it to the
     * entry's writable flag, choosing a folder or a Uri sets it false, and choosing the auto entry
     * sets it true again.
     */
    public boolean mIsAuto = true;

    public CheckBox mMoveCheckBox;
    public View mView;

    public FPSettings.StorageInfo mStInfo;

    /**
     * Loads a thumbnail for the first source file in the background through the FileKit of the
     * source storage. setThumbnail starts it only for a single jpg, jpeg or tiff file, and onStop
     * cancels it if it is still running.
     */
    class ImageGetTask extends TaskUtils.BaseTask<Void, Bitmap> {

        @Override
        protected Bitmap runBackground(Void... params) throws InterruptedException,
                ExecutionException, Exception {
            Context c = CopyConfirmationFragment.this.getActivity();
            FileKit fileKit = FileKit.getFileKit(c, mSourceStorage);
            return fileKit.getThumbnail(mSourceFiles.get(0));
        }

        @Override
        protected void onTaskSuccessful(Bitmap r) {
            LogMgr.debug("called.");
            // A null bitmap leaves the icon that setThumbnail already placed.
            if (r != null) {
                mThumbnailView.setImageBitmap(r);
            }
        }
    }

    /**
     * Builds the destination device list while a progress dialog is shown. Entries for a connected
     * device come first (memory card and USB for an owner, one guest entry otherwise), then
     * internal storage at the external storage path, then each storage folder found under the
     * known parent paths.
     */
    public class SetSpinnerTask
            extends TaskUtils.NotCancelableProgressTask<Void, List<SpinnerItem>> {

        public SetSpinnerTask(Activity a) {
            super(a);
        }

        @Override
        protected List<SpinnerItem> runBackground(Void... params) throws InterruptedException,
                ExecutionException, Exception {
            List<SpinnerItem> items = new ArrayList<SpinnerItem>();
            PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
            if (pws != null) {
                if (pws.isOwner) {
                    items.add(new SpinnerItem(getString(R.string.spinner_suffix) + getString(R.string.memory_card),
                            FileBrowseActivity.STORAGE_SD,
                            null, R.drawable.tab_image_sd, "/", true));
                    items.add(new SpinnerItem(getString(R.string.spinner_suffix) + getString(R.string.usb_device),
                            FileBrowseActivity.STORAGE_USB,
                            null, R.drawable.tab_image_usb, "/", true));
                } else {
                    items.add(new SpinnerItem(getString(R.string.guest_device),
                            FileBrowseActivity.STORAGE_GUEST,
                            null, R.drawable.tab_image_guest, "/", true));
                }
            }

            // 内部ストレージ
            items.add(new SpinnerItem(getString(R.string.internal_storage),
                    FileBrowseActivity.STORAGE_LOCAL,
                    null, R.drawable.tab_image_local,
                    StorageAccess.getExternalStoragePath(), true));

            // Storage folders are gathered from the internal parent path and from every
            // STORAGE_PARENTS entry. Each one is added to the list with its own writable flag, so
            // an entry with a false flag is still listed but leads to the picker UI.
            List<File> localList = new ArrayList<File>();
            StorageAccess.addWritableStorageFiles(StorageAccess.getInternalParentPath(), localList);
            for (String sdPath : StorageAccess.STORAGE_PARENTS) {
                StorageAccess.addWritableStorageFiles(sdPath, localList);
            }

            for (File path : localList) {
                boolean writable = StorageAccess.isWritableStorage(path.getPath());
                items.add(new SpinnerItem(path.getName(), FileBrowseActivity.STORAGE_LOCAL, null,
                        R.drawable.tab_image_local, path.getPath(), writable));
            }
            return items;
        }

        @Override
        protected void onTaskSuccessful(List<SpinnerItem> items) {
            super.onTaskSuccessful(items);
            ImageSpinnerAdapter adapter = new ImageSpinnerAdapter(
                    CopyConfirmationFragment.this.getActivity(), R.layout.line_spinner, items);
            adapter.setDropDownViewResource(R.layout.line_spinner);
            mDeviceSpinner.setAdapter(adapter);
            // Any change of device drops the earlier folder or Uri choice, because they belong to
            // the previous storage.
            mDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    LogMgr.debug("called.", pos);
                    Spinner sp = (Spinner) parent;
                    SpinnerItem item = (SpinnerItem) sp.getSelectedItem();
                    mDestinationStorage = item.storageType;
                    mTargetFolder = null;
                    mDestinationUri = null;
                    // A non-writable entry turns auto mode off, so OK then requires a folder or a
                    // Uri from the picker UI.
                    mIsAuto = item.writable;
                    setPositiveButtonEnable(item.writable);
                    // setFolderSelecter sets the OK button again from the folder spinner's item
                    // count, so the button's final state follows that count.
                    setFolderSelecter(null);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    LogMgr.debug("called.");
                }
            });
            // The first item is the spinner's default selection, so the destination storage type
            // starts from it. The list is never empty, because the internal storage entry is
            // always added.
            mDestinationStorage = items.get(0).storageType;
            setFolderSelecter(null);
        }

        @Override
        protected void onTaskFailed(Throwable t) {
            super.onTaskFailed(t);
            // A failure while building the list leaves no destination to offer, so confirming the
            // error dismisses the whole copy dialog.
            ViewUtils.showErrorDialog(activity,
                    getString(R.string.err_an_error_has_occurred),
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            CopyConfirmationFragment.this.dismiss();
                        }
                    });
        }
    }

    /**
     * コンファームフラグメントを構築する
     * @param storageType ソースデータのストレージタイプ
     * @param choicedFileList ソースデータ
     * @return コンファームフラグメント
     */
    public static CopyConfirmationFragment newInstance(
            int storageType, List<FileInfo> choicedFileList) {
        // The source storage type and files travel in the arguments Bundle, which the framework
        // keeps when it recreates the fragment; readArguments reads them back.
        CopyConfirmationFragment frag = new CopyConfirmationFragment();

        // ブラウザからコピーする対象と、ストレージタイプをわたすように設定
        Bundle args = new Bundle();
        args.putInt("storage_type", storageType);
        args.putParcelable("fileInfos",
                new FileInfoListParcelable(choicedFileList));
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This has to run before onCreateDialog, because the title and every view setter read
        // mSourceFiles.
        readArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // タイトルの指定
        int titleId = (mSourceFiles.size() == 1) ? R.string.copy_item : R.string.copy_items;
        builder.setTitle(titleId);
        // createView has to run before setSpinner, because the spinner task and setFolderSelecter
        // use the views it looks up.
        builder.setView(createView());

        // Yesボタン生成
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // An auto copy to local storage needs an external storage path, and a null
                    // path means no storage device is present.
                    if (mIsAuto && mDestinationStorage == FileBrowseActivity.STORAGE_LOCAL
                            && (StorageAccess.getExternalStoragePath() == null)) {
                        ViewUtils.showErrorDialog(
                                CopyConfirmationFragment.this.getActivity(),
                                getActivity().getString(R.string.no_storage_device),
                                ViewUtils.NO_ACTION);
                        return;
                    }

                    // Outside auto mode, the copy needs either a picked folder path or a picker UI
                    // Uri.
                    if (!mIsAuto && mTargetFolder == null && mDestinationUri == null) {
                        ViewUtils.showErrorDialog(
                                CopyConfirmationFragment.this.getActivity(), "No folder selected.", ViewUtils.NO_ACTION);
                        return;
                    }

                    doCopy();
                }
            });

        // Noボタン生成
        builder.setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) { }
            });

        // Started before the dialog exists; the task's results are applied to mDeviceSpinner when
        // the task finishes.
        setSpinner();

        AlertDialog dialog = builder.create();
        // Only the buttons or the back key close the dialog, so a stray touch cannot discard the
        // chosen destination.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling keeps the task from running on after the fragment has stopped.
        if (TaskUtils.isRunningTask(mImageGetTask)) {
            mImageGetTask.cancel(true);
        }
    }

    /**
     * コピーの開始
     */
    protected void doCopy() {
        FileBrowseActivity a = (FileBrowseActivity) getActivity();
        // The self-nesting check applies only to a picked folder. Auto mode is not checked.
        if (!mIsAuto) {
            // 移動元と移動先が同一ストレージタイプの場合
            if (mSourceStorage == mDestinationStorage) {
                // ディレクトリのコピーの場合、自身の下層へのコピーは不可とする
                for (FileInfo fi : mSourceFiles) {
                    if (fi.isDirectory) {
                        // A trailing '/' is added to both paths so that only real nesting matches.
                        // For example, source /sd/DCIM and target /sd/DCIM/a give "/sd/DCIM/a/",
                        // which starts with "/sd/DCIM/" and is rejected. Target /sd/DCIMX gives
                        // "/sd/DCIMX/", which does not match. A target equal to the source is
                        // rejected as well.
                        String sourceFilePath = fi.filePath + '/';
                        String destinationPath = mTargetFolder + '/';
                        if (destinationPath.startsWith(sourceFilePath)) {
                            String err = fi.filePath +  " to " + mTargetFolder;
                            LogMgr.debug("cannot copy from " + err);
                            ViewUtils.showErrorDialog(a, getString(R.string.err_copy_dst_is_same_as_src), ViewUtils.NO_ACTION);
                            return;
                        }
                    }
                }
            }
        }

        // When checked, the files are moved rather than copied; the box is hidden when the first
        // source file is not writable.
        boolean isMove = mMoveCheckBox.isChecked();

        // The connected device's hostname goes along as "host", or null when no device is
        // connected.
        String ip = null;
        // hostname情報を入れる
        PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
        if (pws != null) {
            ip = pws.hostname;
        }

        Intent intent = new Intent(a, CopyService.class);
        intent.putExtra("sourceStorage", mSourceStorage);
        intent.putExtra("destinationStorage", mDestinationStorage);
        intent.putExtra("destinationDirectory", mTargetFolder);
        // The picker UI Uri is passed as the Intent data rather than as an extra; it is null in
        // the other two modes.
        intent.setData(mDestinationUri);
        intent.putExtra("isAuto", mIsAuto);
        intent.putExtra("isMove", isMove);
        intent.putExtra("host", ip);
        // The file list is handed over through the CopyDataAccess singleton rather than the
        // Intent, and it is set before the service is started.
        CopyDataAccess.getInstance().setFileInfos(mSourceFiles);

        a.startCopyService(intent);
    }

    /**
     * 引数から、コピーデータに関する情報を読み込む
     */
    protected void readArguments() {
        Bundle args = getArguments();

        // Without arguments, mSourceStorage and mSourceFiles keep their defaults.
        if (args != null) {
            mSourceStorage = args.getInt("storage_type", -1);

            FileInfoListParcelable parcel = args.getParcelable("fileInfos");
            mSourceFiles = parcel.getFileInfos();
        }
    }

    /**
     * 表示用Viewクラスの生成
     * @return 生成したView
     */
    protected View createView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The layout is inflated with no parent because AlertDialog.Builder.setView attaches it.
        mView = inflater.inflate(R.layout.filebrowse_copy_confirmation, null);

        mThumbnailView = (ImageView) mView.findViewById(R.id.thumbnailView);
        setThumbnail();
        mFileNameView = (TextView) mView.findViewById(R.id.fileNameText);
        setFileName();
        mFileSizeView = (TextView) mView.findViewById(R.id.fileSizeText);
        setFileSize();
        mDeviceSpinner = (Spinner) mView.findViewById(R.id.device_spinner);
        mFolderSpinner = (Spinner) mView.findViewById(R.id.folder_spinner);
        mFolderButton = (Button) mView.findViewById(R.id.folder_button);
        mFolderButton.setText(getString(R.string.destination_folder_select));
        mFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                goPickDirectory();
            }
        });

        // チェックボックス
        mMoveCheckBox = (CheckBox) mView.findViewById(R.id.move_check);

        // 書き込み不可なら移動不可
        if (!mSourceFiles.get(0).writable) {
            // Moving needs write access to the source, and only the first selected file's flag is
            // checked here. INVISIBLE keeps the layout space.
            mMoveCheckBox.setVisibility(View.INVISIBLE);
        }

        return mView;
    }

    /**
     * サムネイルを設定する
     */
    void setThumbnail() {
        // A single item gets a folder icon or an icon chosen from its extension. Several items
        // share the multi-copy image.
        if (mSourceFiles.size() == 1) {
            FileInfo fileInfo = mSourceFiles.get(0);
            if (fileInfo.isDirectory) {
                mThumbnailView.setImageResource(R.drawable.img_folder);
            } else {
                mThumbnailView.setImageResource(ExtensionUtils.getResourceId(fileInfo.fileName));
            }

            // サムネイル対応ではない場合は、サムネイル取得機能を動作させない
            String ext = ExtensionUtils.getExtension(mSourceFiles.get(0).fileName);
            // Only these extensions start the background thumbnail task; others keep the static
            // icon.
            boolean hasThumbnail =
                    (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("tiff"));
            if (hasThumbnail) {
                mImageGetTask = new ImageGetTask();
                mImageGetTask.exec();
            }
        } else {
            mThumbnailView.setImageResource(R.drawable.img_copy_multi);
        }
    }

    /**
     * ファイル名を設定する
     */
    void setFileName() {
        String fileName;
        if (mSourceFiles.size() == 1) {
            fileName = mSourceFiles.get(0).fileName;
        } else {
            // For several files, a quantity string built from the item count replaces the name.
            fileName = StringUtils.getQuantityString(getActivity(),
                    R.string.bro_sel_number_one, R.string.bro_sel_number_multi,
                    mSourceFiles.size());
        }
        mFileNameView.setText(fileName);
    }

    /**
     * ファイルサイズを設定する
     */
    void setFileSize() {
        // A size is shown only for one regular file. Directories and multiple selections hide the
        // field.
        if (mSourceFiles.size() == 1 && !mSourceFiles.get(0).isDirectory) {
            mFileSizeView.setText(
                    StringUtils.createDispFileSize(getActivity(), mSourceFiles.get(0).fileSize));
        } else {
            mFileSizeView.setVisibility(View.GONE);
        }
    }

    /**
     * フォルダ選択画面の起動処理
     */
    protected void goPickDirectory() {
        // ストレージにアクセス権があるか確認
        SpinnerItem item = (SpinnerItem) mDeviceSpinner.getSelectedItem();
        // A writable entry opens PickDirectoryFragment at the entry's own path, and the result
        // comes back through select(). Otherwise the system picker UI is used.
        if (item.writable) {
            // アクセス権が有効な場合
            PickDirectoryFragment frag = PickDirectoryFragment.newInstance(
                    mDestinationStorage, item.itemPath);
            frag.setSelectFolderListener(this);
            frag.show(getFragmentManager(), "DIALOG_TAG_PICKDIR");
        } else {
            // アクセス権が無効な場合

            // ピッカーUI起動
            goPickerUI();
        }
    }

    /**
     * デバイス選択のスピナー表示
     */
    void setSpinner() {
        SetSpinnerTask t = new SetSpinnerTask(getActivity());
        t.exec();
    }

    /**
     * フォルダ選択のスピナー表示
     * @param fPath 選択フォルダパス
     */
    void setFolderSelecter(String fPath) {
        // The listener is detached while the selection is set in code, then attached again for
        // user choices.
        mFolderSpinner.setAdapter(createFolderSpinnerAdapter(fPath));
        mFolderSpinner.setOnItemSelectedListener(null);
        // With a path, the selection goes to the last entry, which is that path. With the auto
        // entry present the list is [auto, select, path], so the position is 3 - 1 = 2.
        int selPosition = (fPath == null) ? 0 : mFolderSpinner.getCount() - 1;
        mFolderSpinner.setSelection(selPosition);
        mFolderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                LogMgr.debug("called.", pos);
                Spinner sp = (Spinner) parent;
                SpinnerItem item = (SpinnerItem)sp.getSelectedItem();
                // The auto entry is labelled as createFolderSpinnerAdapter builds it.
                if (item.itemName.equalsIgnoreCase(getString(R.string.destination_folder_auto)
                        + getString(R.string.auto_dir_disp_name))) {
                    // フォルダ指定は、自動(autoフォルダ)指定とピッカーUI指定の排他
                    mTargetFolder = null;
                    mDestinationUri = null;
                    mIsAuto = true;
                } else if (item.itemName.equalsIgnoreCase(getString(R.string.destination_folder_select))) {
                    // フォルダ選択
                    goPickDirectory();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LogMgr.debug("called.");
            }
        });

        // With auto enabled and no path, the list is [auto, select], so the spinner is shown and
        // OK is enabled. A non-primary local storage with no path has only [select], which shows
        // the button instead and disables OK until a path is added.
        boolean enable = (mFolderSpinner.getCount() > 1); //　選択要素が2つ以上あるかを条件に
        setPositiveButtonEnable(enable);

        int visible = enable ? View.VISIBLE : View.GONE;
        mFolderSpinner.setVisibility(visible);

        visible = enable ? View.GONE : View.VISIBLE;
        mFolderButton.setVisibility(visible);
    }

    /**
     * フォルダ選択のスピナー生成
     * @param fPath 選択フォルダパス
     * @return スピナーオブジェクト
     */
    ImageSpinnerAdapter createFolderSpinnerAdapter(String fPath) {

        SpinnerItem item = (SpinnerItem)mDeviceSpinner.getSelectedItem();
        // 本体ストレージのauto指定が無効はpicker-UIのみの選択となる
        boolean autoEnable = ((item.storageType != FileBrowseActivity.STORAGE_LOCAL)
                              || item.itemPath.equals(StorageAccess.getExternalStoragePath()));

        List<SpinnerItem> items = new ArrayList<SpinnerItem>();
        if (autoEnable) {
            String strAuto = getString(R.string.destination_folder_auto)
                             + getString(R.string.auto_dir_disp_name);
            // Folder entries use type 0 and icon -1, as they only carry a label.
            items.add(new SpinnerItem(strAuto, 0, null, -1));
        }
        items.add(new SpinnerItem(getString(R.string.destination_folder_select), 0, null, -1));
        if (fPath != null) {
            items.add(new SpinnerItem(fPath, 0, null, -1));
        }

        return new ImageSpinnerAdapter(
                CopyConfirmationFragment.this.getActivity(), R.layout.line_spinner, items);
    }

    @Override
    public void select(String fPath) {
        // A picked path replaces any picker UI Uri. Auto mode is turned off only when the path is
        // not null.
        mDestinationUri = null; // ピッカーUIと排他
        mTargetFolder = fPath;
        // The spinner shows a display form of the path built for the destination storage, not the
        // raw path.
        String dispName = StringUtils.createDispPath(getActivity(), fPath, mDestinationStorage);

        if (fPath != null) {
            mIsAuto = false; // Autoと排他
        }
        setFolderSelecter(dispName);
    }

    /**
     * ピッカーUIでフォルダ選択できるようにする
     */
    public void goPickerUI() {
        // 複数ファイルまたはディレクトリのコピーのとき
        if (mSourceFiles.size() != 1 || mSourceFiles.get(0).isDirectory) {
            ViewUtils.showInfoDialog(getActivity(),
                    getString(R.string.msg_cannot_multiple_copy), ViewUtils.NO_ACTION);
            notifyFileCreated(null);
            return;
        }

        // Until the user has set the no-check preference, an explanation dialog is shown first.
        // Otherwise the activity opens the picker at once, using the file name.
        if (!PrefAccess.getInstance().getNoCheckPickerUI()) {
            // 設定フラグが無の時、アナウンスを表示
            EncourageSAFSettingFragment f = EncourageSAFSettingFragment.newInstance(
                    EncourageSAFSettingFragment.PICKERUI_COPY_BROWSE, mSourceFiles.get(0).fileName);
            f.show(getFragmentManager(), "DIALOG_TAG_PICKERUI_COPY");
        } else {
            FileBrowseActivity a = (FileBrowseActivity) getActivity();
            a.goPicker_copy(mSourceFiles.get(0).fileName);
        }
    }

    /**
     * Receives the picker UI result. It switches to Uri mode and rebuilds the folder spinner with
     * the Uri as the selected entry. A null Uri leaves no path entry while auto mode stays off.
     */
    public void notifyFileCreated(Uri uri) {
        LogMgr.debug("called.", uri);
        mTargetFolder = null; // Autoと排他
        mIsAuto = false; // Autoと排他
        mDestinationUri = uri;
        setFolderSelecter((uri != null) ? uri.toString() : null);
    }

    void setPositiveButtonEnable(boolean enable) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // The dialog can be absent when this runs, so the button is changed only when it exists.
        if (dialog != null) {
            Button pb = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            pb.setEnabled(enable);
        }
    }
}
