/*
 * Builds AsyncTask subclasses that run work on a new thread per task and report the outcome as a
 * TaskResult holding status, value and throwable. In the background, BaseTask turns what
 * runBackground returns or throws into that result. On the UI thread it then calls
 * onTaskSuccessful or onTaskFailed, followed by onTaskFinally. The dialog subclasses show a
 * progress dialog in onPreExecute and dismiss it before handing post-execute and cancel handling
 * to the base class. Subclasses override runBackground and the onTask hooks and start a task with
 * exec.
 */
package com.draratro.filemgr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Utility for AsyncTask.
 */
public class TaskUtils {

    /**
     * Checks the task is running.
     *
     * @param task task
     * @return true:task is running
     */
    public static boolean isRunningTask(AsyncTask<?, ?, ?> task) {
        // A null task counts as not running, while a task still PENDING, never executed, counts as
        // running.
        if (task == null || task.getStatus().equals(AsyncTask.Status.FINISHED)) {
            return false;
        } else {
            return true;
        }
    }

    public enum TaskStatus {
        SUCCESS, CANCELLED, FAILED
    };

    /**
     * Success fills result, failure fills exception, and cancellation leaves both null.
     */
    public static class TaskResult<R> {
        public TaskStatus status;

        public R result;

        public Throwable exception;

        @Override
        public String toString() {
            return "TaskResult[" + status + "," + result + "," + exception + "]";
        }
    }

    public static class ThreadPerTaskExecutor implements Executor {
        public void execute(Runnable r) {
            // Each task gets its own new thread, so tasks started with exec run in parallel with
            // no limit instead of on AsyncTask's shared executors.
            new Thread(r).start();
        }
    }

    public static final Executor executor = new ThreadPerTaskExecutor();

    /**
     * not cancelable, not show dialog task.
     * There is subclass that define daialog.
     */
    public static abstract class BaseTask<Param, R>
        extends AsyncTask<Param, Integer, TaskResult<R>> {

        /**
         * Not set here. If a subclass stores the Future of work it submits, onCancelled cancels
         * that Future with interruption.
         */
        protected Future<?> future = null;
        
        public void exec(Param... params) {
            // Use this instead of execute so the task runs on the thread-per-task executor above.
            executeOnExecutor(executor, params);
        }

        @Override
        protected TaskResult<R> doInBackground(Param... params) {
            // No Exception escapes: InterruptedException becomes CANCELLED, an ExecutionException
            // is unwrapped to its cause, and any other Exception becomes FAILED. The specific
            // catches must stay ahead of the general one. Throwables that are not Exceptions still
            // propagate.
            TaskResult<R> result = null;
            try {
                R r = runBackground(params);
                result = createSuccessfulResult(r);
            } catch (InterruptedException e) {
                result = createCancelledResult();
            } catch (ExecutionException e) {
                result = createFailedResult(e.getCause());
            } catch (Exception e) {
                result = createFailedResult(e);
            }
            return result;
        }

        protected R runBackground(Param... params)
            throws InterruptedException, ExecutionException, Exception {
            // Does no work by default, so a task that does not override it ends as SUCCESS with a
            // null result.
            return null;
        }

        protected TaskResult<R> createSuccessfulResult(R r) {
            final TaskResult<R> tr = new TaskResult<R>();
            tr.status = TaskStatus.SUCCESS;
            tr.result = r;
            return tr;
        }

        protected TaskResult<R> createCancelledResult() {
            final TaskResult<R> tr = new TaskResult<R>();
            tr.status = TaskStatus.CANCELLED;
            return tr;
        }

        protected TaskResult<R> createFailedResult(Throwable e) {
            final TaskResult<R> tr = new TaskResult<R>();
            tr.status = TaskStatus.FAILED;
            tr.exception = e;
            return tr;
        }

        @Override
        protected void onPostExecute(TaskUtils.TaskResult<R> result) {
            LogMgr.debug(getClass().getSimpleName() + ":called.", result);
            // CANCELLED reaches this point when the work was interrupted without cancel() being
            // called on the task. It calls no hook, not even onTaskFinally.
            switch (result.status) {
            case SUCCESS:
                onTaskSuccessful(result.result);
                onTaskFinally();
                break;
            case CANCELLED:
                break;
            default:
                onTaskFailed(result.exception);
                onTaskFinally();
                break;
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel(). It stops any attached
         * Future, then runs onTaskCancelled and onTaskFinally in that order.
         */
        @Override
        protected void onCancelled() {
            LogMgr.debug(getClass().getSimpleName() + ":called.");
            if (future != null) {
                future.cancel(true);
            }
            onTaskCancelled();
            onTaskFinally();
        }

        /**
         * These hooks run on the UI thread and by default only log. onTaskFinally follows success,
         * failure and AsyncTask cancellation.
         */
        protected void onTaskSuccessful(R r) {
            LogMgr.debug(getClass().getSimpleName() + ":called.");
        }

        protected void onTaskCancelled() {
            LogMgr.debug(getClass().getSimpleName() + ":called.");
        }

        protected void onTaskFailed(Throwable e) {
            LogMgr.debug(getClass().getSimpleName() + ":called.", e);
        }

        protected void onTaskFinally() {
            LogMgr.debug(getClass().getSimpleName() + ":called.");
        }
    }

    public static abstract class CancelableTask<Param, R> extends BaseTask<Param, R> {

        protected AlertDialog dialog = null;

        protected Activity activity;

        protected String message;

        /**
         * The default dialog text comes from a string resource. setMessage replaces it, and also
         * updates a dialog that is already showing.
         */
        public CancelableTask(Activity activity) {
            this.activity = activity;
            this.message = activity.getString(com.draratro.filemgr.R.string.connecting_process);
        }

        @Override
        protected void onPreExecute() {
            // The dialog's cancel action calls cancel(true), which interrupts the worker thread
            // and leads to onCancelled instead of onPostExecute.
            dialog = showAlertDialog(new ViewUtils.Action() {

                @Override
                public void action() {
                    CancelableTask.this.cancel(true);
                }
            });
        }

        @Override
        protected void onPostExecute(TaskUtils.TaskResult<R> result) {
            // Dismissing first means the dialog is gone before the success or failure hooks run.
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onCancelled();
        }

        protected AlertDialog showAlertDialog(ViewUtils.Action act) {
            return ViewUtils.showProgressDialog(activity, message, act);
        }

        public void setMessage(String message) {
            this.message = message;
            if (dialog != null) {
                dialog.setMessage(this.message);
            }
        }
    }

    /**
     * Follows the same flow as CancelableTask, but builds the dialog without the cancel action, so
     * the dialog gives the user no way to stop the task.
     */
    public static abstract class NotCancelableTask<Param, R> extends CancelableTask<Param, R> {

        public NotCancelableTask(Activity activity) {
            super(activity);
        }

        @Override
        protected AlertDialog showAlertDialog(ViewUtils.Action act) {
            return ViewUtils.showProgressDialog(activity, message);
        }
    }

    /**
     * Extends BaseTask directly, so it has no message field or setMessage. Its dialog comes from
     * showNoMessageProgressDialog and is given no action to run.
     */
    public static abstract class NotCancelableProgressTask<Param, R> extends BaseTask<Param, R> {

        protected Activity activity;

        Dialog dialog = null;

        public NotCancelableProgressTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = showAlertDialog();
        }

        @Override
        protected void onPostExecute(TaskUtils.TaskResult<R> result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onCancelled();
        }

        protected Dialog showAlertDialog() {
            return ViewUtils.showNoMessageProgressDialog(activity);
        }
    }
}
