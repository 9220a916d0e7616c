/*
 * Checks that the connected device's API set ID, taken from its onboard response, appears in the
 * comma-separated supported list held in a string resource. A match continues to the next flow;
 * otherwise an error dialog is shown, and its action finishes the activity.
 */
package com.draratro.filemgr.startup;

import android.content.Context;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.PwsManager;

/**
 * PWS主体のAPI SetIDが対応しているかチェックし、対応していない場合にはエラーダイアログを出す。
 * 対応しているAPI SetIDはres/strings/supported_apisetidで定義する。
 */
public class CheckApiSetIdFlow extends Flow {

    public CheckApiSetIdFlow() {
    }

    @Override
    public void start() {
        LogMgr.debug("called.");
        final PwsManager.Pws pws = PwsManager.getInstance().getConnectedPws();
        final String apiSetId = pws.onboardResponse.apiSetId;
        if (checkApiSetId(getActivity(), apiSetId)) {
            // 対応しているAPI SetIDの場合
            nextFlow();
        } else {
            // 対応していないAPI SetIDの場合
            showError();
        }
    }

    /**
     * Uses an exact, case-sensitive match against each comma-split entry without trimming, so with
     * a list "A,B" the ID "B" matches but " B" does not; a null ID never matches and returns
     * false.
     */
    public static boolean checkApiSetId(final Context ctx, final String apiSetId) {
        boolean found = false;
        String str = ctx.getString(R.string.supported_apisetid);
        String[] ids = str.split(",");
        for (String id : ids) {
            if (id.equals(apiSetId)) {
                found = true;
                break;
            }
        }
        return found;
    }

    void showError() {
        final ViewUtils.Action act = new ViewUtils.Action() {
            @Override
            public void action() {
                getActivity().finish();
            }
        };
        final String msg = getActivity().getString(R.string.msg_fw_nosupport_apisetid);
        ViewUtils.showErrorDialog(getActivity(), msg, act);
    }
}
