/*
 * Defines the Flow steps of the software update check that SystemInfoFragment chains.
 * CheckOutsideFlow puts a VersionChecker into the shared data map under "vc". Its UpdateCheckTask
 * then reads the device firmware version and the cloud firmware metadata in the background and
 * stores the resulting firmwareInfo in the data map. If the cloud version is newer, it asks the
 * user whether to update; otherwise it moves on through its default result. Network and parse
 * errors route to "network_error" and cancellation routes to "none". ShowNewFWNothing and
 * ShowNetworkError each show one info dialog and finish the flow when its action runs.
 */
package com.draratro.filemgr.setting;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.FPSettings.SystemConfig;
import com.draratro.filemgr.startup.VersionChecker;
import com.draratro.filemgr.startup.VersionChecker.FirmwareInfo;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TaskUtils.CancelableTask;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.util.ViewUtils.Action;
import com.draratro.filemgr.webapi.PwsManager;
import com.draratro.filemgr.webapi.PwsManager.Pws;
import com.draratro.filemgr.webapi.WebApiClient;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SystemUpdateFlows {
    /**
     * ソフトウェア更新はありません、を表示し、フローを終了する。
     */
    static class ShowNewFWNothing extends Flow {
        @Override
        public void start() {
            LogMgr.debug("called.");
            ViewUtils.showInfoDialog(getActivity(),
                    getActivity().getString(R.string.msg_firmware_is_uptodate),
                    new Action() {
                        @Override
                        public void action() {
                            finishFlow();
                        }
                    });
        }
    }

    /**
     * ネットワークエラーを表示し、フローを終了する。
     */
    static class ShowNetworkError extends Flow {
        @Override
        public void start() {
            LogMgr.debug("called.");
            ViewUtils.showInfoDialog(getActivity(),
                    getActivity().getString(R.string.err_not_connect_network),
                    new Action() {
                        @Override
                        public void action() {
                            finishFlow();
                        }
                    });
        }
    }

    /**
     * クラウドFWアップデートチェックを行う。
     */
    static class CheckOutsideFlow extends Flow {
        /**
         * Created in start and used by the background task to fetch and parse the cloud metadata.
         */
        VersionChecker vc;

        /**
         * Both fields are written on the background thread and read by checkOutside and
         * onTaskSuccessful.
         */
        String pwsFwVersion;
        FirmwareInfo firmwareInfo;

        @Override
        public void start() {
            LogMgr.debug("called.");

            vc = new VersionChecker(getActivity());

            // Shared through the flow data map so other flows can reach this same checker.
            getDataMap().put("vc", vc);

            updateCheckTask = new UpdateCheckTask();
            updateCheckTask.exec();
        }

        @Override
        public void stop() {
            LogMgr.debug("called.");
            // The task is cancelled only after start has created it. Cancellation then reaches
            // onTaskCancelled, which moves to "none".
            if (updateCheckTask != null) {
                updateCheckTask.cancel(true);
            }
        }

        UpdateCheckTask updateCheckTask;

        class UpdateCheckTask extends CancelableTask<Void, Integer> {
            UpdateCheckTask() {
                super(CheckOutsideFlow.this.getActivity());
            }

            @Override
            protected Integer runBackground(final Void... params) throws
                    InterruptedException, ExecutionException, Exception {
                LogMgr.debug("called.");

                Pws pws = PwsManager.getInstance().getConnectedPws();
                // With no connected device, the result is 0, which is not negative, so the flow
                // takes its default result. firmwareInfo stays unset and is stored as it is.
                if (pws == null) {
                    return 0;
                }

                // PWSからのバージョン情報の取得
                WebApiClient webClient = PwsManager.getInstance().getWebClient();
                future = webClient.getSystemConfig();
                SystemConfig sys = (SystemConfig) future.get();

                // The device version must be stored before checkOutside, which compares it with
                // the cloud version.
                pwsFwVersion = sys.fwVersion;
                return checkOutside(pws);
            }

            /**
             * クラウドFWアップデートチェック。
             * クラウドFWの新しいバージョンが利用できる場合は負の値を返す。
             */
            int checkOutside(final Pws pws) throws SAXException, IOException,
                    ParserConfigurationException, InterruptedException,
                    ExecutionException {

                future = vc.getMetaInfo();
                future.get(); // Metadata更新完了待ち（例外はonTaskFailedに送られる）
                Document dom = vc.parseXml();
                // The cloud entry is chosen by the connected device's product name from its
                // onboard response.
                firmwareInfo = vc.getFirmwareInfo(dom, pws.onboardResponse.productName);
                LogMgr.debug("firmwareInfo", firmwareInfo);

                // A negative result means the cloud firmware is newer. onTaskSuccessful uses only
                // the sign.
                return VersionChecker.compareVersion(pwsFwVersion, firmwareInfo.version, 3);
            }

            @Override
            protected void onTaskSuccessful(final Integer result) {
                LogMgr.debug("called.", result);

                // Stored before branching, so the update flow can read it from the data map on
                // either path.
                getDataMap().put("firmwareInfo", firmwareInfo);

                // Only a negative result offers the update. Zero or a positive value goes to the
                // default result, the up-to-date message.
                if (result < 0) {
                    showConfirmFWUpdate();
                } else {
                    nextFlow();
                }
            }

            @Override
            protected void onTaskCancelled() {
                LogMgr.debug("called.");
                nextFlow("none");
            }

            @Override
            protected void onTaskFailed(final Throwable e) {
                // Only these three types, as received, go to "network_error"; every other
                // throwable, including WebApiException, goes to ErrorHandler.fatalError.
                if (e instanceof IOException || e instanceof SAXException
                        || e instanceof ParserConfigurationException) {
                    LogMgr.warn("UpdateCheckTask.onTaskFailed", e);
                    nextFlow("network_error");
                } else {
                    ErrorHandler.fatalError(activity, e);
                }
            }
        }

        /**
         * [はい] ・・・ 「update_fw」へ遷移する。
         * [いいえ] ・・・ 「none」へ遷移する。
         **/
        void showConfirmFWUpdate() {
            // Yes continues to the update flow and No ends the chain through the "none" NullFlow.
            Action yes = new Action() {
                @Override
                public void action() {
                    nextFlow("update_fw");
                }
            };
            Action no = new Action() {
                @Override
                public void action() {
                    nextFlow("none");
                }
            };
            ViewUtils.showConfirmDialog(getActivity(),
                    getActivity().getString(R.string.pws_fw_update_title),
                    getActivity().getString(R.string.msg_confirm_fwupdate),
                    yes, no);
        }
    }
}
