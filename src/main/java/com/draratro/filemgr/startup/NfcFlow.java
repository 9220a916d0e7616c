/*
 * Turns a launch by an NFC tag into a WiFi connection to the device named on the tag, then hands
 * control to the next startup flow. start parses the tag with NfcTool; if there is no usable tag
 * data it calls nextFlow at once. Otherwise it turns WiFi on if needed and waits in
 * WaitWifiEnableTask. It then scans for the owner or guest network in WaitWifiScanTask and joins
 * it. ConnectChecker polls until the link is up. If joining fails, a dialog asks for owner or
 * guest mode and a passphrase, and its OK button starts the connect-and-poll step again. mNfcInfo
 * is shared by all the steps, and stop cancels a running poll.
 */
package com.draratro.filemgr.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.util.WifiTool;

public class NfcFlow extends Flow {
    /**
     * Set once in start and read by every later step and listener; it is also put into
     * getDataMap() under the key "mNfcInfo".
     */
    NfcTool.NfcInfo mNfcInfo;

    /**
     * These three views are reassigned by createView each time the dialog is built, so the
     * listeners and positiveButtonEvent always read the newest dialog's views.
     */
    RadioGroup mRadioGroup;
    EditText mEditText;
    CheckBox mCheckBox;

    /**
     * Holds at most one connection poll: executeConnectChecker cancels the old one before
     * replacing it.
     */
    ConnectChecker mConnectChecker;

