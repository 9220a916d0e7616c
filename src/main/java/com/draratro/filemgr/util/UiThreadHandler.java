/*
 * Runs callbacks on the Looper thread of the Handler created when this class is initialized, and
 * reports any exception they throw through ErrorHandler. runOnUiThread runs the callback inline
 * when the caller is already on the Context's main thread and posts it otherwise. The delayed form
 * always posts.
 */
package com.draratro.filemgr.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class UiThreadHandler {

    private static UiThreadHandler _instance = new UiThreadHandler();
    /**
     * new Handler() binds to the Looper of the thread that initializes this class, so posted work
     * runs on that thread.
     */
    Handler handler = new Handler();

    /**
     * Empty, but calling it forces class initialization, which creates the Handler on the caller's
     * thread.
     */
    public static void setup() {
    }

    public static void runOnUiThread(final Context context, final Runnable runnable) {
        if (isUiThread(context)) {
            new UiRunnable(context, runnable).run();
        } else {
            _instance.handler.post(new UiRunnable(context, runnable));
        }
    }

    public static void runOnUiThread(final Context context, final Runnable runnable, final long delay) {
        _instance.handler.postDelayed(new UiRunnable(context, runnable), delay);
    }

    public static boolean isUiThread(final Context context) {
        // Compares the current thread with the thread of the Context's main Looper.
        return Thread.currentThread().equals(context.getMainLooper().getThread());
    }

    static class UiRunnable implements Runnable {
        Context context;
        Runnable runnable;

        UiRunnable(final Context c, final Runnable r) {
            context = c;
            runnable = r;
        }

        @Override
        public void run() {
            // The exception goes to ErrorHandler instead of the Looper; an Activity context gets
            // fatalError, and any other context gets a toast.
            try {
                runnable.run();
            } catch (final Exception e) {
                if (context instanceof Activity) {
                    ErrorHandler.fatalError((Activity) context, e);
                } else {
                    ErrorHandler.fatalErrorToast(context, e);
                }
            }
        }

    }
}
