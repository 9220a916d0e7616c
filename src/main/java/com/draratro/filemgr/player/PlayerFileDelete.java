/*
 * Shows a yes/no confirmation dialog for deleting the file open in a player screen and, on yes,
 * runs the deletion as a cancelable background task. showDeleteConfirmation wraps the single
 * FileInfo in a one-element list and hands it, with an optional list of document URIs, to
 * newInstance. newInstance stores both as parcelable fragment arguments and keeps the callback in
 * a static field. readArguments fills fileInfos and mUriList from those arguments, and DeleteTask
 * reads them. Given URIs are deleted through DocumentsContract; otherwise the FileKit for the
 * file's storage type deletes the FileInfo, and the callback is told on success.
 */
package com.draratro.filemgr.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileInfoListParcelable;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.StorageAccess;
import com.draratro.filemgr.filebrowse.UriListParcelable;
import com.draratro.filemgr.filebrowse.view.DeleteConfirmationFragment;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PlayerFileDelete {

    /**
     * Keeps what to delete in the arguments Bundle, which the framework keeps for a recreated
     * dialog. The callback is static, so it is whichever one the latest newInstance call set.
     */
    public static class PlayerFileDeleteFragment extends DeleteConfirmationFragment {

        /**
         * Shared by every instance and overwritten by each newInstance call; onTaskSuccessful
         * skips the notification while it is null.
         */
        private static PlayerFileDeleteCallback callback = null;

        /**
         * Static, holding the first entry of the list last given to newInstance. doDelete deletes
         * the first entry of the list read back from the arguments instead, which a restored
         * dialog still has.
         */
        private static FileInfo fileInfo;
        /**
         * Set only by readArguments, and stays null when the arguments lack a fileInfos entry.
         */
        public List<FileInfo> fileInfos;

        /**
         * choicedFileList must hold at least one entry, since its first element is read at once.
         * uriList may be null; then no uriList argument is stored and deletion goes through
         * FileKit.
         */
        public static PlayerFileDeleteFragment newInstance(PlayerFileDeleteCallback fileDeleteCallback, final List<FileInfo> choicedFileList, final List<Uri> uriList) {
            // callback をセット
            callback = fileDeleteCallback;
            // ファイル情報をせっと
            fileInfo = choicedFileList.get(0);

            PlayerFileDeleteFragment result = new PlayerFileDeleteFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("fileInfos", new FileInfoListParcelable(choicedFileList));
            if(null != uriList)
                bundle.putParcelable("uriList", new UriListParcelable(uriList));

            result.setArguments(bundle);

            return result;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The returned dialog is ignored; the AlertDialog built below is the one shown.
            super.onCreateDialog(savedInstanceState);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());

            builder.setTitle(R.string.conf_delete_title);
            builder.setMessage(R.string.conf_delete_mes);

            builder.setPositiveButton(R.string.yes,
                   new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // Only the positive button starts deletion; the negative button just
                           // lets the dialog close.
                           doDelete();
                       }
                   });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            });

            return builder.create();
        }

        /**
         * ファイルの削除処理を開始。
         */
        @Override
        protected void doDelete() {
            // Deletes from the first entry only; showDeleteConfirmation always passes a
            // one-element list.
            new DeleteTask(getActivity(), fileInfos.get(0)).exec();
        }

        /**
         * 自身のフラグメントの引数を読み込む。
         */

        @Override
        public void readArguments() {
            // The superclass arguments are read first; the keys below match those written by
            // newInstance.
            super.readArguments();
            Bundle arguments = getArguments();
            if (arguments != null) {
                FileInfoListParcelable fileinfos = arguments.getParcelable("fileInfos");
                if(null != fileinfos)
                    this.fileInfos = fileinfos.getFileInfos();
                UriListParcelable uriList = arguments.getParcelable("uriList");
                if(null != uriList) {
                    // mUriList is left as it was when the argument is absent; DeleteTask picks its
                    // branch by whether mUriList is null.
                    mUriList = uriList.getUriList();
                }
            }
        }

        /**
         * 選択された単体ファイルを削除する。
         * <p>
         * 選択されたファイルが実ファイルの場合、ファイルを選択されたファイルを削除する。<br>
         * 選択されたファイルがURIの場合、URIに紐づく実ファイルを削除する。
         * </p>
         */
        @SuppressLint("NewApi")
        class DeleteTask extends TaskUtils.CancelableTask<Void, Void> {
            FileKit mFileKit;
            FileInfo mTargetFile;

            public DeleteTask(Activity activity, FileInfo targetFile) {
                super(activity);
                mTargetFile = targetFile;
                // The FileKit is picked once from the target's storage type, so the cancel action
                // in the progress dialog reaches the same instance that is deleting.
                mFileKit = FileKit.getFileKit(activity, targetFile.storageType);
            }

            @Override
            protected Void runBackground(Void... params) throws ExecutionException, InterruptedException,
                    IOException {
                // With URIs, each document is deleted in list order; the first one that reports
                // failure throws, ending the loop with later URIs untouched. Each successful
                // delete is announced through StorageAccess.notifyDeleted.
                if (mUriList == null) {
                    mFileKit.deleteFile(mTargetFile);
                } else {
                    for (Uri uri : mUriList) {
                        boolean deleted = DocumentsContract.deleteDocument(activity.getContentResolver(),
                                uri);
                        if (!deleted)
                            throw new IOException("failed delete file : " + uri);

                        StorageAccess.notifyDeleted(activity, uri);
                    }
                }
                return null;
            }

            @Override
            protected void onTaskSuccessful(Void result) {
                LogMgr.debug("called.");
                if(null != PlayerFileDeleteFragment.callback) {
                    PlayerFileDeleteFragment.callback.notifyFileDelete();
                }
            }

            @Override
            protected void onTaskFailed(Throwable e) {
                LogMgr.warn("error Failed delete file.", e);
                ViewUtils.showErrorDialog(
                        activity, activity.getString(R.string.err_delete_item_failed), ViewUtils.NO_ACTION);
            }

            @Override
            protected void onTaskCancelled() {
                LogMgr.debug("called.");
            }

            @Override
            protected AlertDialog showAlertDialog(ViewUtils.Action action) {
                AlertDialog dialog = ViewUtils.showProgressDialog(
                        activity, PlayerFileDeleteFragment.this.getString(R.string.delete_process),
                        new ViewUtils.Action() {
                            @Override
                            public void action() {
                                // Cancelling the progress dialog both cancels this task and asks
                                // the FileKit to stop, since a FileKit delete may be in progress.
                                DeleteTask.this.cancel(true);
                                mFileKit.cancel();
                            }
                        });
                return dialog;
            }
        } // end of DeleteTask

    }

    /** 削除完了後のコールバック
     */
    public interface PlayerFileDeleteCallback{
        public void notifyFileDelete();
    }


    /**
     * Builds a new one-element list, the shape newInstance expects.
     */
    private static List<FileInfo> getTargetFileInfo(FileInfo fileInfo){
        List<FileInfo> fileInfos = new ArrayList<FileInfo>();
        fileInfos.add(fileInfo);

        return fileInfos;
    }

    public static void showDeleteConfirmation(Activity activity, PlayerFileDeleteCallback callback, FileInfo fileInfo, List<Uri> uriList) {
        PlayerFileDeleteFragment fragment = PlayerFileDeleteFragment.newInstance(callback, getTargetFileInfo(fileInfo), uriList);
        // The fixed tag registers the dialog with the activity's fragment manager.
        fragment.show(activity.getFragmentManager(), "DIALOG_TAG_DELETE");
    }
}
