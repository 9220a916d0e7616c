/*
 * Shows the copy confirmation dialog for the single file a player shows, and runs the copy.
 * showCopyConfirmation wraps the file in a one-item list and shows PlayerFileCopyFragment under
 * the tag "DIALOG_TAG_COPY", the tag PlayerBaseActivity.onActivityResult looks up to deliver a
 * created document's Uri. doCopy builds a FileCopy for the chosen destination and starts CopyTask,
 * which copies or moves the file in the background. A successful move is reported through
 * PlayerFileCopyCallback.notifyFileDelete, read from a static field that the latest newInstance
 * call sets.
 */
package com.draratro.filemgr.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileCopy;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileInfoListParcelable;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.view.CopyConfirmationFragment;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.EncourageSAFSettingFragment;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PlayerFileCopy {

    /**
     * コピー確認画面のフラグメント生成、表示
     *
     * @param copyCallback コールバック
     * @param fileInfo ファイル情報
     */
    public static void showCopyConfirmation(Activity activity, PlayerFileCopyCallback copyCallback, FileInfo fileInfo) {
        PlayerFileCopyFragment fragment = PlayerFileCopyFragment.newInstance(copyCallback, getTargetFileInfo(fileInfo));
        fragment.show(activity.getFragmentManager(), "DIALOG_TAG_COPY");
    }

    /**
     * ターゲットファイル情報リスト取得
     *
     * @param fileInfo ファイル情報
     */
    private static List<FileInfo> getTargetFileInfo(FileInfo fileInfo) {
        List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
        fileInfoList.add(fileInfo);

        return fileInfoList;
    }

    public static class PlayerFileCopyFragment extends CopyConfirmationFragment {

        /**
         * Static and absent from the arguments, so each newInstance call overwrites it for every
         * instance of this fragment.
         */
        private static PlayerFileCopyCallback callback;
        private CopyTask mCopyTask;

        private FileCopy mFileCopy;

        /**
         * コンストラクタと同じ機能をするメソッド。
         *
         * @param copyCallback コールバック
         * @param copyFileList ファイルリスト
         * @return このクラスのインスタンス
         */
        public static PlayerFileCopyFragment newInstance(PlayerFileCopyCallback copyCallback, List<FileInfo> copyFileList) {
            callback = copyCallback;
            PlayerFileCopyFragment fragment = new PlayerFileCopyFragment();
            Bundle args = new Bundle();
            // The storage type comes from the first file. getTargetFileInfo always builds a
            // one-item list, so this is the only file.
            args.putInt("storage_type", copyFileList.get(0).storageType);
            args.putParcelable("fileInfos", new FileInfoListParcelable(copyFileList));
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * コピー場所選択画面の後処理。
         */
        @Override
        protected void doCopy() {
            // apiClient取得
            WebApiClient apiClient = PwsManager.getInstance().getWebClient();
            // mFileCopy must exist before CopyTask runs, because both runBackground and
            // onTaskSuccessful use it. Only the first source file is copied.
            mFileCopy = FileCopy.createInstance(getActivity(), apiClient, this.mSourceFiles.get(0).storageType,
                    this.mDestinationStorage, this.mDestinationUri,
                    this.mIsAuto, null, null);
            mCopyTask = new CopyTask(getActivity(), this.mSourceFiles.get(0), this.mTargetFolder);
            mCopyTask.exec();
        }

        /**
         * コピーキャンセルイベント。
         */
        private void copyCancel() {
            LogMgr.debug("called.");
            // Cancelling is only done while the task runs; the FileCopy and the task are each
            // cancelled.
            if (mFileCopy != null && TaskUtils.isRunningTask(mCopyTask)) {
                mFileCopy.cancel();
                mCopyTask.cancel(true);
            }
        }

        /**
         * PickerUIへ遷移させる
         */
        @Override
        public void goPickerUI() {
            // The picker creates exactly one document, so only a single source that is not a
            // directory can take this path.
            if (this.mSourceFiles.size() == 1 && !this.mSourceFiles.get(0).isDirectory) {
                // 選択ファイルが単一の場合
                if (!PrefAccess.getInstance().getNoCheckPickerUI()) {
                    // PickerUI利用確認ダイアログの表示
                    final EncourageSAFSettingFragment fragment = EncourageSAFSettingFragment.newInstance(
                            EncourageSAFSettingFragment.PICKERUI_COPY_PLAYER, mSourceFiles.get(0).fileName);
                    fragment.show(getFragmentManager(), "DIALOG_TAG_COPY");
                } else {
                    // 保存場所選択ダイアログの表示
                    ((PlayerBaseActivity) getActivity()).goPicker_copy(this.mSourceFiles.get(0).fileName);
                }
            } else {
                // 複数選択、フォルダ選択はエラーとする
                ViewUtils.showInfoDialog(getActivity(), getString(R.string.msg_cannot_multiple_copy), ViewUtils.NO_ACTION);
                // 画面をベースのUIに戻す
                notifyFileCreated(null);
            }
        }

        private class CopyTask extends TaskUtils.CancelableTask<Void, Void> {

            FileInfo mSourceFile;
            String mTargetFolder;
            boolean mIsMove;

            public CopyTask(Activity activity, FileInfo sourceFile, String targetFolder) {
                super(activity);
                mSourceFile = sourceFile;
                mTargetFolder = targetFolder;
                // Move mode is read when the task is built, so changing the checkbox afterwards
                // has no effect on this copy.
                mIsMove = mMoveCheckBox.isChecked();
            }

            @Override
            protected Void runBackground(Void... params) throws ExecutionException,
                    InterruptedException {
                LogMgr.debug("called.");

                // With automatic sorting, the destination's sort folders are created before the
                // copy.
                if (mIsAuto) { // 自動分類
                    FileKit fileKit = FileKit.getFileKit(activity, mDestinationStorage);
                    fileKit.createAutoDirectory();
                }

                // コピー実行
                mFileCopy.copy(mSourceFile, mTargetFolder, mIsMove);
                return null;
            }

            @Override
            protected void onTaskSuccessful(Void result) {
                LogMgr.debug("called.");
                // 失敗件数をチェック
                if (mFileCopy.mFailedCount != 0) {
                    ViewUtils.showErrorDialog(activity,
                            activity.getString(R.string.err_copy_abort_unexpected_player),
                            ViewUtils.NO_ACTION);
                } else {
                    // 移動の場合は削除を通知する
                    if (mIsMove) {
                        if (callback != null) {
                            callback.notifyFileDelete();
                        }
                    }
                }
            }

            @Override
            protected void onTaskFailed(Throwable error) {
                // Any exception, whether from creating folders or from the copy, is handled like a
                // cancel and shown as an aborted copy.
                LogMgr.warn("error failed create auto directory.", error);
                // コピーがキャンセルされたことにする
                copyCancel();
                ViewUtils.showErrorDialog(activity,
                        activity.getString(R.string.err_copy_abort_unexpected_player),
                        ViewUtils.NO_ACTION);
            }

            @Override
            protected AlertDialog showAlertDialog(ViewUtils.Action cancelAction) {
                // The progress dialog's cancel action calls copyCancel instead of the cancelAction
                // passed in.
                AlertDialog progressDialog = ViewUtils.showProgressDialog(activity, getString(R.string.copy_in_progress), new ViewUtils.Action() {

                    @Override
                    public void action() {
                        copyCancel();
                    }
                });
                return progressDialog;
            }

        }
    }

    /**
     * Told when a move has finished, meaning the source file has been removed from its original
     * place.
     */
    public interface PlayerFileCopyCallback {
        public void notifyFileDelete();
    }
}
