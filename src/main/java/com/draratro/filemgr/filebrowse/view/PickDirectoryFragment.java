/*
 * Dialog for walking a storage's folders from a root path and reporting the chosen one to a
 * SelectFolderListener. onCreate reads the arguments from newInstance to obtain the FileKit for
 * the storage type, onCreateDialog builds the title bar and list, and onActivityCreated opens the
 * root. Each move pushes onto or pops mPathList, whose last entry is mCurrentPath, and runs a
 * ListGetTask that loads mCurrentPath, keeps only directories, sorts them and refills mFileInfos.
 * OK reports mCurrentPath, while Cancel, the back key and a failed load report null.
 * CreateDirectoryTask makes new folders inside mCurrentPath and then reloads the listing.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.filebrowse.ImageGetter;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.TestModeManager;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.WebApiClient;
import com.draratro.filemgr.webapi.WebApiException;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutionException;

/**
 * コピー先のフォルダを選択するためのダイアログフラグメント.
 */
public class PickDirectoryFragment extends DialogFragment {
    /** デバイスタイプ。 */
    int mStorageType;
    /** FileKit。 */
    FileKit mFileKit;
    /** 現在のディレクトリ。 */
    String mCurrentPath;
    /** スタックコンテンツ。 */
    List<String> mPathList = new ArrayList<String>();
    /** リスト表示。 */
    ListView mListView;
    /** 初期フォルダ階層。 */
    String mRootPath;
    /** ImageGetter。 */
    ImageGetter imageGetter;
    /** ファイル一覧 */
    List<FileInfo> mFileInfos = new ArrayList<FileInfo>();
    /** アダプタ */
    FileBrowseListAdapter mAdapter;
    /** 一覧取得タスク */
    ListGetTask mListTask;
    /** フォルダ作成タスク */
    CreateDirectoryTask mCreateDirectoryTask;
    /** フォルダ作成ボタン。 */
    ImageView mCreateFolderButton;
    /** 上の階層へ戻るボタン。 */
    ImageView mParentButton;
    /** 選択フォルダ表示テキスト。 */
    TextView mTitleTextView;
    /** プログレス画面 */
    RelativeLayout mProgress;


    /**
     * Stays null until setSelectFolderListener is called, and every report checks for null, so
     * without a listener a choice is dropped. It is not kept in the arguments, so a recreated
     * dialog has none until it is set again.
     */
    SelectFolderListener selectFolderListener = null;

    /**
     * フォルダが選択された際のリスナー.
     */
    public interface SelectFolderListener {
        /**
         * 選択されたフォルダ
         * @param selectFolder 選択されたフォルダ (キャンセルが選択された場合はnull)
         */
        void select(String selectFolder);
    }

