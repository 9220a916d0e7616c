/*
 * Holds the intent action strings for stopping music, showing the music player, and the copy
 * notification and its cancellation, so senders and receivers use the same text.
 */
package com.draratro.filemgr.util;

/**
 * インテントキーを設定する定数のクラスです。
 */
public class FPIntent {

    public static final String ACTION_STOP_MUSIC = "com.draratro.filemgr.action.STOP_MUSIC";
    public static final String ACTION_SHOW_MUSIC_PLAYER = "com.draratro.filemgr.action.SHOW_MUSIC_PLAYER";
    public static final String NOTIFICATION_ACTION = "com.draratro.filemgr.action.COPY_NOTIFICATION";
    public static final String NOTIFICATION_ACTION_CANCELED = "com.draratro.filemgr.action.COPY_NOTIFICATION_CANCELED";
}
