/*
 * Singleton that posts and clears the app's status-bar notifications for copy progress, music
 * playback, low battery and Wi-Fi discovery, and listens for its own click broadcasts. setup must
 * run first: it stores the context, looks up NotificationManager and registers the receiver that
 * destroy later unregisters. Copy progress uses a builder prepared by setupCopying and reused by
 * each notifyCopying call. The completed and canceled notices post under the same ID, so they
 * replace the progress entry. Clicks routed through getBroadcast come back as ACTION_STATUS_BAR
 * broadcasts, which the receiver unpacks into onClickNotification.
 */
package com.draratro.filemgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.draratro.filemgr.player.music.Music;
import com.draratro.filemgr.util.DebugTool;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;

/**
 * ステータスバーに通知するクラス
 */
public class StatusBarManager {

    /** インスタンスを取得する */
    public static StatusBarManager getInstance() {
        // Returns the eagerly created instance, which is usable only after setup has supplied the
        // context.
        return _instance;
    }

    /** インスタンス */
    static StatusBarManager _instance = new StatusBarManager();

    /** コンテキスト */
    Context context;

    /** 通知マネージャ */
    NotificationManager notifyMgr = null;

    /** 通知クリックのコールバック */
    StatusBarReceiver statusBarReceiver = new StatusBarReceiver();

    /** 通知の一覧 */
    public static final int NOTIFICATION_ID_COPY = 100;
    /**
     * Fixed IDs make each new notify for the same ID replace the earlier notification rather than
     * add another.
     */
    public static final int NOTIFICATION_ID_MUSIC = 101;
    public static final int NOTIFICATION_ID_LOW_BATTERY = 102;

    /**
     * The broadcasts built in getBroadcast and the receiver filter in setup both use this action,
     * so the two must stay equal.
     */
    static final String ACTION_STATUS_BAR = "com.draratro.filemgr.action.STATUS_BAR";

    /** コピー中の通知 */
    Notification.Builder copyingBuilder = null;

    PendingIntent cancelPi;

