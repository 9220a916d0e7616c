/*
 * When a broadcast arrives, starts the repeating alarm only if both the auto-exec preference and
 * the USB-service preference are set.
 */
package com.draratro.filemgr.sysbususb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.LogMgr;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogMgr.debug("called.");
        if(PrefAccess.getInstance().isAutoExecSelected() && PrefAccess.getInstance().isUSBServiceAllowed()){
        	AlarmManagerUtils.startAlarm(context);
        }
    }
}
