/*
 * Holds a process-wide test-mode flag that stays false until TestModeReceiver receives the
 * "com.draratro.filemgr.TESTMODE" broadcast, after which isTestMode returns true, and no code here
 * sets it back.
 */
package com.draratro.filemgr.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TestModeManager {
    static boolean testMode = false;

    public static boolean isTestMode() {
        return testMode;
    }

    public static class TestModeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals("com.draratro.filemgr.TESTMODE")) {
                testMode = true;
            }
        }
    }

}
