/*
 * Runs a batch copy or move of files in a background task while keeping a status-bar notification
 * up to date. onStartCommand takes the source list from CopyDataAccess and the destination and
 * mode from the intent extras, builds a FileCopy that reports back through copyProgress and
 * progress, then starts a CopyTask that copies each file in turn. Those callbacks only write the
 * file name, percentage and count fields. A Timer reads those fields once per second and posts the
 * notification on the UI thread while the task is running. Intents carrying the two notification
 * actions cancel the copy or clear the canceled notice.
 */
package com.draratro.filemgr.filebrowse;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.webapi.ProgressListener;
import com.draratro.filemgr.webapi.WebApiClient;

import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * コピーを行うService
 */
public class CopyService extends Service implements FileCopy.CopyListener, ProgressListener {
    /**
     * Created on each copy start and null until the first one, which copyCancel checks, so a
     * cancel or destroy before any copy does nothing.
     */
    FileCopy mFileCopy;
    List<FileInfo> mSourceFiles;
    String mDestinationDirectory;
    boolean mIsMove;
    String mCopyingFileName;
    /**
     * Percentage of the current file, set by progress and reset to 0 by copyProgress on each file
     * change; read from the UI thread through updateNotification.
     */
    int mPercent;
    /**
     * Files finished so far, raised by one per completed callback and shown against mTotalCount,
     * which comes from the totalFileCount extra rather than from the list size.
     */
    int mCopyCount;
    int mTotalCount;
    /**
     * Start id of the latest copy request, passed to stopSelf when the task ends so the service is
     * not stopped while a newer request is pending.
     */
    int mStartId;

    Handler mHandler = new Handler();
    Notification.Builder mBuilder;
    /**
     * Drives updateNotification every second; null until the first startNotification.
     */
    Timer timer;
    CopyTask mCopyTask;

