/*
 * A service that, on each start command, scans the devices reported by this package's UsbManager
 * for one matching both the vendor-ID and product-name constants. When a match appears while the
 * stored plugged flag is still false, it launches StartUpActivity, unless that activity is already
 * on top. The flag works as edge detection between starts: every scan overwrites it with the
 * current result, and the detach receiver clears it. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.draratro.filemgr.sysbususb;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.startup.StartUpActivity;
import com.draratro.filemgr.util.LogMgr;

import java.util.HashMap;
import java.util.List;

public class DiscoverUSBService extends Service {
	public final static String Sony_USB_VID="054c";
	public final static String Sony_Product="Storage Media";
	private HashMap<String, UsbDevice> mUsbDeviceList; 
	private UsbManager mUsbManager;

	/**
	 * Clearing the flag on detach means the next scan that finds the device launches the activity
	 * again.
	 */
	BroadcastReceiver mDetachUSBReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogMgr.debug("called.");

			if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
				android.hardware.usb.UsbDevice device = intent.getParcelableExtra(
						"device");
				if (device != null){	
					//USB device has been detached
					PrefAccess.getInstance().setSonyUSBPlugged(false);
				}
			}
		}
	};

	public void onCreate(){
		super.onCreate();
		LogMgr.debug("called.");
		mUsbManager =new UsbManager();
		IntentFilter filter1 = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
		registerReceiver(mDetachUSBReceiver, filter1);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy(){
		super.onDestroy();
		LogMgr.debug("called.");
		unregisterReceiver(mDetachUSBReceiver);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		LogMgr.debug("called.", flags, startId);
		boolean USB_Found=false;
		// The device map is fetched again on every start, so each call reflects the devices
		// present at that moment.
		mUsbDeviceList = mUsbManager.getUsbDevices();
		for (UsbDevice item : mUsbDeviceList.values()) {
			// TextUtils.equals is false when only one side is null, so a device with no reported
			// vendor ID or product name never matches.
			if(TextUtils.equals(item.getVID(), Sony_USB_VID) && TextUtils.equals(item.getProductName(),Sony_Product)){
				USB_Found=true;	
				break;
			}
		}
		boolean SonyStoragePlugged=PrefAccess.getInstance().isSonyUSBPlugged();
		// Example: the flag is false and the device is found, so the activity is launched and the
		// flag becomes true; on the next start the device is found again, and no launch follows.
		if(USB_Found && !SonyStoragePlugged){
			if(!isStartUp()){
				Intent it = new Intent(DiscoverUSBService.this, StartUpActivity.class);
				it.putExtra("usb_plugged", true);
				// NEW_TASK is required when starting an activity from a non-Activity context such
				// as this service.
				it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				LogMgr.debug("call StartUpActivity.");
				getApplicationContext().startActivity(it);
			}
		}
		// Written on every start, so a removal the receiver missed is still recorded as false on
		// the next scan.
		PrefAccess.getInstance().setSonyUSBPlugged(USB_Found);
		// START_STICKY lets the system recreate the service after it is killed.
		return Service.START_STICKY;
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * 自アプリのタスクの最前面が StartUpActivity かを判定する
	 * @return StartUpActivity が最前面の場合 true
	 */
	boolean isStartUp() {
		boolean result = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
		if (!runningTaskInfos.isEmpty()) {
			// The first entry is taken as the most recently active task.
			ActivityManager.RunningTaskInfo runningTaskInfo = runningTaskInfos.get(0);

			String foregroundPackageName = runningTaskInfo.baseActivity.getPackageName();
			String packageName = getApplication().getPackageName();
			// The top activity is checked only when that task's base activity belongs to this app.
			if (foregroundPackageName.equals(packageName)) {
				result = runningTaskInfo.topActivity.getClassName().equals(StartUpActivity.class.getName());
			}
		}

		return result;
	}

}