    /**
     * 本フラグメントのインスタンス生成.
     * @param storageType ストレージタイプ
     * @param rootPath 表示するルートフォルダ
     * @return フラグメントのインスタンス
     */
    public static PickDirectoryFragment newInstance(int storageType, String rootPath) {
        PickDirectoryFragment fragment = new PickDirectoryFragment();
        // The values go into the arguments Bundle so that they survive recreation of the fragment.
        // readArguments reads the same keys back.
        Bundle bundle = new Bundle();
        bundle.putInt("storage_type", storageType);
        bundle.putString("rootPath", rootPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * フォルダ選択時の通知先を設定.
     * @param l 通知先リスナ
     */
    public void setSelectFolderListener(SelectFolderListener l) {
        selectFolderListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateDialog, so mFileKit and mRootPath are ready for building the views
        // and for the first load.
        readArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The title view holds the path text and the parent and create-folder buttons. It is built
        // along with the list, so all views exist before onActivityCreated starts the first load.
        builder.setCustomTitle(createTitle());
        builder.setView(createView());
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectFolderListener != null) {
                            // Reports mCurrentPath, the last entry of mPathList, which is the
                            // folder currently opened.
                            selectFolderListener.select(mCurrentPath);
                        }
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectFolderListener != null) {
                            selectFolderListener.select(null);
                        }
                    }
                });

        final Dialog dialog = builder.create();
        // Touches outside do not close the dialog. The back key still cancels it, and onCancel
        // reports that as null.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateDialog, so mTitleTextView, mParentButton and mAdapter exist when the
        // first ListGetTask reports. The root becomes the first entry of mPathList.
        moveSelectedDirectory(mRootPath);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel by the back key arrives here rather than at the negative button, so null is
        // reported in the same way.
        if (selectFolderListener != null) {
            selectFolderListener.select(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with imageGetter.start() in createView. Any running list or create task is
        // cancelled so that none keeps working for a view that is gone.
        imageGetter.stop();

        //タスクのキャンセル
        if (TaskUtils.isRunningTask(mListTask)) {
            mListTask.cancel(true);
        }
        if (TaskUtils.isRunningTask(mCreateDirectoryTask)) {
            mCreateDirectoryTask.cancel(true);
        }
    }

    /**
     * 表示用のビューの生成.
     * @return ビュー
     */
    private View createView() {
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.filebrowse_copy_pickdirectory, null);

        // リスト表示コンポーネント
        mListView = (ListView) contentView.findViewById(R.id.browse_list);

        // プログレス画面
        mProgress = (RelativeLayout) contentView.findViewById(R.id.loading_progress);

        //ImageGetter
        imageGetter = new ImageGetter(getActivity());
        imageGetter.start();

        // The ImageGetter started just above is passed to the adapter and is stopped in
        // onDestroyView.
        mAdapter = new FileBrowseListAdapter(getActivity(), R.layout.line_filebrowse,
                mFileInfos, mFileKit, imageGetter);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mFileInfos directly, since the adapter is backed by that
                // list. Tapping a folder row opens that folder instead of selecting it.
                FileInfo fi = mFileInfos.get(position);
                if (fi.isDirectory) {
                    moveSelectedDirectory(fi.filePath);
                }
            }
        });
        return contentView;
    }

    /**
     * 表示用のタイトルを作成.
     * @return タイトルに表示するビュー
     */
    private View createTitle() {
        View contentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.filebrowse_copy_pickdirectory_title, null);
        //現在のフォルダ表示
        mTitleTextView = (TextView) contentView.findViewById(R.id.selected_folder);
        //上に向かうフォルダ
        mParentButton = (ImageView) contentView.findViewById(R.id.button_parentfolder);
        mParentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveParentDirectory();
            }
        });
        //フォルダ作成ボタン
        mCreateFolderButton = (ImageView) contentView.findViewById(R.id.button_createfolder);
        mCreateFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFolderDialog();
            }
        });
        return contentView;
    }

    /**
     * mPathList runs from the root to the current folder, so two or more entries mean there is a
     * parent to return to. At the root alone, with one entry, the button is disabled.
     */
    void setParentButtonEnable() {
        // 上の階層が存在する場合のみ有効
        mParentButton.setEnabled(mPathList.size() >= 2);
    }

    /**
     * 入力情報の取得.
     */
    void readArguments() {
        final Bundle args = getArguments();
        // getArguments() is non-null only when the fragment was made through newInstance. A
        // missing storage type falls back to -1.
        mStorageType = args.getInt("storage_type" , -1);
        mRootPath = args.getString("rootPath");
        mFileKit = FileKit.getFileKit(getActivity(), mStorageType);
    }

    /**
     * リスト表示.
     */
    private void setListShown() {
        mProgress.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * プログレス表示.
     */
    private void setProgressShown() {
        mListView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * 次のフォルダ階層へ移動.
     * @param targetPath ターゲットとなるパス
     */
    public void moveSelectedDirectory(String targetPath) {
        // The path is pushed even if it is already in the stack. Entering a child of the root
        // gives [root, child], and moveParentDirectory pops back to root.
        mCurrentPath = targetPath;
        mPathList.add(mCurrentPath);
        executeListGetTask();
    }

    /**
     * 上のフォルダ階層へ移動.
     */
    public void moveParentDirectory() {
        if (mPathList.size() >= 2) {
            // With [root, child, grandchild] the current path becomes child and grandchild is
            // dropped, leaving two entries. With only [root] nothing happens, which matches the
            // disabled button.
            mCurrentPath = mPathList.get(mPathList.size() - 2);
            //末尾の現在パスを削除
            mPathList.remove(mPathList.size() - 1);
            executeListGetTask();
        }
    }

    /**
     * ファイルリスト取得タスク実行.
     */
    public void executeListGetTask() {
        // Cancelling first means only the load for the newest navigation keeps running.
        cancelListGetTask();

        mListTask = new ListGetTask();
        mListTask.exec();
    }

    /**
     * ファイルリスト取得タスクキャンセル.
     */
    void cancelListGetTask() {
        if (TaskUtils.isRunningTask(mListTask)) {
            mListTask.cancel(true);
        }
    }

    /**
     * ディレクトリ以外と隠しフォルダ (テストモード時を除く) を除く.
     * @param fileInfos ファイルのリスト
     * @return フィルタ後のリスト
     */
    List<FileInfo> removeFile(final List<FileInfo> fileInfos) {

        ListIterator<FileInfo> iterator = fileInfos.listIterator();
        while (iterator.hasNext()) {
            FileInfo fileInfo = iterator.next();
            // A row is kept only if it is a directory and, outside test mode, its name does not
            // start with a dot, so a plain file or a folder named .cache is dropped. The list is
            // changed in place through the iterator, so it must support removal, and the same list
            // is returned.
            if (!fileInfo.isDirectory || (!TestModeManager.isTestMode() && fileInfo.fileName.startsWith("."))) {
                iterator.remove();
            }
        }
        return fileInfos;
    }

    /**
     * フォルダ作成ダイアログの呼び出し.
     */
    void showCreateFolderDialog() {
        final CreateFolderFragment dialog = new CreateFolderDialog();
        // The target fragment lets CreateFolderDialog find this picker again after both are
        // recreated.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "cfDialog");
    }

    /**
     * フォルダ作成ダイアログ。 Static, so Android can recreate it; it reaches the picker as its
     * target fragment, which is restored with it.
     */
    public static class CreateFolderDialog extends CreateFolderFragment {

        @Override
        void positiveButtonClicked() {
            // The name is passed on exactly as typed; CreateDirectoryTask.runBackground checks it
            // before anything is created.
            final String fldName = mEditText.getText().toString();
            LogMgr.debug(fldName);
            final PickDirectoryFragment picker = (PickDirectoryFragment) getTargetFragment();
            // CreateDirectoryTask is an inner class, so it is created on the picker instance and
            // stored in the picker's field, where onDestroyView can cancel it.
            picker.mCreateDirectoryTask = picker.new CreateDirectoryTask(getActivity());
            picker.mCreateDirectoryTask.exec(fldName);
        }
    }

    /** 一覧表示取得タスク。 */
    class ListGetTask extends TaskUtils.BaseTask<Void, List<FileInfo>> {

        @Override
        protected void onPreExecute() {
            // ファイルリスト更新を行う前に画面表示の更新を行う
            setProgressShown();
        }

        /**
         * Reads mCurrentPath as set by the move that started this task. Hidden and non-directory
         * entries are removed before sorting, so only folders that can be picked reach the
         * adapter.
         */
        @Override
        protected List<FileInfo> runBackground(final Void... params)
                throws ExecutionException, InterruptedException{

            //ファイル一覧取得
            List<FileInfo> fileInfos = mFileKit.getFileList(mCurrentPath, true);

            //ディレクトリ以外を外す
            fileInfos = removeFile(fileInfos);

            //ソート
            FileSort.sort(fileInfos, true);
            return fileInfos;
        }

        @Override
        protected void onTaskSuccessful(final List<FileInfo> fileInfos) {
            //現在のフォルダ表示用のテキストを更新
            mTitleTextView.setText(StringUtils.createDispPath(PickDirectoryFragment.this.getActivity(), mCurrentPath, mStorageType));

            //アダプタの設定
            mFileInfos.clear();
            // The same list instance is cleared and refilled rather than replaced, because the
            // adapter keeps a reference to mFileInfos.
            mFileInfos.addAll(fileInfos);
            mAdapter.notifyDataSetChanged();

            // リストの表示
            setListShown();
        }

        @Override
        protected void onTaskFailed(Throwable t) {
            LogMgr.warn("error failed getFileList:", t);

            // ファイルリスト取得失敗
            String dialogMessage = getString(R.string.err_not_connect_network);

            // The default message assumes a network failure. Only a WebApiException whose result
            // is MEDIA_NOT_PRESENT switches to the device-not-connected message.
            if (t instanceof WebApiException) {
                WebApiException wae = (WebApiException) t;
                if (wae.getResult() == WebApiClient.Result.MEDIA_NOT_PRESENT) {
                    dialogMessage = getString(R.string.err_device_not_connect);
                }
            }

            ViewUtils.showErrorDialog(PickDirectoryFragment.this.getActivity(), dialogMessage,
                    new ViewUtils.Action() {
                        @Override
                        public void action() {
                            // After a load error the picker reports null and closes itself, just
                            // as a cancel would.
                            if (selectFolderListener != null) {
                                selectFolderListener.select(null);
                            }
                            PickDirectoryFragment.this.dismiss();
                        }
                    });
        }

        /**
         * Sets the parent button from the size that mPathList has after the move that triggered
         * this load.
         */
        @Override
        protected void onTaskFinally() {
            LogMgr.debug("called.");
            //上のフォルダが存在する時のみボタンを活性化させる
            setParentButtonEnable();
        }
    }

    /**
     * フォルダ作成タスク.
     */
    class CreateDirectoryTask extends TaskUtils.CancelableTask<String, Void> {
        /**
         * コンストラクタ.
         * @param activity フラグメントを保持するアクティビティ
         */
        public CreateDirectoryTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void runBackground(final String... fldName) throws ExecutionException, InterruptedException, IllegalArgumentException {

            // Only the first argument is used, since exec is given a single name. An invalid name
            // stops the task before any directory is created.
            if (StringUtils.isInvalidFileName(activity, fldName[0])) {
                //禁則文字を含む場合はIllegalArgumentExceptionを投げて失敗として処理させる
                throw new IllegalArgumentException(fldName[0] + "contains prohibitive characters.");
            }

            // The folder is created inside the folder currently listed, not inside a tapped row.
            mFileKit.createDirectory(mCurrentPath, fldName[0]);
            return null;
        }

        @Override
        protected void onTaskFailed(Throwable t) {
            LogMgr.warn("called.", t);
            // An invalid name and a failed create both show the same create-folder error, and the
            // picker stays open.
            ViewUtils.showErrorDialog(PickDirectoryFragment.this.getActivity(),
                    getString(R.string.err_create_new_folder_failed),
                    ViewUtils.NO_ACTION);
        }

        @Override
        protected void onTaskFinally() {
            LogMgr.debug("called.");
            // Reloading refreshes mFileInfos so that a new folder appears. It goes through
            // executeListGetTask, which first cancels any list task still running.
            executeListGetTask();
        }
    }
}
