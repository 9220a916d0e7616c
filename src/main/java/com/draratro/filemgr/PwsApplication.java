/*
 * Process-wide entry point that publishes itself in a static field and then initialises each
 * app-wide singleton in a fixed sequence. It then prepares the USB discovery service intent and
 * starts its alarm when preferences allow. getPendingIntent hands out the service intent built
 * here.
 */
package com.draratro.filemgr;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.draratro.filemgr.database.ExtensionDbClient;
import com.draratro.filemgr.database.ThumbnailCacheManager;
import com.draratro.filemgr.filebrowse.CopyDataAccess;
import com.draratro.filemgr.player.PlayerShareDataAccess;
import com.draratro.filemgr.player.music.MusicPlayer;
import com.draratro.filemgr.player.photo.PhotoViewer;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.sysbususb.AlarmManagerUtils;
import com.draratro.filemgr.sysbususb.DiscoverUSBService;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.webapi.PwsManager;

/**
 * 本アプリのエントリポイント
 */
public class PwsApplication extends Application {

    /** インスタンス */
    public static PwsApplication mPwsApplication;

    private PendingIntent mDiscoverUsbPendingIntent;

    @Override
    public void onCreate() {
        LogMgr.info("FileManager start");
        super.onCreate();
        // Published first, so code running during the setup calls below can already reach the
        // application through the static field.
        mPwsApplication = this;
        // アプリケーション固有スレッドに使うハンドラを作成
        UiThreadHandler.setup();
        // アプリ全体設定
        PrefAccess.getInstance().setup(this);
        // PWSManager
        PwsManager.getInstance().setup(this);
        // 拡張子データベース
        ExtensionDbClient.getInstance().setup(this);
        // サムネイルキャッシュ
        ThumbnailCacheManager.getInstance().setup(this);
        // 一時ファイルの無駄遺い対策
        TemporaryFileManager.getInstance().setup(this);

        // ステータスバー関連設定
        StatusBarManager.getInstance().setup(this);
        // コピーの引継ぎ
        CopyDataAccess.getInstance().setup();
        // 音楽プレイヤー
        MusicPlayer.getInstance().setup(this);
        // フォトプレイヤー
        PhotoViewer.getInstance().setup(this);
        // 画像共有
        PlayerShareDataAccess.getInstance().setup();

        // 定期実行用のPendingIntentを作成
        Intent myIntent = new Intent(this, DiscoverUSBService.class);
        // Uses request code 0 and no flags, and targets DiscoverUSBService. The result is kept for
        // getPendingIntent, which returns null until onCreate has run.
        mDiscoverUsbPendingIntent = PendingIntent.getService(this, 0, myIntent, 0);
        // 設定からUSB接続が「する」の場合と定期実行が「する」の場合のみアラーム起動
        if (PrefAccess.getInstance().isAutoExecSelected()) {
            if (PrefAccess.getInstance().isUSBServiceAllowed()) {
                AlarmManagerUtils.startAlarm(this);
            }
        }
    }

    /**
     * 定期実行用のPendingIntent取得
     *
     * @return PendingIntent
     */
    public PendingIntent getPendingIntent() {
        return mDiscoverUsbPendingIntent;
    }

}
