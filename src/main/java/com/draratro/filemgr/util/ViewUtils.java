/*
 * Builds and shows Android dialogs and toasts, wiring each button and cancel callback to an
 * Action. Each Action runs inside ClickAction or CancelAction, which catch any exception and pass
 * it to ErrorHandler.fatalError with the owning Activity. The helpers differ in buttons, icon,
 * content and cancel rules. Each calls show before returning, so the caller gets a dialog already
 * on screen and dismisses it later.
 */
package com.draratro.filemgr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.filemgr.R;

public class ViewUtils {
    /**
     * Callback for a dialog button or cancel. Pass NO_ACTION when nothing should happen, because a
     * null action throws inside the wrapper and is reported as a fatal error.
     */
    public static interface Action {
        public void action();
    }

    /**
     * Shared do-nothing Action that only writes a debug log line.
     */
    public static final Action NO_ACTION = new Action() {
        @Override
        public void action() {
            LogMgr.debug("called.");
        }
    };

    /**
     * Adapts an Action to a button listener. The button index in which is ignored, so one Action
     * serves whichever button it is attached to.
     */
    public static class ClickAction implements DialogInterface.OnClickListener {
        Action action;
        Activity activity;

        public ClickAction(final Activity acv, final Action act) {
            activity = acv;
            action = act;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            try {
                action.action();
            } catch (final Exception e) {
                // An exception from the action does not reach the dialog framework; it is reported
                // against the Activity.
                ErrorHandler.fatalError(activity, e);
            }
        }
    }

    /**
     * Same wrapping for the cancel event, which the back key raises and, where allowed, a touch
     * outside the dialog.
     */
    public static class CancelAction implements DialogInterface.OnCancelListener {
        Action action;
        Activity activity;

        public CancelAction(final Activity acv, final Action act) {
            activity = acv;
            action = act;
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            try {
                action.action();
            } catch (final Exception e) {
                ErrorHandler.fatalError(activity, e);
            }
        }

    }

    /**
     * The error, warning and info helpers differ only in icon and title resource. Each has one OK
     * button, can be cancelled, and runs action on both OK and cancel.
     */
    public static AlertDialog showErrorDialog(final Activity activity, final String message, final Action action) {
        return showDialog(activity, android.R.drawable.ic_dialog_alert, R.string.ok,
                activity.getString(R.string.general_err_title),
                message, true, action);
    }

    public static AlertDialog showWarningDialog(final Activity activity, final String message, final Action action) {
        return showDialog(activity, android.R.drawable.ic_dialog_alert, R.string.ok,
                activity.getString(R.string.general_warn_title),
                message, true, action);
    }

    public static AlertDialog showInfoDialog(final Activity activity, final String message, final Action action) {
        return showDialog(activity, android.R.drawable.ic_dialog_info, R.string.ok,
                activity.getString(R.string.general_info_title),
                message, true, action);
    }

