/*
 * Starts and stops a repeating RTC alarm that fires the PendingIntent held by the application
 * object every TIME_INTERVAL milliseconds. stopAlarm cancels by that same PendingIntent, which
 * both methods take from the application.
 */
package com.draratro.filemgr.sysbususb;

import android.app.AlarmManager;
import android.content.Context;

import com.draratro.filemgr.PwsApplication;

import java.util.Calendar;

public class AlarmManagerUtils {
    /**
     * Repeat interval in milliseconds: 2000, or two seconds.
     */
    static int TIME_INTERVAL = 2000;
    public static void startAlarm(Context context){
    	PwsApplication app=(PwsApplication)context.getApplicationContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);        
        //2秒ごとにインテントを投げる
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Adding zero seconds leaves the first trigger at the current time.
        c.add(Calendar.SECOND, 0);
        alarm.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), TIME_INTERVAL, app.getPendingIntent());
    }
    
    public static void stopAlarm(Context context){
    	PwsApplication app=(PwsApplication)context.getApplicationContext();
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);        
        alarm.cancel(app.getPendingIntent());
    }
}
