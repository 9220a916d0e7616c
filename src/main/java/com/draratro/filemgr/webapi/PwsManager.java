/*
 * Process-wide holder of the connected PWS, its WebApiClient and a battery and clock monitor.
 * setup must supply a Context before connectedPws or a monitor run, since both use it. The
 * monitor's runnables first run on the caller's thread, then repost themselves to the UI thread
 * after their polling delays. Each run asks clientIfCurrent, so stopping or replacing the monitor
 * ends the loops on their next turn without cancelling anything.
 */
package com.draratro.filemgr.webapi;

import android.content.Context;

import com.draratro.filemgr.R;
import com.draratro.filemgr.StatusBarManager;
import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.util.DateTool;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.UiThreadHandler;

/**
 * The connected PWS and its web client, and the monitor that watches the device while it is
 * connected: its battery every battery_check_polling ms (a notification below warn_battery_level
 * percent) and its clock, set to the phone's every set_datetime_polling ms.
 */
public class PwsManager {

    static PwsManager _instance = new PwsManager();

    public static PwsManager getInstance() {
        return _instance;
    }

    /** A device found by discovery and connected. */
    public static class Pws {
        public String hostname;
        public String deviceName;
        public boolean isOwner;
        public DiscoverPws.OnBoardResponse onboardResponse;
        /** Read by GetSysInfoFlow; null for a guest. */
        public FPSettings.SystemConfig sysConfig;

        @Override
        public String toString() {
            return "Pws[" + hostname + "," + deviceName + "," + isOwner + "]";
        }
    }

    Context context;

    Pws connectedPws;

    WebApiClient webClient;

    /** The running monitor, null when stopped. */
    Monitor monitor;

    public void setup(Context c) {
        context = c;
    }

    public synchronized void connectedPws(Pws pws) {
        LogMgr.debug("called.", pws);
        if (webClient != null) {
            webClient.release();
        }
        connectedPws = pws;
        // A running monitor keeps running across a reconnect; its next turn picks up this new
        // client through clientIfCurrent.
        webClient = new WebApiClient(context, pws.hostname);
    }

    public synchronized Pws getConnectedPws() {
        return connectedPws;
    }

    public synchronized WebApiClient getWebClient() {
        return webClient;
    }

    public synchronized void disconnectPws() {
        LogMgr.debug("called.", connectedPws);
        // clientIfCurrent takes this same lock, so a runnable that wakes during disconnect waits
        // and then finds no monitor.
        stopPwsMonitoringService();
        if (webClient != null) {
            webClient.release();
        }
        webClient = null;
        connectedPws = null;
    }

    public synchronized void startPwsMonitoringService() {
        LogMgr.debug("called.", monitor, connectedPws);
        // Starting twice, or with nothing connected, does nothing.
        if (monitor != null || connectedPws == null) {
            return;
        }
        monitor = new Monitor();
        // Both first turns run now, under this lock: setDateTime calls the client on the caller's
        // thread, while checkBattery hands its query to the executor.
        monitor.checkBattery.run();
        monitor.setDateTime.run();
    }

    public synchronized void stopPwsMonitoringService() {
        LogMgr.debug("called.", monitor);
        monitor = null;
    }

    /**
     * Its runnables reschedule themselves on the UI thread until another monitor, or none, is
     * current.
     */
    class Monitor {

        final Runnable checkBattery = new Runnable() {
            @Override
            public void run() {
                final WebApiClient client = clientIfCurrent();
                if (client == null) {
                    return;
                }
                // The query waits for the device, so it runs on the shared executor; rescheduling
                // right after it keeps the period even when one query is slow.
                TaskUtils.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        checkBattery(client);
                    }
                });
                UiThreadHandler.runOnUiThread(context, this,
                        Long.parseLong(context.getString(R.string.battery_check_polling)));
            }
        };

        final Runnable setDateTime = new Runnable() {
            @Override
            public void run() {
                WebApiClient client = clientIfCurrent();
                if (client == null) {
                    return;
                }
                client.setSystemDateTime(DateTool.getCurrentTime());
                UiThreadHandler.runOnUiThread(context, this,
                        Long.parseLong(context.getString(R.string.set_datetime_polling)));
            }
        };

        WebApiClient clientIfCurrent() {
            synchronized (PwsManager.this) {
                // After a stop, or after a later start has made a newer monitor, an older
                // monitor's runnables get null here and stop rescheduling.
                return monitor == this ? webClient : null;
            }
        }

        void checkBattery(WebApiClient client) {
            final int warnLevel = Integer.parseInt(context.getString(R.string.warn_battery_level));
            int battery;
            try {
                // Any failure of the query, including an interrupted or failed get, is logged and
                // ends only this check; the next turn tries again.
                battery = client.getSystemConfig().get().battery;
            } catch (Exception e) {
                LogMgr.warn("failed battery check.", e);
                return;
            }
            LogMgr.debug("battery", battery, warnLevel);
            // With a warn_battery_level of 20, a reading of 19 notifies and 20 does not; the
            // notice goes to the UI thread because this runs on an executor thread.
            if (battery < warnLevel) {
                UiThreadHandler.runOnUiThread(context, new Runnable() {
                    @Override
                    public void run() {
                        StatusBarManager.getInstance().notifyLowBattery(warnLevel);
                    }
                });
            }
        }
    }

}