    /**
     * The same action is bound to the positive button and to cancel, so the caller cannot tell a
     * confirm from a dismiss. Passing false for cancelable stops the back key from closing it,
     * leaving only the button.
     */
    public static AlertDialog showDialog(final Activity activity,
            final int icon, final int textBtn,
            final String title, final String message, final boolean cancelable,
            final Action action) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(textBtn),
                new ClickAction(activity, action));
        // Without this listener, closing the dialog with the back key would skip the action.
        builder.setOnCancelListener(new CancelAction(activity, action));
        builder.setCancelable(cancelable);

        final AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Both button labels come from string resource ids. Cancelling counts as the negative choice,
     * so negativeAction runs for the second button and for a cancel.
     */
    public static AlertDialog showConfirmationDialog(final Activity activity,
            final int icon, final int textBtn1, final int textBtn2,
            final String title, final String message, final boolean cancelable,
            final Action positiveAction, final Action negativeAction) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(textBtn1),
                new ClickAction(activity, positiveAction));
        builder.setNegativeButton(activity.getString(textBtn2),
                new ClickAction(activity, negativeAction));
        builder.setOnCancelListener(new CancelAction(activity, negativeAction));
        builder.setCancelable(cancelable);

        final AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Shows a caller-built view with one OK button. action runs on OK and on cancel, and the
     * dialog can always be cancelled.
     */
    public static AlertDialog showDialog(final Activity activity,
            final int icon,
            final String title,
            final View view, final Action action) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(icon);
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(activity.getString(R.string.ok),
                new ClickAction(activity, action));
        builder.setOnCancelListener(new CancelAction(activity, action));
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * An icon of -1 means no icon is set. The back key always cancels and runs cancelAction;
     * outsideCancelable decides only whether a touch outside the dialog does the same.
     */
    public static AlertDialog showDialog(final Activity activity,
            final int icon,
            final String title,
            final View view, final Action okAction,
            final Action cancelAction, final boolean outsideCancelable) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (icon != -1) {
            builder.setIcon(icon);
        }
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(activity.getString(R.string.ok),
                new ClickAction(activity, okAction));
        builder.setNegativeButton(activity.getString(R.string.cancel),
                new ClickAction(activity, cancelAction));
        builder.setOnCancelListener(new CancelAction(activity, cancelAction));
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        // This is a property of the Dialog itself, so it is set after create.
        dialog.setCanceledOnTouchOutside(outsideCancelable);
        dialog.show();

        return dialog;
    }

    /**
     * Like the previous form, plus a neutral button whose label is passed as text rather than a
     * resource id. Cancelling still runs cancelAction, never neutralAction.
     */
    public static AlertDialog showDialog(final Activity activity,
            final int icon,
            final String title,
            final View view,
            final Action okAction,
            final Action cancelAction, final String neutralText,
            final Action neutralAction, final boolean outsideCancelable) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (icon != -1) {
            builder.setIcon(icon);
        }
        builder.setTitle(title);
        builder.setView(view);
        builder.setPositiveButton(activity.getString(R.string.ok),
                new ClickAction(activity, okAction));
        builder.setNegativeButton(activity.getString(R.string.cancel),
                new ClickAction(activity, cancelAction));
        builder.setNeutralButton(neutralText,
                new ClickAction(activity, neutralAction));
        builder.setOnCancelListener(new CancelAction(activity, cancelAction));
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(outsideCancelable);
        dialog.show();

        return dialog;
    }

    /**
     * Yes/No question with the info icon; noAct runs for No and for any cancel.
     */
    public static AlertDialog showConfirmDialog(final Activity activity,
            final String title,
            final String message,
            final Action yesAct,
            final Action noAct) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.yes),
                new ClickAction(activity, yesAct));
        builder.setNegativeButton(activity.getString(R.string.no),
                new ClickAction(activity, noAct));
        builder.setOnCancelListener(new CancelAction(activity, noAct));
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Same as above, but with caller-supplied button labels instead of the yes and no resources.
     */
    public static AlertDialog showConfirmDialog(final Activity activity,
            final String title,
            final String message,
            final String yesText,
            final Action yesAct,
            final String noText,
            final Action noAct) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesText,
                new ClickAction(activity, yesAct));
        builder.setNegativeButton(noText,
                new ClickAction(activity, noAct));
        builder.setOnCancelListener(new CancelAction(activity, noAct));
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Spinner that the back key can cancel, which runs act, but a touch outside cannot. The caller
     * must dismiss it when the work ends.
     */
    public static ProgressDialog showProgressDialog(final Activity activity,
            final String message, final Action act) {

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new CancelAction(activity, act));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dialog.show();

        return dialog;
    }

    /**
     * Spinner the user cannot cancel, so it stays until the caller dismisses it.
     */
    public static ProgressDialog showProgressDialog(final Activity activity,
            final String message) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        dialog.show();

        return dialog;
    }

    /**
     * Has no buttons and cannot be cancelled, so it stays until the caller dismisses it. The
     * message goes into the text1 view of the dialog_progress_message layout, which must contain
     * one.
     */
    public static AlertDialog showProgressMessageDialog(final Activity activity, final String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final LayoutInflater inflater = LayoutInflater.from(activity);

        // A null parent inflates the layout unattached; the dialog then supplies its own
        // container.
        final View layout = inflater.inflate(R.layout.dialog_progress_message, null);
        final TextView tv = (TextView) layout.findViewById(android.R.id.text1);
        tv.setText(message);

        builder.setView(layout);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * Accepts any Context, not only an Activity. Shows the loading layout with no text in the
     * ProgressAlertDialog theme, and the user cannot cancel it.
     */
    public static Dialog showNoMessageProgressDialog(final Context ctx) {

        final Dialog dialog = new Dialog(ctx, R.style.Theme_ProgressAlertDialog);
        dialog.setContentView(R.layout.loading_progress_dialog);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.show();

        return dialog;
    }

    /**
     * Uses the long duration; the returned Toast lets the caller cancel it early.
     */
    public static Toast showToast(final Context ctx, final String toastMessage) {
        final Toast toast = Toast.makeText(ctx, toastMessage, Toast.LENGTH_LONG);
        toast.show();
        return toast;
    }

}
