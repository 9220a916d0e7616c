/*
 * Waits a fixed number of seconds off the UI thread while a non-cancelable progress dialog says
 * the device is restarting, then tells the user the app must be relaunched. The wait length is
 * read from a string resource and parsed as an integer.
 */
package com.draratro.filemgr.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils.CancelableTask;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.util.ViewUtils.Action;

import java.util.concurrent.ExecutionException;

/**
 * SONYPWSの保存完了後、リブートのための待機をするタスクです.
 */
public class RebootWaitTask extends CancelableTask<Void, Void> {
    public RebootWaitTask(Activity ac) {
        super(ac);
    }

    @Override
    protected AlertDialog showAlertDialog(Action act) {
        // Replaces the base task's dialog with a progress layout; setCancelable(false) keeps back
        // presses from dismissing it during the wait.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_progress_message, null);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(R.string.restarting_pws);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @Override
    protected Void runBackground(Void... paraArgs) throws InterruptedException,
            ExecutionException, Exception {
        LogMgr.debug("called.");
        // parseInt throws NumberFormatException if the resource is not a plain integer.
        final int waitTime =
                Integer.parseInt(activity.getString(R.string.pws_reboot_wait_time));

        // Sleeps one second per count: if the resource held 5, the loop sleeps five times, about
        // five seconds in all, logging 5 down to 1. An interrupt makes sleep throw
        // InterruptedException and ends the wait early.
        for (int i = 0; i < waitTime; i++) {
            LogMgr.debug("count down.", (waitTime - i));
            Thread.sleep(1000);
        }

        return null;
    }

    @Override
    protected void onTaskFinally() {
        LogMgr.debug("called.");

        // The info dialog needs an action, and this one does nothing when the dialog is dismissed.
        Action act = new Action() {
            @Override
            public void action() {
                // 何もしない
            }
        };
        String msg = activity.getString(R.string.notice_need_to_relaunch_application);
        ViewUtils.showInfoDialog(activity, msg, act);
    }
}
