/*
 * Asks yes or no before a delete. On yes, the list of files to delete goes to the host
 * FileBrowseActivity's doDelete. The list travels in the fragment's arguments as a
 * UriListParcelable under "uriList", so a recreated fragment reads it again in onCreate. When no
 * list was given, null is passed on.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.UriListParcelable;

import java.util.List;

/**
 * 削除確認ダイアログ。
 */
public class DeleteConfirmationFragment extends DialogFragment {

    /** Files picked through the system picker, or null for the browser's current selection. */
    protected List<Uri> mUriList;

    /**
     * @param uriList files to delete, or null to delete the browser's current selection
     */
    public static DeleteConfirmationFragment newInstance(List<Uri> uriList) {
        DeleteConfirmationFragment result = new DeleteConfirmationFragment();
        // A Bundle is set even for a null list, so readArguments finds no "uriList" entry and
        // mUriList stays null.
        Bundle bundle = new Bundle();
        if (uriList != null) {
            bundle.putParcelable("uriList", new UriListParcelable(uriList));
        }
        result.setArguments(bundle);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments before onCreateDialog runs, so doDelete has the list by the time yes
        // can be tapped.
        readArguments();
    }

    /**
     * 自身のフラグメントの引数を読み込む。
     */
    protected void readArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            UriListParcelable uri = arguments.getParcelable("uriList");
            if (uri != null) {
                mUriList = uri.getUriList();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        TextView message = (TextView) getActivity().getLayoutInflater().inflate(
                R.layout.filebrowse_delete_confirmation, null);
        // The layout's root is a TextView, and its text is always replaced with the fixed
        // question.
        message.setText(R.string.conf_delete_mes);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.conf_delete_title);
        builder.setView(message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hands over mUriList as it stands. A null list makes the activity delete its
                // current selection. The host must be a FileBrowseActivity for the cast to work.
                doDelete();
            }
        });
        // No only closes the dialog.
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
    }

    /**
     * 削除処理を開始。
     */
    protected void doDelete() {
        ((FileBrowseActivity) getActivity()).doDelete(mUriList);
    }
}
