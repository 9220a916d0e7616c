/*
 * Reports unrecoverable errors. Each method logs through LogMgr.error and builds a message from a
 * localized title plus the error details. It then shows that message either as an error dialog,
 * whose action finishes the activity with RESULT_APP_FINISH, or as a toast that leaves the
 * activity running.
 */
package com.draratro.filemgr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.draratro.filemgr.BaseActivity;
import com.draratro.filemgr.R;

import java.util.Arrays;

/**
 * エラー処理のクラスです。
 */
public class ErrorHandler {

    /**
     * 致命的なエラーを処理します。
     */
    public static AlertDialog fatalError(final Activity activity, Throwable t) {

        LogMgr.error("fatalError. " + activity.getClass().getSimpleName(), t);

        // When the dialog's action runs, the activity returns RESULT_APP_FINISH to its caller and
        // closes.
        return ViewUtils.showErrorDialog(activity, getErrorMessage(activity, t), new ViewUtils.Action() {

            @Override
            public void action() {
                activity.setResult(BaseActivity.RESULT_APP_FINISH);//予期しないエラーが発生
                activity.finish();
            }
        });
    }

    /**
     * 致命的なエラーを処理します。
     */
    public static AlertDialog fatalError(final Activity activity, Object... args) {

        LogMgr.error("fatalError. " + activity.getClass().getSimpleName() + ", "
                + Arrays.toString(args));

        return ViewUtils.showErrorDialog(activity, getErrorMessage(activity, args), new ViewUtils.Action() {

            @Override
            public void action() {
                activity.setResult(BaseActivity.RESULT_APP_FINISH);//予期しないエラーが発生
                activity.finish();
            }
        });
    }

    /**
     * エラーメッセージを作成します。
     */
    public static String getErrorMessage(Context context, Object... args) {

        // Args ("x", 3) yield the title, a newline and "[x, 3]", while null or empty args yield
        // the title alone. A Throwable passed in appears as its toString inside brackets.
        StringBuilder buf = new StringBuilder(80);

        buf.append(context.getString(R.string.general_fatal_err_title));
        if (args != null && args.length > 0) {
            buf.append("\n");
            buf.append(Arrays.toString(args));
        }

        return buf.toString();
    }

    /**
     * 致命的なエラーを処理します。
     */
    public static Toast fatalErrorToast(Context context, Throwable t) {

        LogMgr.error("fatalError. " + context.getClass().getSimpleName(), t);

        // Unlike fatalError, the toast versions do not finish the activity.
        return ViewUtils.showToast(context, getErrorMessage(context, t));
    }

    /**
     * 致命的なエラーを処理します。
     */
    public static Toast fatalErrorToast(Context context, Object... args) {

        LogMgr.error("fatalError. " + context.getClass().getSimpleName() + ", "
                + Arrays.toString(args));

        return ViewUtils.showToast(context, getErrorMessage(context, args));
    }

}
