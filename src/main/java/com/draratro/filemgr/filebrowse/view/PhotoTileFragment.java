/*
 * Shows the browsed files as a grid of thumbnail tiles, on top of the browse behaviour of
 * BrowseFragment. The list task starts once the activity exists. getFileList and onFinishGetList
 * override base-class hooks: the first supplies the files through mFileKit. The second stamps each
 * FileInfo with the first day of its month, binds a TileArrayAdapter and registers the click,
 * long-click and scroll listeners. Selection goes through TileGridView, whose checked positions
 * are grid positions that getTranslatePosition maps back to indices in mFileInfos.
 */
package com.draratro.filemgr.filebrowse.view;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.filebrowse.view.tile.TileArrayAdapter;
import com.draratro.filemgr.filebrowse.view.tile.TileGridView;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * 写真をタイル形式で表示するフラグメント.
 */
public class PhotoTileFragment extends BrowseFragment {
    public static PhotoTileFragment newInstance() {
        return new PhotoTileFragment();
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                                final ViewGroup parent, final Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.filebrowse_photo_grid_tile, parent, false);
        // The view is cast to TileGridView because getChoicedFileList and setAllItemCheck rely on
        // its position translation and on the adapter it holds.
        mListView = (TileGridView) contentView.findViewById(R.id.photo_grid);
        setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        // Prepare the loading view and the list.
        mProgress = (ProgressBar) contentView.findViewById(R.id.loading_progress);
        mEmptyText = (TextView) contentView.findViewById(R.id.empty_text);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is loaded only at this point, when getActivity() is available for the adapter
        // that onFinishGetList builds.
        executeListGetTask();
    }

    @Override
    public void setImageGetterEnabled(boolean enabled) {
        //タイル一覧では何もしない
    }

    @Override
    List<FileInfo> getFileList() throws ExecutionException, InterruptedException {
        return mFileKit.getFileList(mContentType, mRootPath, mWritable);
    }

    @Override
    void onFinishGetList() {
        imageGetter.start();

        //タイル一覧表示用の月情報を設定
        Locale locale = Locale.getDefault();
        for (FileInfo fileInfo : mFileInfos) {
            // Each file gets the month of its last update as a Date, so files updated in the same
            // month carry equal values.
            fileInfo.month = createMonth(locale, fileInfo.lastUpdateDate);
        }
        //アダプタの生成
        mAdapter = new TileArrayAdapter(getActivity(), mFileInfos, mFileKit, imageGetter);
        mListView.setAdapter(mAdapter);

        //リスナ登録
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                LogMgr.debug("called.", position);
                itemClickEvent(position);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                LogMgr.debug("called.", position);
                return itemLongClickEvent(position);
            }
        });

        //スクロール状態のリスナ
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // スクロールの状態が変更されたときに呼び出されることを想定
            }

            @Override
            public void onScroll(final AbsListView view,
                                    final int firstVisibleItem,
                                    final int visibleItemCount,
                                    final int totalItemCount) {
                LogMgr.debug("called.", firstVisibleItem, visibleItemCount, mFileInfos.size());
                // Calls with nothing visible are skipped. For firstVisibleItem 8 and
                // visibleItemCount 6, subList(8, 14) passes items 8 to 13, because the end index
                // is exclusive.
                if (firstVisibleItem >= 0 && visibleItemCount > 0) {
                    // TileGridView reports the visible items by their index in mFileInfos; only
                    // their thumbnail requests are kept.
                    List<FileInfo> visibleItems = mFileInfos.subList(firstVisibleItem,
                                                            firstVisibleItem + visibleItemCount);
                    imageGetter.removeRequest(visibleItems);
                }
            }
        });
    }

    /**
     * 年月のデータ作成.
     * @param locale Locale
     * @param lastUpdateDate ファイルの更新日
     */
    Date createMonth(Locale locale, long lastUpdateDate) {
        Calendar calendar = Calendar.getInstance(locale);
        Calendar month = Calendar.getInstance(locale);

        calendar.setTimeInMillis(lastUpdateDate);
        // Resetting month to time 0 fixes every field that the set call below leaves alone. Two
        // updates in one month, say on the 15th at 14:30 and on the 28th at 09:05, both keep their
        // year and month and get day 1. Both take hour, minute and second from time 0 in the
        // default zone, so they compare equal.
        month.setTimeInMillis(0);

        month.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        return month.getTime();
    }

    @Override
    public void fileSort() {
        // ソートを行う (ソート中はプログレスバーを表示する)
        setProgressShown();
        // Sorts the same list the adapter holds, with the progress view shown while it runs and
        // the list shown again afterwards.
        FileSort.sort(mFileInfos, mIsList);
        mAdapter.notifyDataSetChanged();
        setListShown();
    }

    @Override
    public List<FileInfo> getChoicedFileList() {

        List<FileInfo> choicedFileList = new ArrayList<FileInfo>();

        // Keys are grid positions, and entries can hold false for items that were unchecked, so
        // only true values are taken.
        SparseBooleanArray checkedPositions = mListView.getCheckedItemPositions();

        for (int i = 0; i < checkedPositions.size(); ++i) {
            if (checkedPositions.valueAt(i)) {
                int key = checkedPositions.keyAt(i);
                // The grid position may differ from the index in mFileInfos, so it is translated
                // before the lookup; the raw key could pick the wrong file.
                key = ((TileGridView) mListView).getTranslatePosition(key);
                FileInfo choicedFileInfo = mFileInfos.get(key);
                LogMgr.debug("choiced : ", choicedFileInfo.fileName);
                choicedFileList.add(choicedFileInfo);
            }
        }
        return choicedFileList;
    }

    @Override
    public void setAllItemCheck(final boolean checked) {
        TileGridView tilegrid = (TileGridView) mListView;
        // The count and items come from the grid's own adapter, whose positions are the ones
        // setItemChecked expects.
        int count = tilegrid.mAdapter.getCount();

        for (int i = 0; i < count; i++) {
            if (tilegrid.mAdapter.getItem(i) != null) { // アイテムが存在する場合のみチェック
                tilegrid.setItemChecked(i, checked);
            }
        }

        FileBrowseActivity activity = (FileBrowseActivity) getActivity();
        TextView itemCountText = (TextView) activity.mActionModeSelection.getCustomView();

        // The count is read after the loop, so the action-mode title shows the selection as it now
        // stands.
        int selNum = getChoicedItemCount();

        String text = StringUtils.getQuantityString(
                activity, R.string.bro_sel_number_one, R.string.bro_sel_number_multi, selNum);

        itemCountText.setText(text);
        activity.mActionModeSelection.setCustomView(itemCountText);

        // Information and share are shown or hidden again because their availability depends on
        // the selection that just changed.
        activity.mActionItems.menuInformation.setVisible(isEnableMenuInformation());
        activity.mActionItems.menuShare.setVisible(isEnableMenuShare());
    }
}