    @Override
    public void start() {
        LogMgr.debug("called.");
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        // Only an NDEF-discovered intent carries tag records; any other kind of launch skips
        // straight to the next flow.
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            nextFlow();
            return;
        }
        mNfcInfo = NfcTool.getNfcInfo(activity, intent);
        // getNfcInfo returns null when the message is missing or the payload is malformed, so the
        // flow steps aside.
        if (mNfcInfo == null) {
            nextFlow();
            return;
        }
        getDataMap().put("mNfcInfo", mNfcInfo);
        wifiEnableCheck();
    }

    @Override
    public void stop() {
        LogMgr.debug("called.");
        // Only the connection poll is cancelled here; the enable and scan tasks are not touched.
        if (TaskUtils.isRunningTask(mConnectChecker)) {
            mConnectChecker.cancel(true);
        }
    }

    void wifiEnableCheck() {
        LogMgr.debug("called.");
        final Activity activity = getActivity();
        // Stays 0 when WiFi is already on, so the task sleeps for no time. Otherwise it gets the
        // milliseconds from wifi_enable_wait_time, to give the radio time to come up before the
        // connection check.
        int wifiEnableWaitTime = 0;
        if (!WifiTool.isWifiEnabled(activity)) {
            LogMgr.debug("WiFi disabled.");
            WifiTool.setWifiEnable(activity);
            wifiEnableWaitTime = Integer.parseInt(activity
                    .getString(R.string.wifi_enable_wait_time));
        }
        new WaitWifiEnableTask().exec(wifiEnableWaitTime);
    }

    class WaitWifiEnableTask extends TaskUtils.BaseTask<Integer, Void> {
        @Override
        protected Void runBackground(Integer... waitTime) throws InterruptedException {
            LogMgr.debug("called.", waitTime[0]);
            SystemClock.sleep(waitTime[0]);
            return null;
        }

        @Override
        protected void onTaskFinally() {
            LogMgr.debug("called.");
            Activity activity = getActivity();
            // The phone is already joined to the device's own network, so there is nothing to do.
            if (WifiTool.isConnected(activity, mNfcInfo.deviceName)) {
                LogMgr.debug(mNfcInfo.deviceName + " is Already connected");
                nextFlow();
            } else {
                // Owner mode is used when this MAC has an owner connection history, or when the
                // tag says there is no guest network. For example, a tag with the guest flag 0
                // gives owner mode even with no history.
                boolean isOwner = PrefAccess.getInstance().hasOwnerConnectHistories(
                        mNfcInfo.macAddress) || !mNfcInfo.isEnableGuestNetwork;
                // The scan is started here, before the polling task, so that accessPointCheck sees
                // fresh results.
                WifiTool.startScan(activity);
                new WaitWifiScanTask().exec(isOwner);
            }
        }
    }

    class WaitWifiScanTask extends TaskUtils.BaseTask<Boolean, Void> {
        private boolean mIsOwner;
        private ScanResult mScanResult = null;
        private String mTargetSSID;

        @Override
        protected Void runBackground(Boolean... isOwner) throws InterruptedException {
            LogMgr.debug("called.", isOwner[0]);
            mIsOwner = isOwner[0];
            // Owner mode looks for the network named exactly after the device; guest mode looks
            // for guest_ssid_header plus the device name.
            mTargetSSID = mIsOwner ? mNfcInfo.deviceName : mNfcInfo.guestSsid;

            Activity activity = getActivity();
            int retryCount = Integer.parseInt(
                    activity.getString(R.string.wifi_scan_retry_count));
            int retryInterval = Integer.parseInt(
                    activity.getString(R.string.wifi_scan_retry_interval));
            // Counts the polling attempts. Each attempt first sleeps retryInterval ms, so the
            // worst case is retryCount × retryInterval. For example, 10 attempts of 1000 ms give
            // about 10 s.
            int total = 0;
            for (int i = 0; i < retryCount; i++) {
                total++;
                SystemClock.sleep(retryInterval);
                mScanResult = WifiTool.accessPointCheck(activity, mTargetSSID);
                if (mScanResult != null) {
                    LogMgr.debug("discover : " + mTargetSSID);
                    break;
                }
            }
            LogMgr.debug("total : " + total + "sec");
            return null;
        }

        @Override
        protected void onTaskFinally() {
            LogMgr.debug("called.");
            // The SSID never appeared within the retries, so startup goes on without a connection.
            if (mScanResult == null) {
                LogMgr.warn(mTargetSSID + " is no exist.");
                nextFlow();
                return;
            }
            Activity activity = getActivity();

            if (mIsOwner) {
                // With owner security on, connectExistNetwork is tried; with it off,
                // connectNetwork is called with a null passphrase. If the chosen call returns
                // false, the user is asked for a mode and passphrase.
                if ((mNfcInfo.isEnableOwnerSecurity && WifiTool.connectExistNetwork(
                        activity, mTargetSSID))
                        || (!mNfcInfo.isEnableOwnerSecurity && WifiTool.connectNetwork(
                                activity, mTargetSSID, null))) {
                    executeConnectChecker(mTargetSSID);
                } else {
                    showDialog();
                }
            } else {
                if (WifiTool.isConnected(activity, mTargetSSID)) {
                    LogMgr.debug(mNfcInfo.guestSsid + " is Already connected");
                    nextFlow();
                } else {
                    // The result of connectNetwork is ignored here; ConnectChecker decides success
                    // by polling.
                    WifiTool.connectNetwork(activity, mTargetSSID, mNfcInfo.guestPassPhrase);
                    executeConnectChecker(mTargetSSID);
                }
            }
        }
    }

    void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_mode_title);
        builder.setView(createView());
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        positiveButtonEvent();
                    }
                });
        // With cancel disabled, the back key does not close the dialog; OK is its only button, and
        // it always leads to positiveButtonEvent.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private View createView() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A fresh layout is built for every dialog, so the values typed into an earlier dialog are
        // not carried over.
        View layout = inflater.inflate(R.layout.startup_enter_passphrase, null);

        // RadioGroup
        mRadioGroup = (RadioGroup) layout.findViewById(R.id.enterPass_radioGroup);
        // When the tag reports no guest network, the guest choice is disabled, so
        // positiveButtonEvent can only pick owner mode.
        if (!mNfcInfo.isEnableGuestNetwork) {
            View connectGuestRadio = mRadioGroup
                    .findViewById(R.id.connectGuest_radioButton);
            connectGuestRadio.setEnabled(false);
        }
        // The check is set before the listener is attached. The listener uses mEditText and
        // mCheckBox, which at this point are unassigned or still belong to an earlier dialog.
        mRadioGroup.check(R.id.connectOwner_radioButton);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean isOwner = checkedId == R.id.connectOwner_radioButton;
                LogMgr.debug("isOwner : " + isOwner);
                // EditText
                mEditText.setFocusable(isOwner && mNfcInfo.isEnableOwnerSecurity);
                mEditText.setFocusableInTouchMode(isOwner && mNfcInfo.isEnableOwnerSecurity);

                // CheckBox
                mCheckBox.setEnabled(isOwner);

                if (isOwner) {
                    mEditText.requestFocus();
                }
            }
        });

        // EditText
        mEditText = (EditText) layout.findViewById(R.id.inputPassPhraseText);
        mEditText.setFocusable(mNfcInfo.isEnableOwnerSecurity);
        mEditText.setFocusableInTouchMode(mNfcInfo.isEnableOwnerSecurity);
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager manager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard once the field loses focus, for example after a switch to
                // guest mode makes it non-focusable.
                if (!hasFocus) {
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // CheckBox
        mCheckBox = (CheckBox) layout.findViewById(R.id.showPassCheckBox);
        mCheckBox.setEnabled(mNfcInfo.isEnableOwnerSecurity);
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LogMgr.debug("called.", isChecked);

                // Switches between visible and masked password text. setSelection then puts the
                // cursor back at the end of the existing text after the input type changes.
                int inputType = EditorInfo.TYPE_CLASS_TEXT;
                inputType |= isChecked ? EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
                mEditText.setInputType(inputType);
                mEditText.setSelection(mEditText.getText().length());
            }
        });

        return layout;
    }

    void positiveButtonEvent() {
        boolean isOwner = mRadioGroup.getCheckedRadioButtonId() == R.id.connectOwner_radioButton;
        Activity activity = getActivity();

        String apSsid = isOwner ? mNfcInfo.deviceName : mNfcInfo.guestSsid;

        // If the chosen network is already joined, the passphrase is not used.
        if (WifiTool.isConnected(activity, apSsid)) {
            LogMgr.debug(apSsid + " is Already connected");
            nextFlow();
        } else {
            String ownerPassPhrase = mEditText.getText().toString();
            // The guest passphrase comes from the tag and is null when the tag gave a zero length.
            String apPassPhrase = isOwner ? ownerPassPhrase : mNfcInfo.guestPassPhrase;

            // If the join request fails, an error dialog is shown whose action reopens the mode
            // dialog, so the user can try again.
            if (WifiTool.connectNetwork(activity, apSsid, apPassPhrase)) {
                executeConnectChecker(apSsid);
            } else {
                ViewUtils.showErrorDialog(
                        activity,
                        activity.getString(R.string.err_unable_to_access_to_pws),
                        new ViewUtils.Action() {

                            @Override
                            public void action() {
                                showDialog();
                            }
                        });
            }
        }
    }

    void executeConnectChecker(String ssid) {
        // Cancelling first keeps two polls from racing to call nextFlow or showDialog.
        if (TaskUtils.isRunningTask(mConnectChecker)) {
            mConnectChecker.cancel(true);
        }
        mConnectChecker = new ConnectChecker(ssid);
        mConnectChecker.exec();
    }

    class ConnectChecker extends TaskUtils.BaseTask<Void, Void> {
        /**
         * Counts completed sleeps. It stays 0 when the link is already up on the first check.
         */
        int mCount = 0;
        int mRetryCount;

        String mSSID;

        public ConnectChecker(String ssid) {
            mSSID = ssid;
        }

        @Override
        protected Void runBackground(Void... params) throws InterruptedException {
            Activity activity = getActivity();

            mRetryCount = Integer.parseInt(
                    activity.getString(R.string.wifi_connect_retry_count));
            // The link is checked before each sleep, so there are at most mRetryCount sleeps. For
            // example, 5 retries at 2000 ms wait about 10 s before giving up.
            while (true) {
                if (WifiTool.isConnected(activity, mSSID)) {
                    break;
                }
                if (mCount >= mRetryCount) {
                    break;
                }

                // Unlike SystemClock.sleep, Thread.sleep throws InterruptedException when the
                // thread is interrupted, which ends the poll early.
                Thread.sleep(Integer.parseInt(activity
                        .getString(R.string.wifi_connect_retry_interval)));

                mCount++;
            }

            return null;
        }

        @Override
        protected void onTaskSuccessful(Void result) {
            LogMgr.debug("connectCount : " + mCount);
            // retry count over.
            if ((mCount >= mRetryCount) && !WifiTool.isConnected(getActivity(), mSSID)) {
                showDialog();
            } else {
                nextFlow();
            }
        }

        @Override
        protected void onTaskCancelled() {
            LogMgr.debug("called.");
            // Both cancellation and failure end this flow rather than retry or ask the user.
            nextFlow();
        }

        @Override
        protected void onTaskFailed(Throwable t) {
            LogMgr.warn("error occurred Thread.sleep on connectChecking.", t);
            nextFlow();
        }
    }
}
