/*
 * Shows one file or folder's name, parent path, modification time and, for files only, its size,
 * and offers a rename button when the item is writable and the dialog is not in player mode.
 * newInstance puts the storage type, the item wrapped in a one-element FileInfoListParcelable, and
 * the player flag into the arguments. Building the view calls readArguments first, which fills the
 * fields that the rename dialog and RenameTask read later. A rename goes through the FileKit for
 * the stored storage type. On success it refreshes the hosting FileBrowseActivity and closes this
 * dialog; on failure it shows an error and closes it.
 */
package com.draratro.filemgr.filebrowse.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileInfoListParcelable;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * file/folder information dialog for displaying item properties
 * and rename function.
 */
public class FileInformationFragment extends DialogFragment {

    /**
     * FileKit picked by readArguments for mStorageType; RenameTask uses it both to rename and to
     * cancel.
     */
    FileKit mFileKit;
    FileInfo mSelectedFile;
    int mStorageType;
    /**
     * A new EditText is made on each showRenameDialog call, and the rename action reads its text
     * when the user confirms.
     */
    EditText mEditText;
    boolean mIsPlayer;
    /**
     * Copied from the selected item's writable flag; together with mIsPlayer it decides whether
     * renaming is offered.
     */
    boolean mWritable;

    /**
     * file/folder information
     * @param storageType storage instance type.
     * @param fileInfo file/folder.
     * @param isPlayer control in using application.
     * @return new information dialog fragment.
     */
    public static FileInformationFragment newInstance(int storageType, FileInfo fileInfo,
            boolean isPlayer) {
        FileInformationFragment fragment = new FileInformationFragment();
        Bundle data = new Bundle();
        // These argument keys must match the ones readArguments looks up.
        data.putInt("storage_type", storageType);
        // The parcelable carries a list, so the single item is wrapped here and readArguments
        // takes element 0 back out.
        List<FileInfo> fileList = new ArrayList<>();
        fileList.add(fileInfo);
        data.putParcelable("fileInfos", new FileInfoListParcelable(fileList));
        data.putBoolean("isPlayer", isPlayer);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        // Dialog settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Title
        builder.setTitle(R.string.acof_detail_info);
        // View
        builder.setView(createView());
        return builder.create();
    }

    private View createView() {
        // Must run before anything reads mSelectedFile. Because it runs here, the fields are
        // refilled each time the dialog is built.
        readArguments();
        // Get view.
        View view = LayoutInflater.from(getActivity()).
                inflate(R.layout.filebrowse_information, null);

        TextView fileNameTitle = (TextView) view.findViewById(R.id.fileNameTitle);
        int fileNameTitleId = mSelectedFile.isDirectory
                ? R.string.folder_name_title : R.string.file_name_title;
        fileNameTitle.setText(fileNameTitleId);

        // set file name
        TextView fileNameView = (TextView) view.findViewById(R.id.fileNameText);
        fileNameView.setText(mSelectedFile.fileName);
        // set file path.
        TextView filePathView = (TextView) view.findViewById(R.id.filePathText);
        // The displayed path is the item's parent directory converted to display form for the
        // storage type, not the item's own full path.
        String parentPath = StringUtils.getParentPath(mSelectedFile.filePath, true);
        filePathView.setText(StringUtils.createDispPath(getActivity(), parentPath, mStorageType));
        // set last modify date.
        TextView dateModifyView = (TextView) view.findViewById(R.id.dateModifyText);
        // Uses a long date with a short time in the default locale, and treats lastUpdateDate as
        // milliseconds since the epoch.
        String dateStr = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).
                format(new Date(mSelectedFile.lastUpdateDate));
        dateModifyView.setText(dateStr);
        // Set the file size only in case of file.
        if (mSelectedFile.isDirectory) {
            // For folders the whole size row is removed, not just its value.
            LinearLayout fileSizeArea = (LinearLayout) view.findViewById(R.id.fileSizeArea);
            fileSizeArea.setVisibility(View.GONE);
        } else {
            TextView fileSizeView = (TextView) view.findViewById(R.id.fileSizeText);
            fileSizeView.setText(StringUtils.createDispFileSize(getActivity(), mSelectedFile.fileSize));
        }

