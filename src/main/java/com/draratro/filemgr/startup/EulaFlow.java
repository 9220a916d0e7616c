/*
 * Gates startup on EULA acceptance. If PrefAccess has no accepted flag, it shows EulaFragment and
 * waits for accept(); otherwise it goes straight to nextFlow(). Accepting stores the flag and
 * continues, while declining or cancelling finishes the activity.
 */
package com.draratro.filemgr.startup;

import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;

/**
 * EULA対応Flow。
 *
 *
 */
public class EulaFlow extends Flow implements EulaFragment.OnAcceptListener {

    /** EULAフラグメントのタグ。 */
    static public final String DIALOG_TAG_EULA = "eula";

    @Override
    public void start() {
        LogMgr.debug("called.");
        if (!PrefAccess.getInstance().isEulaAccepted()) {
            // A dialog restored with a recreated screen answers to this flow; no second one shows.
            EulaFragment eulaFragment = (EulaFragment) getActivity().getFragmentManager()
                    .findFragmentByTag(DIALOG_TAG_EULA);
            if (eulaFragment == null) {
                eulaFragment = new EulaFragment();
                eulaFragment.show(getActivity().getFragmentManager(), DIALOG_TAG_EULA);
            }
            // Set on both a new and a found fragment, since the fragment's plain listener field is
            // not kept when it is recreated.
            eulaFragment.setOnAcceptListener(this);
        } else {
            nextFlow();
        }
    }

    @Override
    public void accept(boolean accepted) {
        LogMgr.debug("accepted", accepted);

        if (accepted) {
            PrefAccess.getInstance().setEulaAccepted(true);
            nextFlow();
        } else {
            getActivity().finish();
        }
    }
}
