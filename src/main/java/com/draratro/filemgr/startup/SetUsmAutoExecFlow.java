/*
 * Decides once whether the USB discovery service should run on its own, then continues startup.
 * Before Android M, if no choice is stored yet, it shows SetUsmAutoExecFragment and waits for its
 * accept callback. Otherwise it continues at once, but on the first start under M or later it
 * first shuts the USB service down. accept stores the answer and either starts the alarm or stops
 * the service, then continues.
 */
package com.draratro.filemgr.startup;

import android.content.Intent;
import android.os.Build;

import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.sysbususb.AlarmManagerUtils;
import com.draratro.filemgr.sysbususb.DiscoverUSBService;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;

public class SetUsmAutoExecFlow extends Flow implements SetUsmAutoExecFragment.OnAcceptListener {

    public static final String DIALOG_TAG_AUTO_EXEC = "auto_exec";

    @Override
    public void start() {
        LogMgr.debug("called.");
        // The dialog is offered only before M when no choice has been stored; every other case
        // takes the else branch and calls nextFlow at once.
        if (!PrefAccess.getInstance().isAutoExecSelected() &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // A dialog restored with a recreated screen answers to this flow; no second one shows.
            SetUsmAutoExecFragment fragment = (SetUsmAutoExecFragment) getActivity()
                    .getFragmentManager().findFragmentByTag(DIALOG_TAG_AUTO_EXEC);
            if (fragment == null) {
                fragment = new SetUsmAutoExecFragment();
                fragment.show(getActivity().getFragmentManager(), DIALOG_TAG_AUTO_EXEC);
            }
            // The listener is set on both new and restored fragments, because a restored fragment
            // no longer has its old listener.
            fragment.setOnAcceptListener(this);
        } else {
            PrefAccess access = PrefAccess.getInstance();
            if (access.isOsMFirst() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // first start on M or later: turn the USB service off
                stopUsb();
                // Clearing isOsMFirst afterwards makes this shutdown run only on the first start
                // under M or later.
                PrefAccess.getInstance().setAutoExecSelected(false);
                access.setIsOsMFirst(false);
            }
            nextFlow();
        }
    }

    @Override
    public void accept(boolean yes) {
        LogMgr.debug("accepted", yes);
        if (yes) {
            PrefAccess prefs = PrefAccess.getInstance();
            prefs.setUSBServiceAllowed(true);
            AlarmManagerUtils.startAlarm(getActivity());
        } else {
            stopUsb();
        }
        // The answer is stored whether it is yes or no.
        PrefAccess.getInstance().setAutoExecSelected(yes);
        nextFlow();
    }

    /**
     * Stops the alarm and clears the permission, then stops any running DiscoverUSBService
     * instance.
     */
    private void stopUsb() {
        PrefAccess prefs = PrefAccess.getInstance();
        AlarmManagerUtils.stopAlarm(getActivity());
        prefs.setUSBServiceAllowed(false);
        Intent usbServiceIntent = new Intent(getActivity(), DiscoverUSBService.class);
        getActivity().stopService(usbServiceIntent);
    }
}
