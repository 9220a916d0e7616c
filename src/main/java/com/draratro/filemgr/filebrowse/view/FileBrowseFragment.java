/*
 * Lists one directory of a storage at a time and shows breadcrumbs in an action-bar spinner, from
 * the storage root down to the current directory. Navigation works three ways: tapping a folder,
 * choosing a breadcrumb, or pressing back. Each sets mCurrentPath and updates mPathList, which
 * works as a history stack, then calls executeListGetTask. That runs the inherited loading and
 * rebuilds the breadcrumbs; getFileList supplies the listing, and onFinishGetList refreshes the
 * list and breadcrumbs again. A long press switches the list into multiple-choice mode, where taps
 * update the activity's selection count and menus instead of navigating. Folder creation runs in
 * CreateFolderTask, which asks the activity to reload the list when it ends. The first listing
 * starts in onActivityCreated at mRootPath, after onCreateView has built the views.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.util.ImageSpinnerAdapter;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.SpinnerItem;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FileBrowseFragment extends BrowseFragment {
    /**
     * Lives in the action bar's custom view rather than this fragment's layout, so it is looked up
     * through the activity.
     */
    Spinner mBreadcrumbsSpinner;
    // パンくずリストスピナーに項目を追加するためのアダプタ
    ImageSpinnerAdapter mSpinnerAdapter;

    // リストに表示するアイテムのパス(表示更新用)
    String mCurrentPath;

    // プログラムから選択位置を変更した際に、リスナーでディレクトリ移動が行われないようにするためのフラグ
    boolean mIsEnableSpinnerSelect;

    // パンくずリスト表示用パスリスト
    List<String> mPathList = new ArrayList<String>();

    // パンくずリストリスト
    List<SpinnerItem> mBreadcrumbs = new ArrayList<SpinnerItem>();

    /**
     * Holds the most recently started folder-creation task, so that a new request can cancel one
     * that is still running.
     */
    CreateFolderTask mCreateFolderTask;

    // パンくずリスト用アイコン設定用Map
    public static SparseIntArray sBreadcrumbsImageTable;
    static {
        // Maps each storage-type constant to its breadcrumb icon. SparseIntArray.get returns 0 for
        // a type that is not in the table.
        sBreadcrumbsImageTable = new SparseIntArray();
        sBreadcrumbsImageTable.put(FileBrowseActivity.STORAGE_SD, R.drawable.tab_image_sd);
        sBreadcrumbsImageTable.put(FileBrowseActivity.STORAGE_USB, R.drawable.tab_image_usb);
        sBreadcrumbsImageTable.put(FileBrowseActivity.STORAGE_GUEST, R.drawable.tab_image_guest);
        sBreadcrumbsImageTable.put(FileBrowseActivity.STORAGE_LOCAL, R.drawable.tab_image_local);
    }

    public static FileBrowseFragment newInstance() {
        return new FileBrowseFragment();
    }

    /**
     * パンくずリストスピナーアイテムセレクトリスナー
     */
    AdapterView.OnItemSelectedListener mBreadcrumbsListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    LogMgr.debug("called.", position);

                    LogMgr.debug("mIsEnableSpinnerSelect : " + mIsEnableSpinnerSelect);

                    if (mIsEnableSpinnerSelect) {
                        // 選択アイテムから移動するディレクトリを取得
                        Spinner spinner = (Spinner) parent;
                        SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
                        mCurrentPath = item.itemPath;
                        // Choosing a breadcrumb pushes its path instead of trimming the history.
                        // For example, [/r, /r/a/b] plus a choice of /r gives [/r, /r/a/b, /r], so
                        // back returns to /r/a/b.
                        mPathList.add(mCurrentPath);

                        executeListGetTask();
                    }
                    mIsEnableSpinnerSelect = true;
                }

                // パンくずリスト選択解除時の処理(現状使用していません)
                @Override
                public void onNothingSelected(AdapterView<?> adapterview) {
                }
            };

    /**
     * onCreateView
     *
     * @param inflater フラグメント（ページ）に表示するViewをXmlからインスタンス化するためのクラス
     * @param container フラグメント（ページ）コンテナView。ここに配置します(任意)
     * @param savedInstanceState フラグメントの前回のインスタンスが保存されていた場合、その状態
     * @return Viewを返す
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        /*
         * パンくずリストの作成
         */
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // The breadcrumb spinner exists only after this custom view is installed, so findViewById
        // below must come after it.
        actionBar.setCustomView(R.layout.filebrowse_breadcrumbs_spinner);
        actionBar.setDisplayShowCustomEnabled(true);

        // スピナーを取得
        mBreadcrumbsSpinner = (Spinner) getActivity().findViewById(R.id.breadcrumbs_spinner);
        // パンくずリスト選択リスナーを設定
        mBreadcrumbsSpinner.setOnItemSelectedListener(mBreadcrumbsListener);

        // スピナーアイテムをセットするアダプタを作成
        mSpinnerAdapter = new ImageSpinnerAdapter(
                getActivity(),
                R.layout.line_spinner,
                mBreadcrumbs);

        // スピナーにアダプタをセットする
        mBreadcrumbsSpinner.setAdapter(mSpinnerAdapter);

        /*
         * リスト表示の作成
         */
        // レイアウトの読み込み
        View view = inflater.inflate(R.layout.filebrowse_browse, container, false);

        // ページ内容を取得
        mListView = (ListView) view.findViewById(R.id.browse_list);
        // The list starts with no selection; itemLongClickEvent switches it to multiple choice.
        setChoiceMode(ListView.CHOICE_MODE_NONE);

        // ProgressBarを取得
        mProgress = (ProgressBar) view.findViewById(R.id.loading_progress);

        // データなし状態でのメッセージ表示用Viewを取得
        mEmptyText = (TextView) view.findViewById(R.id.empty_text);

        // The image getter is started before the adapter that sends it thumbnail requests is
        // created.
        imageGetter.start();
        // アダプタの作成
        mAdapter = new FileBrowseListAdapter(getActivity(), R.layout.line_filebrowse, mFileInfos,
                mFileKit, imageGetter);

        // リストとデータを関連付け
        mListView.setAdapter(mAdapter);

        // イベントリスナーを作成
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogMgr.debug("called.", position);
                itemClickEvent(position);
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LogMgr.debug("called.", position);
                return itemLongClickEvent(position);
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // subList returns a view over mFileInfos, not a copy. It covers the rows from
                // firstVisibleItem for visibleItemCount entries.
                List<FileInfo> visibleItems = mFileInfos.subList(
                        firstVisibleItem, firstVisibleItem + visibleItemCount);
                imageGetter.removeRequest(visibleItems);
            }
        });

        return view;
    }

    @Override
    void itemClickEvent(int position) {
        FileInfo fileInfo = mFileInfos.get(position);
        LogMgr.debug("clicked.", fileInfo);

        // In multiple-choice mode the ListView itself toggles the tapped row's check, so this
        // branch only refreshes the selected-count text and the information and share menu items.
        if (isSelectionMode()) {

            FileBrowseActivity activity = (FileBrowseActivity) getActivity();
            TextView itemCountText = (TextView) activity.mActionModeSelection.getCustomView();
            // アクションバーの表示を更新
            int itemCount = getChoicedItemCount();

            // 選択アイテム数文字列の作成
            String text = StringUtils.getQuantityString(getActivity(),
                    R.string.bro_sel_number_one,
                    R.string.bro_sel_number_multi,
                    itemCount);
            itemCountText.setText(text);
            activity.mActionModeSelection.setCustomView(itemCountText);

            // メニューの表示/非表示の更新
            activity.mActionItems.menuInformation.setVisible(isEnableMenuInformation());
            activity.mActionItems.menuShare.setVisible(isEnableMenuShare());

        } else {
            // ディレクトリクリックの場合はリストを更新する
            if (fileInfo.isDirectory == true) {
                // Opening a folder pushes it onto mPathList through moveSelectedDirectory; any
                // other item is passed to fileSelected.
                moveSelectedDirectory(fileInfo.filePath);
            } else {
                // ファイルクリック：ファイルのオープン処理
                fileSelected(fileInfo);

            }
        }
    }

    @Override
    boolean itemLongClickEvent(int position) {
        if (isSelectionMode()) {
            // Returning false when already selecting leaves the long press unhandled.
            return false;
        }
        // 選択モードを「複数選択」とする
        FileBrowseActivity activity = (FileBrowseActivity) getActivity();

        // The choice mode must change before setItemChecked, because ListView ignores
        // setItemChecked while in CHOICE_MODE_NONE.
        setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setItemChecked(position, true);
        activity.changeActionbarMode(true);

        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Once the activity exists, the first listing loads at mRootPath, which becomes the bottom
        // entry of mPathList.
        super.onActivityCreated(savedInstanceState);

        // 最初のリストを作成
        moveSelectedDirectory(mRootPath);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    void setSubtitle() {
        // nop
    }

    @Override
    public void setMenuItemVisibility(FileBrowseActivity.ActionItems actionItems,
            boolean isExistItem) {
        LogMgr.debug("called.", isExistItem);

        // 「並び替え」はリストがある時に表示
        actionItems.menuSort.setVisible(isExistItem);
        // 「複数選択」はリストがある時に表示
        actionItems.menuMultiSelect.setVisible(isExistItem);
        // 「フォルダ作成」は書き込み可能なストレージのときのみ表示
        actionItems.menuCreateFolder.setVisible(mWritable);
    }

    /**
     * ディレクトリ移動処理
     *
     * @param targetDirectory 移動先ディレクトリのパス
     */
    public void moveSelectedDirectory(String targetDirectory) {
        mCurrentPath = targetDirectory;
        // Every target is pushed, even one equal to the current directory, so back may show the
        // same directory again.
        mPathList.add(mCurrentPath);

        executeListGetTask();
    }

    @Override
    public boolean backKeyEvent() {
        // Any running load is cancelled first, so a late result from the old directory cannot land
        // after the path changes.
        cancelListGetTask();

        // One entry or fewer means only the root is left; returning false lets the caller handle
        // back itself.
        if (mPathList.size() <= 1) {
            // ルートの場合は処理を終了する
            return false;
        }

        // Example: with [/r, /r/a, /r/a/b], mCurrentPath becomes /r/a and the list shrinks to [/r,
        // /r/a].
        mCurrentPath = mPathList.get(mPathList.size() - 2);
        mPathList.remove(mPathList.size() - 1);

        executeListGetTask();

        return true;
    }

    @Override
    public void executeListGetTask() {
        super.executeListGetTask();
        // The breadcrumbs are rebuilt as soon as a load starts, and again in onFinishGetList when
        // it ends.
        updateBreadcrumbs();
    }

    @Override
    List<FileInfo> getFileList() throws ExecutionException, InterruptedException {
        // Lists mCurrentPath through mFileKit, passing the storage's writable flag along.
        return mFileKit.getFileList(mCurrentPath, mWritable);
    }

    @Override
    void onFinishGetList() {
        mAdapter.notifyDataSetChanged();
        updateBreadcrumbs();
    }

    /**
     * リストデータをソートし、データを更新する
     */
    @Override
    public void fileSort() {
        // プログレスを表示
        setProgressShown();

        // Sorts mFileInfos in place, so the adapter that shares this list only needs a refresh.
        FileSort.sort(mFileInfos, mIsList);

        mAdapter.notifyDataSetChanged();

        // リストを表示する
        setListShown();
    }

    @Override
    public void showCreateFolderDialog() {
        CreateFolderFragment fragment = CreateFolderFragment.newInstance();

        fragment.show(getFragmentManager(), "createFolder");
    }

    @Override
    public void doCreateFolder(String fldName) {
        // A task that is still running is cancelled, together with the file kit's current
        // operation, before the new one starts.
        if (TaskUtils.isRunningTask(mCreateFolderTask)) {
            // キャンセルする
            mCreateFolderTask.cancel(true);
            mFileKit.cancel();
        }

        mCreateFolderTask = new CreateFolderTask();
        mCreateFolderTask.exec(new String[] { fldName });
    }

    boolean isStorageRootDirectory(String directory) {
        // This is an exact string match, so a trailing slash on either side makes the paths
        // unequal.
        return directory.equals(mRootPath);
    }

    /**
     * パンくずリスト更新処理
     */
    void updateBreadcrumbs() {
        // パンくずリストを更新する
        mBreadcrumbs.clear();

        // An empty display name falls back to the generic storage-root label.
        final String rootName =
                mRootDispName.equals("") ? getString(R.string.storage_root) : mRootDispName;
        SpinnerItem rootItem = new SpinnerItem(rootName, 0, null,
                sBreadcrumbsImageTable.get(mStorageType));
        rootItem.itemPath = mRootPath;
        mBreadcrumbs.add(rootItem);
        mBreadcrumbs.addAll(createBreadcrumbs());

        mSpinnerAdapter.notifyDataSetChanged();

        // 選択位置の変更
        int targetPosition = mBreadcrumbs.size() - 1;

        // 変更前のポジションと異なる場合のみ変更する
        if (mBreadcrumbsSpinner.getSelectedItemPosition() != targetPosition) {
            mIsEnableSpinnerSelect = false;
            LogMgr.debug("spinner.setSelection : " + targetPosition);
            mBreadcrumbsSpinner.setSelection(targetPosition, true);
        }
    }

    /**
     * パンくずリスト用アイテムリストを作成
     *
     * @return リスト。アイテムが無い場合は空
     */
    List<SpinnerItem> createBreadcrumbs() {
        List<SpinnerItem> breadcrumbs = new ArrayList<SpinnerItem>();
        String path = mCurrentPath;
        int lIndex = -1;
        String itemName = null;
        // Example: with root /mnt/sd and current /mnt/sd/a/b, the loop adds (b, /mnt/sd/a/b) and
        // then (a, /mnt/sd/a). It stops when the path becomes /mnt/sd, and the reverse below gives
        // [a, b].
        while (!(path.equals(mRootPath))) {
            lIndex = path.lastIndexOf("/");
            // A path ending in "/" has no name after its last slash, so the walk stops there.
            if (path.length() <= lIndex + 1) {
                break;
            }
            itemName = path.substring(lIndex + 1, path.length());
            SpinnerItem spinnerItem = new SpinnerItem(itemName, 0, null,
                    sBreadcrumbsImageTable.get(mStorageType));
            spinnerItem.itemPath = path;
            breadcrumbs.add(spinnerItem);
            if (isStorageRootDirectory(path)) {
                break;
            }
            // Drops the last path segment and its slash, moving one level toward the root.
            path = path.substring(0, lIndex);
        }
        // ディレクトリが深い形で追加されるので、ストレージ側に配置したいのでreverse
        Collections.reverse(breadcrumbs);
        return breadcrumbs;
    }

    /**
     * Creates a folder named by the first argument inside mCurrentPath, with a progress dialog
     * shown while it runs.
     */
    class CreateFolderTask extends TaskUtils.BaseTask<String, Void> {

        @Override
        protected void onPreExecute() {
            // プログレス表示
            ((FileBrowseActivity) getActivity()).showProgress("");
        }

        @Override
        protected Void runBackground(String... fldName) throws ExecutionException,
                InterruptedException, IllegalArgumentException {
            // Invalid names are rejected with IllegalArgumentException before any directory is
            // created.
            if (StringUtils.isInvalidFileName(getActivity(), fldName[0])) {
                throw new IllegalArgumentException(fldName[0] + "contains prohibitive characters.");
            }
            mFileKit.createDirectory(mCurrentPath, fldName[0]);
            return null;
        }

        @Override
        protected void onTaskFailed(Throwable throwable) {
            LogMgr.warn("called.", throwable);
            // The same error message is shown whatever the cause of the failure.
            String errMsg = getString(R.string.err_create_new_folder_failed);
            ViewUtils.showErrorDialog(getActivity(), errMsg, ViewUtils.NO_ACTION);
        }

        @Override
        protected void onTaskFinally() {
            LogMgr.debug("called.");
            // Dismisses the progress shown in onPreExecute and has the activity reload the list,
            // so a new folder appears.
            FileBrowseActivity activity = (FileBrowseActivity) getActivity();
            // プログレス終了
            activity.dismissProgress();
            // リストの更新(作成したフォルダ表示のため)
            activity.updateList();
        }
    }
}
