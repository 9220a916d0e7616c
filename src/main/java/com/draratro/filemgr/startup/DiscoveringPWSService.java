/*
 * Runs PWS searches in the background on a Timer and turns the results into status-bar
 * notifications. Each tick posts a fresh DiscoverFlow in background mode to the UI thread. That
 * flow calls back notifyPWSDiscovered() for each device, then hideAllPWSDiscovered() or
 * hideDisappearedPWS() when the search ends. mNotifyList maps device names to notification IDs and
 * is changed inside runnables posted to the UI thread. The timer period switches from 5 s to 30 s
 * once a device is found, and back to 5 s when a search finds nothing or fails.
 */
package com.draratro.filemgr.startup;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.webapi.DiscoverPws;
import com.draratro.filemgr.webapi.PwsManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoveringPWSService extends Service {

    /**
     * Milliseconds before the first tick of each newly scheduled timer.
     */
    static final int DELAY_TIME = 3000;

    static final int TIME_INTERVAL_LONG = 30000;

    static final int TIME_INTERVAL_SHORT = 5000;

    /**
     * True while the 5-second schedule is active; notifyPWSDiscovered() and hideAllPWSDiscovered()
     * flip it when they swap the timer.
     */
    boolean isTimeIntervalShort = true;

    /**
     * Last notification ID taken from PrefAccess; it also serves as the PendingIntent request
     * code.
     */
    int currentNotifyId;

    /** 通知を表示したPWSのリスト */
    HashMap<String, Integer> mNotifyList = new HashMap<String, Integer>();

    Context context;

    Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Starting from the stored ID keeps notification IDs growing across service restarts.
        currentNotifyId = PrefAccess.getInstance().getCurrentNotifyID();
        context = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // バックグラウンド時にPWSを検索し通知を表示する。3秒後から5秒間隔で実行される。
        // Every onStartCommand() creates a new Timer, and stops the one an earlier start made.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new DiscoveringPWSTask(), DELAY_TIME, TIME_INTERVAL_SHORT);

        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        // Resetting the mode and clearing the map means the next start begins with the short
        // interval and may notify again for the same devices.
        isTimeIntervalShort = true;
        mNotifyList.clear();
        super.onDestroy();
    }

    /**
     * 検索Taskの処理
     *
     */
    class DiscoveringPWSTask extends TimerTask {

        @Override
        public void run() {
            // The Timer thread only posts; the flow and its search are built and started on the UI
            // thread. Each tick uses a new DiscoverFlow, so its pwsList holds only that search's
            // results.
            UiThreadHandler.runOnUiThread(context, new Runnable() {

                @Override
                public void run() {
                    DiscoverFlow discoverFlow = new DiscoverFlow(DiscoveringPWSService.this);
                    discoverFlow.setStartFromBg(true);
                    discoverFlow.start();
                }
            });
        }
    }

    void notifyPWSDiscovered(final DiscoverPws.OnBoardResponse res) {

        UiThreadHandler.runOnUiThread(context, new Runnable() {

            @Override
            public void run() {

                // 検索されたPWSは通知がある場合または接続済みである場合は、通知しない
                boolean isNotified = false;
                // A device counts as already notified when its name is a key in mNotifyList.
                for (String key : mNotifyList.keySet()) {
                    if (TextUtils.equals(key, res.deviceName)) {
                        isNotified = true;
                        break;
                    }
                }
                boolean isConnected = false;
                if (PwsManager.getInstance().getConnectedPws() != null) {
                    isConnected = TextUtils.equals(
                            res.deviceName,
                            PwsManager.getInstance().getConnectedPws().deviceName);
                }

                // Example: with stored ID 7, the device maps to 7, notification 7 is posted, and 8
                // is saved for the next one.
                if (!isNotified && !(isConnected == true)) {
                    currentNotifyId = PrefAccess.getInstance().getCurrentNotifyID();
                    mNotifyList.put(res.deviceName, currentNotifyId);

                    Intent intent = new Intent(DiscoveringPWSService.this, StartUpActivity.class);
                    intent.putExtra("notify_selected", true);
                    intent.putExtra("on_board_response", res);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Using the notification ID as request code keeps each PendingIntent distinct,
                    // so each one carries its own on_board_response extra.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            DiscoveringPWSService.this, currentNotifyId, intent, 0);
                    StatusBarManager.getInstance().notifyPWSDiscovered(
                            res.deviceName, currentNotifyId, contentIntent);

                    // notify idは毎回変わるので、カウントを増やしておく。
                    PrefAccess.getInstance().setCurrentNotifyID(currentNotifyId + 1);
                }
            }
        });

        // This runs on the caller's thread, not in the posted runnable. In short mode a find
        // replaces the timer with a 30-second one that first fires 3 s later; in long mode the
        // schedule is left alone.
        if (isTimeIntervalShort) {

            timer.cancel();

            // PWSを検出したので検索間隔を長くする
            timer = new Timer();
            timer.schedule(new DiscoveringPWSTask(), DELAY_TIME, TIME_INTERVAL_LONG);

            // lapse frame : 3s->30s->30s->30s->...
            isTimeIntervalShort = false;
        }
    }

    void hidePWSDiscovered(final String pwsSSID) {

        UiThreadHandler.runOnUiThread(context, new Runnable() {

            @Override
            public void run() {

                Integer idx = mNotifyList.get(pwsSSID);
                if (idx != null) {
                    // Only the notification is deleted here; the map entry stays in mNotifyList.
                    StatusBarManager.getInstance().deleteNotification(idx.intValue());
                }
            }
        });
    }

    void hideAllPWSDiscovered() {

        UiThreadHandler.runOnUiThread(context, new Runnable() {

            @Override
            public void run() {

                for (String key : mNotifyList.keySet()) {
                    int idx = mNotifyList.get(key).intValue();
                    StatusBarManager.getInstance().deleteNotification(idx);
                }
                mNotifyList.clear();
            }
        });

        // A search that finds nothing or fails returns a long-interval timer to the 5-second
        // schedule.
        if (!isTimeIntervalShort) {
            timer.cancel();

            timer = new Timer();
            timer.schedule(new DiscoveringPWSTask(), DELAY_TIME,
                    TIME_INTERVAL_SHORT);

            // lapse pase : 3s->5s->5s->5s->...
            isTimeIntervalShort = true;
        }
    }

    public void hideDisappearedPWS(final List<DiscoverPws.OnBoardResponse> pwsList) {

        UiThreadHandler.runOnUiThread(context, new Runnable() {

            @Override
            public void run() {

                // 検索結果にないPWSの通知を削除
                Iterator<Map.Entry<String, Integer>> itr = mNotifyList.entrySet().iterator();
                // Entries are removed through the iterator so the map can shrink while it is
                // walked; names found in pwsList are kept.
                while (itr.hasNext()) {
                    Map.Entry<String, Integer> entry = itr.next();

                    String key = entry.getKey();

                    boolean isExisted = false;
                    for (int i = 0; i < pwsList.size(); i++) {
                        if (TextUtils.equals(pwsList.get(i).deviceName, key)) {
                            isExisted = true;
                            break;
                        }
                    }

                    if (isExisted) {
                        continue;
                    } else {
                        hidePWSDiscovered(key);
                        itr.remove();
                    }
                }
            }
        });

    }
}
