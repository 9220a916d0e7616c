/*
 * Shows a dialog with one text field for a new folder's name. Only OK acts: it passes the text to
 * the host FileBrowseActivity, which creates the folder.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;

/**
 * フォルダ作成ダイアログ。
 */
public class CreateFolderFragment extends DialogFragment {

    /** 入力されたフォルダ名 */
    EditText mEditText;

    /**
     * Takes no arguments, so no state is carried in a Bundle.
     */
    public static CreateFolderFragment newInstance() {
        return new CreateFolderFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog becomes the view's parent once setView
        // attaches it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.filebrowse_create_folder, null);
        mEditText = (EditText) view.findViewById(R.id.edit_folder_name);
        mEditText.setHint(R.string.ph_input_folder_name);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.create_new_folder_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text goes to FileBrowseActivity.doCreateFolder exactly as typed, and it may
                // be empty. The host must be a FileBrowseActivity, or the cast throws
                // ClassCastException.
                positiveButtonClicked();
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    /**
     * OKボタン押下時の処理。入力された名前でフォルダを作成する。
     */
    void positiveButtonClicked() {
        ((FileBrowseActivity) getActivity()).doCreateFolder(mEditText.getText().toString());
    }
}
