/*
 * Base activity for the movie, photo and music player screens, acting on the file at filePosition
 * in fileInfos. onCreate takes the list and position from PlayerShareDataAccess and then clears
 * that shared data. Delete and copy either open dialogs from PlayerFileDelete and PlayerFileCopy,
 * or launch document picker intents whose results come back in onActivityResult, told apart by
 * REQUEST_CODE_PICKER_DELETE and REQUEST_CODE_PICKER_COPY. Sharing starts a chooser built from the
 * file's MIME type. For a non-local movie, RemoteMovieCacheTask first fetches the file into
 * tempShareFile, which is released on failure, on cancel and in onDestroy.
 */
package com.draratro.filemgr.player;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.draratro.filemgr.BaseActivity;
import com.draratro.filemgr.R;
import com.draratro.filemgr.database.CoreDbHelper;
import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.filebrowse.FileInfo;
import com.draratro.filemgr.filebrowse.FileKit;
import com.draratro.filemgr.filebrowse.view.CopyConfirmationFragment;
import com.draratro.filemgr.filebrowse.view.FileInformationFragment;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.EncourageSAFSettingFragment;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.StringUtils;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PlayerBaseActivity extends BaseActivity {

    /**
     * コントロールバーのフェードイン・アウトのアニメーション時間(ms).
     */
    protected static final int CONTROL_FADE_TIME = 250;
    /**
     * コントロールバー非表示までの時間(ms).
     */
    protected static final int CONTROL_HIDE_TIME = 3000;
    /**
     * 動画再生のシークバー制御 シーク間隔.
     */
    protected static final int MOVIE_AUTO_SEEK_INTERVAL = 1000;
    /**
     * 動画再生のシークバー制御 ユーザー操作によるシーク量。
     */
    protected static final int MOVIE_MANUAL_SEEK_AMOUNT = 5000;
    /**
     * 動画再生のシークバー制御 精度。
     */
    protected static final int MOVIE_SEEKBAR_PRECISION = 10000;
    /**
     * PickerUI(コピー)のリクエストコード
     */
    protected static final int REQUEST_CODE_PICKER_COPY = 200;
    /**
     * PickerUI(削除)のリクエストコード
     */
    protected static final int REQUEST_CODE_PICKER_DELETE = 100;
    /**
     * 再生モード
     */
    protected enum PlayerMode {movie, photo, music}

    /**
     * 再生モード
     */
    protected PlayerMode playerMode;

    /**
     * 画面起動用intent action
     */
    protected String action;
    /**
     * ファイルポジション
     */
    protected int filePosition;
    /**
     * ActionBar.
     */
    protected ActionBar actionBar;
    /**
     * 再生対象のファイルリスト
     */
    protected List<FileInfo> fileInfos;

    /**
     * Handed to the copy confirmation dialog; this class never assigns it, and PlayerFileCopy
     * checks it for null before reporting a move.
     */
    protected PlayerFileCopy.PlayerFileCopyCallback copyCallback = null;

    /**
     * Handed to PlayerFileDelete.showDeleteConfirmation on both delete paths; this class leaves it
     * null.
     */
    protected PlayerFileDelete.PlayerFileDeleteCallback deleteCallback = null;

    /**
     * Display name from the "rootDispName" extra. It replaces the subtitle only for local storage,
     * and it stays null when the extra is absent.
     */
    String mRootDispName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 再生画面起動元のIntentアクションを取得
        action = this.getIntent().getAction();
        LogMgr.debug("action", action);

        // ルート選択画面からの表示名の受け取り
        mRootDispName = getIntent().getStringExtra("rootDispName");

        // アクションバーを取得
        actionBar = getActionBar();
        // The up icon, title and subtitle are all set on the action bar, so a window without one
        // fails here at creation rather than on a later call.
        if (actionBar == null) {
            throw new RuntimeException("actionBar is null.");
        }

        // 戻るアイコンを有効にする
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

        // 共有データからファイルリストとポジションを読み込む。
        filePosition = PlayerShareDataAccess.getInstance().getFilePosition();
        // Every menu action reads fileInfos.get(filePosition), so the position must index the list
        // taken in the same handoff.
        fileInfos = PlayerShareDataAccess.getInstance().getFileInfos();
        // 再生画面の起動等に影響を及ぼさなくするため、取り出したデータはクリアする。
        PlayerShareDataAccess.getInstance().clear();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // アクションバーにアイテムを追加
        getMenuInflater().inflate(R.menu.menu_player, menu);

        // SAF→PickerUIへ変更対応として、外部のファイル削除の対応
        boolean isWriteable = false;
        // When no list was handed over, the file counts as not writable and the external delete
        // item is shown.
        if (fileInfos != null) {
            isWriteable = fileInfos.get(filePosition).writable;
        }
        // The picker-based external delete is offered only for files this app cannot write;
        // writable files are deleted through action_delete instead.
        menu.findItem(R.id.action_external_delete).setVisible(!isWriteable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Up just closes the player.
                finish();
                break;
            case R.id.action_external_delete:
                // Unless the user has opted out of the check, a dialog about the picker is shown
                // first; otherwise the document picker opens at once.
                if (!PrefAccess.getInstance().getNoCheckPickerUI()) {
                    final EncourageSAFSettingFragment fragment = EncourageSAFSettingFragment.newInstance(
                            EncourageSAFSettingFragment.PICKERUI_DELETE_PLAYER, null);
                    fragment.show(getFragmentManager(), "DIALOG_TAG_PICKERUI_DELETE");
                } else {
                    goPicker_delete();
                }
                break;
            case R.id.action_delete:
                // 削除
                FileInfo deleteTarget = fileInfos.get(filePosition);
                // Passing null as the Uri list separates this path from the picker path in
                // onActivityResult, which passes the picked Uris for the same FileInfo.
                if (deleteTarget.writable == true) {
                    PlayerFileDelete.showDeleteConfirmation(this, deleteCallback, deleteTarget, null);
                } else {
                    ViewUtils.showInfoDialog(this, getString(R.string.err_cannot_delete_operation), ViewUtils.NO_ACTION);
                }
                break;
            case R.id.action_copy:
                // ファイルコピー処理を呼び出す。
                PlayerFileCopy.showCopyConfirmation(this, copyCallback, fileInfos.get(filePosition));
                break;
            case R.id.action_share:
                // A remote movie has no local file to share, so it is fetched in the background
                // and the chooser starts once the file exists. Any other file uses the prepared
                // shareIntent, and nothing happens while that is null.
                if (playerMode == PlayerMode.movie &&
                        fileInfos.get(filePosition).storageType != FileBrowseActivity.STORAGE_LOCAL) {
                    // 共有用のファイルを取得し、成功したらIntent発行
                    new RemoteMovieCacheTask(this).exec();
                } else if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case R.id.action_information:
                // ファイル情報表示
                final FileInfo fileInfo = fileInfos.get(filePosition);
                FileInformationFragment infoFragment = FileInformationFragment.newInstance(
                        fileInfo.storageType, fileInfo, true);
                infoFragment.show(getFragmentManager(), "info");
                break;
            default:
                break;
        }
        // The superclass still sees every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picker用intentを発行する。
     *
     * @see {@link #onActivityResult(int, int, Intent)}
     */
    public void goPicker_delete() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        // PickerUIで選択した結果が、複数モードの場合、ClipDataに格納されるための対応。
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, REQUEST_CODE_PICKER_DELETE);
    }

    /**
     * Create Documentを発行する。
     */
    public void goPicker_copy(String fileName) {
        // The user creates the target document here; onActivityResult then hands its Uri to the
        // open copy dialog.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        String mimeType = getString(R.string.mime_octet_stream); // 既定値はoctet-stream。

        // ファイルのmimeTypeは、データベースより取得する。
        CoreDbHelper.FileExtensionTable.ExtensionDbInfo extInfo = ExtensionDbClient.getInstance()
                .getExtDbInfo(fileName);
        // For an extension the database does not know, octet-stream stays the type.
        if (extInfo != null) {
            mimeType = extInfo.mimeType;
        }

        // 作成するファイルの情報を設定
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);

        startActivityForResult(intent, REQUEST_CODE_PICKER_COPY);
    }

    /**
     * PickerUI・Create Documentの結果を受け取る。
     * <p>
     * 削除の場合は削除確認ダイアログを表示し、コピーの場合はコピー画面に作成したファイルを通知する。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == REQUEST_CODE_PICKER_DELETE) {
            // 削除処理の場合
            if (resultCode == Activity.RESULT_OK) {
                // A single pick arrives in getData and a multiple pick in ClipData. getData is
                // checked first, so ClipData is used only when it is null. For example, three
                // picked files give a null uri and a ClipData of three items, and all three go
                // into fileUris.
                Uri uri = resultData.getData();
                ClipData clipData = resultData.getClipData();
                // 削除対象のリスト
                List<Uri> fileUris = new ArrayList<Uri>();

                if (uri != null) {
                    // 単一の場合
                    LogMgr.debug("uri", uri);
                    fileUris.add(uri);
                } else if (clipData != null && clipData.getItemCount() >= 1) {
                    // 複数の場合
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uri = item.getUri();
                        LogMgr.debug("uri", uri);
                        fileUris.add(uri);
                    }
                } else {
                    // 処理なし
                    return;
                }

                // 削除確認ダイアログの表示
                PlayerFileDelete.showDeleteConfirmation(this, deleteCallback, fileInfos.get(filePosition), fileUris);
            } else {
                LogMgr.warn("resultCode != RESULT_OK");
            }
        } else if (requestCode == REQUEST_CODE_PICKER_COPY) {
            // コピー処理後の場合
            Uri responseUri = resultData != null ? resultData.getData() : null;
            // The copy dialog is found by the tag PlayerFileCopy shows it under. A cancelled pick
            // still notifies it with a null Uri, the same value goPickerUI sends to return the
            // dialog to its base state.
            Fragment fragment = this.getFragmentManager().findFragmentByTag("DIALOG_TAG_COPY");
            if (fragment != null && fragment instanceof CopyConfirmationFragment) {
                // コピー画面に通知
                CopyConfirmationFragment confirmationFragment = (CopyConfirmationFragment) fragment;
                confirmationFragment.notifyFileCreated(responseUri);
            }
        }
    }

    // 共有処理でのintentの生成、一時ファイルの削除用処理
    // 動画と動画以外で処理が違うが、処理がかぶる場所はこの中でカバーする
    private Intent shareIntent = null;
    // 共有用一時ファイル
    private File tempShareFile = null;

    @Override
    protected void onDestroy() {
        // Releases the cached share file so that it does not outlive the activity.
        super.onDestroy();

        clearTempFile();
    }

    /** このActivity内で使用する共有用Intentを生成する
     * @param fileUri 共有したいファイルのUri
     */
    protected void setShareIntent(Uri fileUri) {
        // A null Uri clears the intent, so the share item then does nothing for files other than
        // remote movies.
        if (fileUri == null) {
            shareIntent = null;
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // File Uri
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);

            // File Uri から Extension を取得する
            CoreDbHelper.FileExtensionTable.ExtensionDbInfo extInfo = ExtensionDbClient.getInstance().getExtDbInfo(
                    fileUri.getPath());
            // The MIME type is looked up by the Uri path. With no match, no chooser is built and
            // sharing is a no-op.
            if (extInfo != null) {
                // mimeType は Extension DBから取得する
                intent.setType(extInfo.mimeType);

                // [共有] メニュー押下時にボトム表示される「アプリ選択ダイアログ」のタイトル文字列
                shareIntent = Intent.createChooser(intent,
                        getString(R.string.menu_item_share));
            } else {
                // Extension が取得できない場合はIntentが生成できないのでnullとする
                shareIntent = null;
            }
        }
    }

    /**
     * コントロールバーのアニメーション
     */
    protected AlphaAnimation controlfadeInAnim = null;
    protected AlphaAnimation controlfadeOutAnim = null;

    protected LinearLayout controlLayout;

    /**
     * コントロールバーのアニメーションの設定。
     */
    protected void loadControlPanel() {
        // The two fades are opposite alpha ramps, each CONTROL_FADE_TIME (250 ms) long. Both
        // fields start null, so this must run before either animation is used.
        controlfadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        controlfadeInAnim.setDuration(CONTROL_FADE_TIME);
        controlfadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        controlfadeOutAnim.setDuration(CONTROL_FADE_TIME);
    }

    /**
     * アクションバーのTitle設定
     *
     * @param storageType ストレージタイプ
     */
    protected void setActionBarTitle(int storageType) {

        // playerMode must be set before this is called, because a switch on a null enum throws a
        // NullPointerException.
        switch (playerMode) {
            case photo:
                actionBar.setTitle(getString(R.string.browse_photo));
                break;
            case movie:
                actionBar.setTitle(getString(R.string.browse_video));
                break;
            case music:
                actionBar.setTitle(getString(R.string.browse_music));
                break;
            default:
                break;
        }

        // ActionBarのSubTitle表示更新
        setActionBarSubtitle(storageType);
    }

    /**
     * アクションバーのSubTitle設定
     *
     * @param storageType ストレージタイプ
     */
    protected void setActionBarSubtitle(int storageType) {

        String subTitle = StringUtils.getStorageTypeString(this, storageType);
        // For local storage, a root display name passed by the launching screen wins over the
        // generic storage-type label.
        if(storageType == FileBrowseActivity.STORAGE_LOCAL && mRootDispName != null){
            subTitle =  mRootDispName;
        }
        actionBar.setSubtitle(subTitle);
    }

    /**
     * 共有用に生成していた一時ファイルを削除する
     */
    private void clearTempFile() {
        // The file is released and the field nulled, so repeat calls do nothing and the next
        // remote share fetches the file again.
        if (tempShareFile != null) {
            // 一時ファイルを削除
            TemporaryFileManager.getInstance().releaseFile(tempShareFile);

            tempShareFile = null;
        }
    }

    /**
     * 共有用に保存していたファイルのUriからIntentを発行する
     */
    private void sendShareIntent() {
        // No chooser starts when nothing was fetched or when the file's extension has no MIME
        // type.
        if (tempShareFile != null) {
            setShareIntent(Uri.fromFile(tempShareFile));
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
        }
    }

    /**
     * Fetches the current remote movie on a background thread while a loading message shows, then
     * starts the share chooser. Failure and cancel both drop the cached file.
     */
    class RemoteMovieCacheTask extends TaskUtils.CancelableTask<Void, Void> {
        public RemoteMovieCacheTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setMessage(getString(R.string.loading_process));
        }

        @Override
        protected Void runBackground(Void... params)
                throws IOException, ExecutionException, InterruptedException {
            LogMgr.debug("called.");
            // A file cached by an earlier share is reused rather than fetched again, until it is
            // released on failure, on cancel or in onDestroy.
            if (tempShareFile == null) {
                // 共有用のファイルの再取得
                FileInfo fileInfo = fileInfos.get(filePosition);
                tempShareFile = FileKit.getFileKit(PlayerBaseActivity.this, fileInfo.storageType)
                        .getFile(fileInfo, "video");
            }
            return null;
        }

        @Override
        protected TaskUtils.TaskResult<Void> doInBackground(Void... params) {
            TaskUtils.TaskResult<Void> result;
            try {
                // An ExecutionException hands its cause to onTaskFailed, an IOException itself;
                // onTaskFailed branches on that type.
                result = createSuccessfulResult(runBackground(params));
            } catch (ExecutionException e) {
                result = createFailedResult(e.getCause());
            } catch (IOException e) {
                result = createFailedResult(e);
            } catch (InterruptedException e) {
                // An interrupt becomes a cancelled result rather than a failure.
                result = createCancelledResult();
            }
            return result;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            LogMgr.debug("called.");
            // Intentを発行する
            sendShareIntent();
        }

        @Override
        protected void onTaskFailed(Throwable error) {
            super.onTaskFailed(error);

            // ファイルの作成に失敗したときはファイルの削除
            clearTempFile();
            // An I/O error (a failed download) is reported as a network connection error. Any
            // other error goes to the fatal error handler.
            if (error instanceof IOException) {
                LogMgr.warn("error failed fileDownload", error);
                ViewUtils.showErrorDialog(PlayerBaseActivity.this, getString(R.string.err_not_connect_network), ViewUtils.NO_ACTION);
            } else {
                ErrorHandler.fatalError(PlayerBaseActivity.this, error);
            }
        }

        @Override
        protected void onTaskCancelled() {
            // A cancelled fetch may have left a partial file, so it is released like a failed one.
            LogMgr.debug("called.");
            // キャンセルされた場合も、ファイルの削除
            clearTempFile();
        }
    }

    /**
     * 音楽再生のシークバー制御。1秒おきにシークし、シークバーの表示を制御する。
     */
    public static final int MUSIC_AUTO_SEEK_INTERVAL = 1000;
    /**
     * 音楽再生の早送り・巻き戻しのシーク量とシーク間隔。
     */
    public static final int MUSIC_FAST_SEEK_AMOUNT = 5000;
    /**
     * Fast forward and rewind jump 5000 ms every 500 ms, so holding the control moves through the
     * track at 10 seconds per second.
     */
    public static final int MUSIC_FAST_SEEK_INTERVAL = 500;

    /**
     * スレッド処理実装時のdelay
     */
    public static final int MUSIC_PLAYER_THREAD_DELAY = 1000;

}
