/*
 * Shows a sort-order dialog for either the list view or the tile view and applies the order the
 * user picks. newInstance stores the isList flag, and onCreateDialog reads it before building the
 * view, so the matching string array and checked row are chosen. Tapping a row closes the dialog
 * and converts the row into a sort-order number. If the order changed, it is stored through
 * FileSort and FileBrowseActivity re-sorts. The cancel button only closes the dialog.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileSort;

/**
 * Sorting dialog.
 */
public class FileSortFragment extends DialogFragment {
    ListView mListView;
    /**
     * Stored sort order read when the view is built; a click compares against it to skip
     * re-sorting when nothing changed.
     */
    int  currentOrder;
    boolean mIsList;

    public static FileSortFragment newInstance(boolean isList) {
        FileSortFragment fragment = new FileSortFragment();
        Bundle data = new Bundle();
        data.putBoolean("isList", isList);
        fragment.setArguments(data);
        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle state) {
        // read argument -- set isList
        readArguments();
        // Dialog settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Title
        builder.setTitle(R.string.acof_sort);
        // View
        builder.setView(createView());
        // The listener does nothing, so the button just closes the dialog.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }

    protected void readArguments(){
        Bundle bundle = getArguments();
        // When the key is missing, the order set defaults to list. With no arguments at all,
        // mIsList keeps its field default of false.
        if(bundle != null ){
            mIsList =  bundle.getBoolean("isList", true);
        }
    }


    private View createView() {
        // Get view.
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.filebrowse_sort, null);

        // set view inner.
        mListView = (ListView) view.findViewById(R.id.sort_listView);
        int sortOrdersId = mIsList ? R.array.sort_order_list : R.array.sort_order_tile;
        String[] sortOrders = getResources().getStringArray(sortOrdersId);
        mListView.setAdapter(new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_single_choice, sortOrders));
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        currentOrder = FileSort.getSortOrder(mIsList);
        // Tile sort orders start at 2.
        int checkedPosition =  mIsList ? currentOrder :  currentOrder - 2;
        // Converts the stored order into a row index. For example, a tile order of 3 checks row 1.
        mListView.setItemChecked(checkedPosition, true);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                // Reverses the offset for tiles, so row 0 becomes order 2 and row 1 becomes order
                // 3.
                position = mIsList ? position : position + 2;
                // Choosing the current order again only closes the dialog.
                if (currentOrder != position) {
                    FileSort.setSortOrder(position, mIsList);
                    FileBrowseActivity activity = (FileBrowseActivity) getActivity();
                    activity.fileSort();
                }
            }
        });

        return view;
    }

}