    @Override
    public void onCreate() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        return null;
    }

    /*
     * Intentのアクションにより、以下の処理を行います。
     * - 1. COPY_NOTIFICATION: コピーのキャンセル
     * - 2. COPY_NOTIFICATION_CANCELED: キャンセル通知の削除
     * - それ以外: コピーの開始
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        int ret = START_STICKY;
        LogMgr.debug(getClass().getSimpleName() + ":called.");

        // Tapping cancel on the progress notification arrives here; copyCancel stops the running
        // task, and its onTaskCancelled then swaps in the canceled notice.
        if (intent.getAction() != null && intent.getAction().equals("com.draratro.filemgr.action.COPY_NOTIFICATION")) {
            // 1.キャンセル動作
            copyCancel();
            stopSelf(startId);

        } else if (intent.getAction() != null
                && intent.getAction().equals("com.draratro.filemgr.action.COPY_NOTIFICATION_CANCELED")) {
            // 2.キャンセル通知の動作
            stopNotification();
            stopSelf(startId);

        } else {
            mStartId = startId;
            // The file list is handed over through the CopyDataAccess singleton rather than
            // through the intent, and init is called right after reading it, so the list must be
            // stored there before this service is started.
            CopyService.this.mSourceFiles = CopyDataAccess.getInstance().getFileInfos();
            CopyDataAccess.getInstance().init();

            int sourceStorage = intent.getIntExtra("sourceStorage", 0);
            int destinationStorage = intent.getIntExtra("destinationStorage", 0);
            mDestinationDirectory = intent.getStringExtra("destinationDirectory");
            Uri destinationUri = intent.getData();
            // 自動で判断するか？
            boolean isAuto = intent.getBooleanExtra("isAuto", false);
            mIsMove = intent.getBooleanExtra("isMove", false);
            String host = intent.getStringExtra("host");
            // Used only for display; the loop copies whatever mSourceFiles holds.
            mTotalCount = intent.getIntExtra("totalFileCount", 0);

            WebApiClient client = null;
            // A WebApiClient is made only when a host extra is present; otherwise FileCopy gets
            // null.
            if (host != null) {
                client = new WebApiClient(getApplicationContext(), host);
            }

            // This service is passed twice, as the CopyListener for per-file events and as the
            // ProgressListener for the percentage within a file.
            mFileCopy = FileCopy.createInstance(getApplicationContext(), client, sourceStorage,
                    destinationStorage, destinationUri, isAuto, CopyService.this, CopyService.this);

            startNotification();

            // コピースレッド 開始
            mCopyTask = new CopyTask();
            mCopyTask.exec();

            // Copy starts return START_NOT_STICKY, so a killed service is not restarted for this
            // request; the two notification actions keep START_STICKY.
            ret = START_NOT_STICKY;
        }

        return ret;
    }

    @Override
    public void onDestroy() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        // The timer is stopped before cancelling so no further tick queues an update after
        // destroy.
        if (timer != null) {
            timer.cancel();
        }
        copyCancel();
        super.onDestroy();
    }

    /**
     * ノーティフィケーションバーへの表示準備を行う
     */
    void startNotification() {
        // 「キャンセル」が選択された時の処理を登録
        PendingIntent pi = createIntent("com.draratro.filemgr.action.COPY_NOTIFICATION");
        StatusBarManager.getInstance().setupCopying(null, pi);
        // Posts the first notification with an empty file name and the current counters before the
        // timer takes over.
        StatusBarManager.getInstance().notifyCopying("", mPercent, mCopyCount, mTotalCount);

        /**
         * Timerで定期更新します
         */
        // A copy started while another runs replaces the other's timer, which is stopped first.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first run has delay 0, then one run every 1000 ms on the Timer's own thread, which
        // is why updateNotification hops to the UI thread.
        timer.schedule(new UpdateNotificationTask(), 0, 1000);
    }

    /**
     * ノーティフィケーションバーの表示及び更新を行う
     */
    void updateNotification() {
        UiThreadHandler.runOnUiThread(getApplicationContext(), new Runnable() {
            @Override
            public void run() {
                // AsyncTaskの状態を判断し、RUNNINGではない場合には処理を行わない
                if (mCopyTask != null
                        && mCopyTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    StatusBarManager.getInstance().notifyCopying(mCopyingFileName, mPercent,
                            mCopyCount, mTotalCount);
                }
            }
        });
    }

    /**
     * ノーティフィケーションバーの表示及び更新を終了する
     */
    void stopNotification() {
        if (timer != null) {
            timer.cancel();
        }
        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_COPY);
    }

    /**
     * キャンセルした旨の通知を表示する
     */
    private void showCanceledNotification() {
        PendingIntent pi = createIntent("com.draratro.filemgr.action.COPY_NOTIFICATION_CANCELED");
        StatusBarManager.getInstance().notifyCopyCanceled(pi);
    }

    /*
     * ProgressListenerの動作です。
     */
    @Override
    public void progress(int percent) {
        LogMgr.trace("percent", percent);
        // Only stores the value; the notification picks it up on the next timer tick, so changes
        // between ticks are not shown one by one.
        if (mPercent != percent) {
            mPercent = percent;
        }
    }

    /*
     * CopyListenerの動作です。
     */
    @Override
    public void copyProgress(String fileName, boolean isCompleted) {
        LogMgr.debug("called.", fileName, isCompleted);
        // コピーしているファイル名を更新
        mCopyingFileName = fileName;

        // ファイル毎のプログレスの初期化
        mPercent = 0;

        // Callbacks with isCompleted false only switch the shown file name; a completed one raises
        // the count and posts an immediate update on top of the timer ticks.
        if (isCompleted) {
            mCopyCount++;
            updateNotification();
        }
    }

    /**
     * クリックされた場所に対するIntentを作成する。
     * @param action クリックされた場所(COPY_NOTIFICATION, COPY_NOTIFICATION_CANCELED)
     * @return 作成したIntent
     */
    PendingIntent createIntent(String action) {
        Intent intent = new Intent(getApplicationContext(), CopyService.class);
        intent.setAction(action);
        // Both actions use request code 0 and flags 0; the intents differ by action, which is
        // enough for them to be distinct PendingIntents.
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * コピーをキャンセルする
     */
    void copyCancel() {
        LogMgr.debug("called.");

        if (mFileCopy == null) {
            return;
        }
        // When the task is running, mFileCopy.cancel stops the file in progress and cancel(true)
        // marks the task so the loop exits at its next check; clearing mCopyTask then stops
        // updateNotification from posting.
        if (TaskUtils.isRunningTask(mCopyTask)) {
            mFileCopy.cancel();
            mCopyTask.cancel(true);
            mCopyTask = null;
        }
    }

    /**
     * コピータスク
     */
    class CopyTask extends TaskUtils.BaseTask<Void, Void> {

        @Override
        protected Void runBackground(Void... params) {
            LogMgr.debug("called.");

            // Cancellation is checked only between files; a file already under way is stopped
            // through mFileCopy.cancel instead.
            for (ListIterator<FileInfo> it = mSourceFiles.listIterator(); it.hasNext();) {
                // キャンセルチェック
                if (isCancelled()) {
                    break;
                }

                // コピー実行
                FileInfo sourceFile = it.next();
                // Per-file failures are not seen here; FileCopy counts them in mFailedCount, which
                // is read when the task succeeds.
                mFileCopy.copy(sourceFile, mDestinationDirectory, mIsMove);
            }

            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            LogMgr.debug("called.");

            // コピー処理後の処理
            timer.cancel();

            // コピー完了の通知
            StatusBarManager.getInstance().notifyCopyCompleted(null,
                    mTotalCount, mFileCopy.mFailedCount);

            // The completed notification shows mTotalCount and FileCopy's failure count; stopSelf
            // then stops the service only if no newer start request arrived after mStartId was
            // recorded.
            stopSelf(mStartId);
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");

            // Unlike the success path, the progress notification is removed and replaced by the
            // canceled notice, whose tap sends COPY_NOTIFICATION_CANCELED back to onStartCommand
            // to clear it.
            timer.cancel();
            stopNotification();
            showCanceledNotification();
            stopSelf(mStartId);
        }
    }

    /**
     * ノーティフィケーション更新タイマータスク
     */
    class UpdateNotificationTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread; updateNotification moves the actual notification work to
            // the UI thread.
            updateNotification();
        }
    }

}
