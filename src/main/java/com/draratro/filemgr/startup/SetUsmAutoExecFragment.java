/*
 * Shows a yes/no dialog about starting automatically and reports the answer to one
 * OnAcceptListener. Yes reports true; no, or cancelling with the back key, reports false. The
 * listener is a plain field, so a fragment recreated by the system has none until its owner sets
 * it again.
 */
package com.draratro.filemgr.startup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.draratro.filemgr.R;

public class SetUsmAutoExecFragment extends DialogFragment {

    /**
     * Stays null until setOnAcceptListener is called; an answer given while it is null is dropped.
     */
    OnAcceptListener onAcceptListener = null;
    DialogInterface.OnClickListener mOnClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Any button other than the positive one counts as a no.
                    boolean accept = (which == DialogInterface.BUTTON_POSITIVE);
                    if (onAcceptListener != null) {
                        onAcceptListener.accept(accept);
                    }
                }
            };

    public interface OnAcceptListener {
        void accept(boolean yes);
    }

    public void setOnAcceptListener(OnAcceptListener l) {
        onAcceptListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(getString(R.string.auto_startup_application));
        b.setMessage(getString(R.string.msg_check_enable_auto_startup_app));
        b.setPositiveButton(getString(R.string.yes), mOnClickListener);
        b.setNegativeButton(getString(R.string.no), mOnClickListener);
        Dialog dialog = b.create();
        // An outside touch does not dismiss the dialog. The back key can still cancel it, which
        // answers no (onCancel).
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * This is not called for button clicks, which dismiss rather than cancel, so each answer
     * reaches the listener once.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (onAcceptListener != null) {
            onAcceptListener.accept(false);
        }
    }
}