    /**
     * セットアップ
     *
     * @param c
     */
    public void setup(Context c) {
        context = c;
        notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // コールバックのフィルタ
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STATUS_BAR);
        context.registerReceiver(statusBarReceiver, filter);
    }

    public void destroy() {
        deleteAllNotification();
        // Must pair with a prior setup; unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        context.unregisterReceiver(statusBarReceiver);
    }

    public void setupCopying(PendingIntent clickPi, PendingIntent cancelPi) {
        // Every notifyCopying call reuses this builder. It is ongoing and not auto-cancelled, so
        // the progress notice stays until it is replaced or deleted.
        copyingBuilder = new Notification.Builder(context);
        copyingBuilder.setTicker(context.getString(R.string.copy_start));
        copyingBuilder.setSmallIcon(R.drawable.img_copy_processing);
        copyingBuilder.setAutoCancel(false);
        copyingBuilder.setOngoing(true);
        copyingBuilder.setContentIntent(clickPi);
        this.cancelPi = cancelPi;
    }

    /**
     * コピー中通知
     *
     * @param srcName
     * @param prog
     * @param fileCount
     * @param allCount
     */
    public void notifyCopying(String srcName, int prog, int fileCount, int allCount) {

        LogMgr.trace("called.", srcName, prog, fileCount, allCount);

        // プログレスバーを表示
        String status = String.format(context.getString(R.string.copy_in_progress_num), fileCount, allCount);
        // A new RemoteViews is built on each call, so the cancel button and title are reattached
        // with every update.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.filebrowse_copy_notification);
        contentView.setOnClickPendingIntent(R.id.delete, cancelPi);
        contentView.setTextViewText(R.id.title, status);
        // Overall percent is the whole files done plus the current file's share. For example,
        // fileCount 2, allCount 4 and prog 50 give 200/4 = 50 plus 50/4 = 12, so 62. Integer
        // division truncates, and allCount must be non-zero or this throws ArithmeticException.
        int progress = (fileCount * 100 / allCount) + prog / allCount;
        contentView.setProgressBar(R.id.progress, 100, progress, false);
        // 通知生成
        copyingBuilder.setContent(contentView);
        // copyingBuilder is null before setupCopying and after
        // deleteNotification(NOTIFICATION_ID_COPY) or deleteAllNotification. setupCopying must
        // therefore be called again before further progress updates.
        Notification notification = copyingBuilder.getNotification();
        notifyMgr.notify(NOTIFICATION_ID_COPY, notification);
    }

    /**
     * コピー完了通知
     *
     * @param clickPi
     * @param totalNum
     * @param errNum
     */
    public void notifyCopyCompleted(PendingIntent clickPi, int totalNum, int errNum) {
        Notification.Builder copyCompletedBuilder = new Notification.Builder(context);
        String ticker = context.getString(R.string.copy_completed);
        String title = context.getString(R.string.copy_completed);
        // Any non-zero error count switches both the ticker and the title to the failure text.
        if (errNum != 0) {
            ticker = context.getString(R.string.copy_failed);
            title = context.getString(R.string.copy_failed);
        }
        copyCompletedBuilder.setTicker(ticker);
        copyCompletedBuilder.setContentTitle(title);
        copyCompletedBuilder.setSmallIcon(R.drawable.img_copy_completed);
        copyCompletedBuilder.setAutoCancel(true);
        // A click sends an ACTION_STATUS_BAR broadcast back to the receiver, carrying this ID and
        // the param complete.
        copyCompletedBuilder.setContentIntent(getBroadcast(NOTIFICATION_ID_COPY, "complete"));

        Notification notification = copyCompletedBuilder.getNotification();
        // Posting under NOTIFICATION_ID_COPY replaces the ongoing progress notice with this
        // auto-cancelling one.
        notifyMgr.notify(NOTIFICATION_ID_COPY, notification);
    }

    /**
     * コピー途中キャンセル通知
     *
     * @param clickPi
     */
    public void notifyCopyCanceled(PendingIntent clickPi) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(context.getString(R.string.copy_canceled));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.copy_canceled));
        builder.setSmallIcon(R.drawable.img_copy_completed);
        builder.setAutoCancel(true);
        builder.setContentIntent(clickPi);

        Notification notification = builder.getNotification();
        // Also posted under NOTIFICATION_ID_COPY, so it replaces the progress notice; a click
        // opens the caller's clickPi.
        notifyMgr.notify(NOTIFICATION_ID_COPY, notification);
    }

    /**
     * 音楽再生通知(ピン止め)
     *
     * @param clickPi
     * @param stopPi
     * @param music
     */
    public void notifyMusicPlaying(PendingIntent clickPi, PendingIntent stopPi, Music music) {
        LogMgr.debug("called.", music);
        Notification.Builder musicPlayingBuilder = new Notification.Builder(context);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.player_music_notification);
        contentView.setOnClickPendingIntent(R.id.b_stop, stopPi);
        String title = music.getTitle();
        // A missing tag title falls back to the file name, and a missing artist falls back to the
        // unknown-artist string.
        if (title == null) {
            title = music.getFileInfo().fileName;
        }
        contentView.setTextViewText(R.id.tv_title, title);
        String artist = music.getArtist();
        if (artist == null) {
            artist = context.getString(R.string.unknown_artist);
        }
        contentView.setTextViewText(R.id.tv_artist, artist);

        byte[] ePicByte = music.getEmbeddedPicture();
        if (ePicByte != null) {
            // Embedded artwork bytes are decoded into a bitmap; without them the bundled default
            // artwork is shown.
            Bitmap ePic = BitmapFactory.decodeByteArray(ePicByte, 0, ePicByte.length);
            contentView.setImageViewBitmap(R.id.iv_album_art, ePic);
        } else {
            contentView.setImageViewResource(R.id.iv_album_art, R.drawable.img_player_defaultmusic);
        }

        musicPlayingBuilder.setTicker("");
        musicPlayingBuilder.setSmallIcon(R.drawable.mosra_android);
        musicPlayingBuilder.setContent(contentView);
        musicPlayingBuilder.setAutoCancel(false);
        // The notice is ongoing, not auto-cancelled and posted under a fixed ID. Each new track
        // therefore replaces the same pinned entry until deleteNotification removes it.
        musicPlayingBuilder.setOngoing(true);
        musicPlayingBuilder.setContentIntent(clickPi);

        Notification notification = musicPlayingBuilder.getNotification();
        notifyMgr.notify(NOTIFICATION_ID_MUSIC, notification);
    }

    /**
     * 残量警告通知
     *
     * @param warnLevel
     */
    public void notifyLowBattery(int warnLevel) {
        LogMgr.debug("called.", warnLevel);
        Notification.Builder builder = new Notification.Builder(context);
        // warnLevel fills the format argument of the warning string, which is used for both the
        // ticker and the title.
        builder.setTicker(context.getString(R.string.wrn_low_battery, warnLevel));
        builder.setContentTitle(context.getString(R.string.wrn_low_battery, warnLevel));
        builder.setSmallIcon(R.drawable.mosra_android);
        builder.setAutoCancel(true);
        // A null param is sent, so the receiver passes null to onClickNotification.
        builder.setContentIntent(getBroadcast(NOTIFICATION_ID_LOW_BATTERY, null));

        Notification notification = builder.getNotification();
        notifyMgr.notify(NOTIFICATION_ID_LOW_BATTERY, notification);
    }

    /**
     * 通知がクリックされたときの処理
     *
     * @param notification_id
     * @param param
     */
    void onClickNotification(int notification_id, String param) {
        LogMgr.debug("called.", notification_id, param);

    }

    /**
     * ブロードキャストを使った通知
     *
     * @param notification_id
     * @param param
     * @return
     */
    PendingIntent getBroadcast(int notification_id, String param) {
        // The request code is the notification ID and FLAG_UPDATE_CURRENT is set, so every call
        // for the same ID reuses one PendingIntent and replaces its extras; the last param written
        // wins.
        Intent intent = new Intent(ACTION_STATUS_BAR);
        intent.putExtra("notification_id", notification_id);
        intent.putExtra("param", param);
        // requestCodeには通知IDを使う
        return PendingIntent.getBroadcast(context, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 指定のIDの通知を削除する。
     *
     * @param notification_id
     */
    public void deleteNotification(int notification_id) {
        LogMgr.debug("called.", notification_id);
        // Dropping copyingBuilder for the copy ID forces the next copy to call setupCopying before
        // notifyCopying.
        notifyMgr.cancel(notification_id);
        if (notification_id == NOTIFICATION_ID_COPY) {
            copyingBuilder = null;
        }
    }

    /**
     * すべての通知を削除する。
     */
    public void deleteAllNotification() {
        notifyMgr.cancelAll();
        // Cancels every notification this app posted, including those posted under caller-chosen
        // IDs by notifyPWSDiscovered.
        copyingBuilder = null;
    }

    class StatusBarReceiver extends BroadcastReceiver {

        /**
         * 通知クリックのコールバック
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                LogMgr.debug("action = ", action, intent.getSourceBounds());
                DebugTool.dumpBundle(intent.getExtras());
                // Only ACTION_STATUS_BAR is handled. A missing notification_id arrives as -1 and a
                // missing param as null.
                if (action.equals(ACTION_STATUS_BAR)) {
                    int id = intent.getIntExtra("notification_id", -1);
                    String param = intent.getStringExtra("param");
                    onClickNotification(id, param);
                }
            } catch (Exception e) {
                // Any exception raised while handling the click is caught and reported here rather
                // than escaping onReceive.
                ErrorHandler.fatalErrorToast(context, e);
            }
        }
    }

    /**
     * WiFi発見通知
     *
     * @param ssid
     * @param currentNotifyId
     * @param pendingIntent
     */
    public void notifyPWSDiscovered(String ssid, int currentNotifyId, PendingIntent pendingIntent) {
        LogMgr.debug("called.", ssid);

        Notification.Builder builder = new Notification.Builder(context);

        // The SSID fills the placeholder of the discovery message, which is shown as both ticker
        // and text.
        String message = String.format(context.getString(R.string.status_bar_msg_pws_discovered), ssid);
        builder.setTicker(message);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setSmallIcon(R.drawable.mosra_android);
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);

        Notification notification = builder.getNotification();
        // The caller picks the ID, so distinct IDs give separate entries and reusing one replaces
        // it. Being ongoing, each entry stays until it is deleted by that ID or by
        // deleteAllNotification.
        notifyMgr.notify(currentNotifyId, notification);
    }

}