        // Rename button
        ImageView renameButton = (ImageView) view.findViewById(R.id.renameButton);
        LogMgr.debug("mIsPlayer", mIsPlayer);
        LogMgr.debug("mWritable", mWritable);
        // Renaming is offered only for writable items outside player mode; otherwise the button is
        // removed from the layout.
        if (mWritable && !mIsPlayer) {
            renameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRenameDialog();
                }
            });
        } else {
            renameButton.setVisibility(View.GONE);
        }
        return view;
    }

    void showRenameDialog() {
        mEditText = new EditText(getActivity());
        mEditText.setText(mSelectedFile.fileName);
        mEditText.setSingleLine(true);
        // The input filter from StringUtils limits which characters can be typed; RenameTask
        // checks the name again before renaming.
        InputFilter[] filters = { StringUtils.getProhibitiveCharacterFilter(getActivity()) };
        mEditText.setFilters(filters);

        ViewUtils.Action renameAction = new ViewUtils.Action() {
            @Override
            public void action() {
                String editName = mEditText.getText().toString();
                // An empty name or an unchanged one does nothing. For example, confirming "a.txt"
                // for a file already named "a.txt" starts no task.
                if (editName.length() == 0 || editName.equals(mSelectedFile.fileName)) return;
                new RenameTask(getActivity()).exec(editName);
            }
        };
        String titleText =
                mSelectedFile.isDirectory
                ? getString(R.string.edit_folder_title)
                : getString(R.string.edit_file_title);
        ViewUtils.showDialog(getActivity(), -1, titleText, mEditText, renameAction, ViewUtils.NO_ACTION, false);
    }

    /**
     * Expects the arguments written by newInstance.
     */
    private void readArguments(){
        Bundle bundle = getArguments();
        mStorageType = bundle.getInt("storage_type");
        mFileKit = FileKit.getFileKit(getActivity(), mStorageType);
        FileInfoListParcelable parcel = bundle.getParcelable("fileInfos");
        mSelectedFile = parcel.getFileInfos().get(0);
        mIsPlayer = bundle.getBoolean("isPlayer",false);
        mWritable = mSelectedFile.writable;
    }


    /**
     * Task for renaming the selected file or folder.
     */
    class RenameTask extends TaskUtils.CancelableTask<String, Void> {
        public RenameTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void runBackground(String... editName)
                throws InterruptedException, ExecutionException, IllegalArgumentException {
            // Rejects an invalid name by throwing, so renameFile is never reached.
            if (StringUtils.isInvalidFileName(activity, editName[0])) {
                // cancel rename folder/file
                // editName has prohibitive characters.
                throw new IllegalArgumentException(editName[0] + "contains prohibitive characters.");
            }
            mFileKit.renameFile(mSelectedFile.filePath, editName[0]);
            // Storage type 3 waits a moment after renaming.
            if (mStorageType == FileBrowseActivity.STORAGE_LOCAL) {
                // Adds a one-second pause after renaming, for local storage only, before the task
                // finishes.
                Thread.sleep(1000);
            }
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            LogMgr.debug("called.");
            // The cast requires the host activity to be a FileBrowseActivity.
            FileBrowseActivity activity = (FileBrowseActivity) getActivity();
            // Leaves action bar mode and reloads the listing before closing, so the new name shows
            // once the dialog is gone.
            activity.changeActionbarMode(false);
            activity.updateList();
            dismiss();
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            // Passes the cancellation on to the FileKit.
            mFileKit.cancel();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            LogMgr.warn("error failed rename file.", e);
            // Shows the error dialog and then closes the information dialog, so a failed rename
            // gives no chance to retry here.
            ViewUtils.showErrorDialog(getActivity(),
                    getString(R.string.err_rename_item_failed), ViewUtils.NO_ACTION);
            dismiss();
        }
    }

}
