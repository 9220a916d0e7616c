/*
 * Lists the files under a root path with item selection turned off. onCreateView builds the list
 * and progress views, starts the image getter, and binds an adapter over the shared mFileInfos
 * list. Clicks and long clicks are passed to the itemClickEvent and itemLongClickEvent handlers.
 * Once the activity exists, executeListGetTask loads the list, and getFileList supplies the items
 * from the FileKit for mContentType, mRootPath and mWritable. fileSort re-sorts mFileInfos in
 * place and refreshes the adapter.
 */
package com.draratro.filemgr.filebrowse.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileSort;
import com.draratro.filemgr.util.LogMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class LogicalViewFragment extends BrowseFragment {

    List<String> mPathList = new ArrayList<>();

    public static LogicalViewFragment newInstance() {
        return new LogicalViewFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filebrowse_browse, container, false);

        mListView = (ListView)view.findViewById(R.id.browse_list);
        // Rows can be tapped but are never shown as checked.
        setChoiceMode(ListView.CHOICE_MODE_NONE);
        mProgress = (ProgressBar)view.findViewById(R.id.loading_progress);
        mEmptyText = (TextView)view.findViewById(R.id.empty_text);

        // The image getter is started before it is handed to the adapter, which is given it to
        // load item images.
        imageGetter.start();

        // The adapter shares mFileInfos, so changes made to that list in place appear after
        // notifyDataSetChanged.
        mAdapter = new FileBrowseListAdapter(getActivity(), R.layout.line_filebrowse, mFileInfos, mFileKit, imageGetter);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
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

                // The handler's return value decides whether the long press is consumed.
                return itemLongClickEvent(position);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Update image requests with the visible items.
                List<FileInfo> visibleItems = mFileInfos.subList(firstVisibleItem, firstVisibleItem + visibleItemCount);
                imageGetter.removeRequest(visibleItems);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The file list is loaded only after the activity has been created.
        executeListGetTask();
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
    List<FileInfo> getFileList() throws ExecutionException, InterruptedException {
        return mFileKit.getFileList(mContentType, mRootPath, mWritable);
    }

    @Override
    public void fileSort() {
        setProgressShown();

        // Sorts the shared list in place using the list or tile order, then refreshes the adapter
        // with no reload, with the progress indicator shown in between.
        FileSort.sort(mFileInfos, mIsList);
        mAdapter.notifyDataSetChanged();

        setListShown();
    }
}
