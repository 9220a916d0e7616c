/*
 * Runs after connecting. For an owner it fetches the PWS system configuration in a background task
 * and stores it on the connected Pws before nextFlow(); a guest skips straight to the "guest"
 * step. A failed fetch moves on to "net_error", and stop() cancels the task.
 */
package com.draratro.filemgr.startup;

import com.draratro.filemgr.setting.FPSettings;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.WebApiClient;

import java.util.concurrent.ExecutionException;

/**
 * PWSに接続後の処理。 システム情報を取得。
 *
 *
 */
public class GetSysInfoFlow extends Flow {

    /** システム情報を取得タスク。 */
    GetSystemConfigTask getSystemConfigTask;

    @Override
    public void start() {
        LogMgr.debug("called.");

        // The task is created even for a guest, so stop() can always read its status and cancel
        // it; for a guest it is never executed.
        getSystemConfigTask = new GetSystemConfigTask();
        // getConnectedPws() must already be set here, as DiscoverFlow.connectPws() does before its
        // nextFlow().
        if (PwsManager.getInstance().getConnectedPws().isOwner)
            getSystemConfigTask.execute();
        else
            nextFlow("guest");
    }

    @Override
    public void stop() {
        LogMgr.debug("status", getSystemConfigTask.getStatus());
        getSystemConfigTask.cancel(true);
    }

    /**
     * WebApi SystemConfig取得。
     *
     */
    class GetSystemConfigTask extends TaskUtils.BaseTask<Void, Void> {

        @Override
        protected Void runBackground(Void... args) throws InterruptedException, ExecutionException,
                Exception {
            LogMgr.debug("called.");
            WebApiClient client = PwsManager.getInstance().getWebClient();
            future = client.getSystemConfig();
            // Blocks the background thread until the WebApiClient future completes, then stores
            // the cast result on the connected Pws for later steps.
            FPSettings.SystemConfig sys = (FPSettings.SystemConfig) future.get();
            PwsManager.getInstance().getConnectedPws().sysConfig = sys;
            return null;
        }

        @Override
        protected void onTaskSuccessful(Void r) {
            LogMgr.debug("called.");
            nextFlow();
        }

        @Override
        protected void onTaskFailed(Throwable e) {
            LogMgr.warn("error failed getSystemConfig.", e);
            nextFlow("net_error");
        }
    }

}
