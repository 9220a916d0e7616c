/*
 * Finds PWS devices and connects to one. start() either connects straight to a response handed
 * over from a notification, or runs a DiscoverPws search whose listener collects each response
 * into pwsList. In the foreground, the end of the search leads to finishDiscover(), which retries
 * an NFC-started search, shows a picker for several results or connects to a single one; failures
 * bring up a dialog offering retry, Wi-Fi settings or skip. In background mode, set by
 * setStartFromBg() before start(), each result and the end of the search go to
 * DiscoveringPWSService instead, and no dialog or activity is used. connectPws() registers the
 * chosen device with PwsManager and updates the connect history before calling nextFlow().
 */
package com.draratro.filemgr.startup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.filemgr.R;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TestModeManager;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.DiscoverPws;
import com.draratro.filemgr.webapi.PwsManager;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * PWS検索。
 *
 */
public class DiscoverFlow extends Flow {

    /** 検索されたPWSのリスト。 */
    List<DiscoverPws.OnBoardResponse> pwsList = new ArrayList<DiscoverPws.OnBoardResponse>();

    /** NFCで読み取ったNFC情報。 */
    NfcTool.NfcInfo mNfcInfo;
    /** リトライ回数。 */
    int mRetryCount = 0;
    /** 検索タスク */
    DiscoverPws searcher;

    /** 本体設定画面の呼び出し */
    static final int REQUEST_SETTING = 1000;

    /**
     * With this constructor start() takes the NFC info from the data map and searches in the
     * foreground.
     */
    public DiscoverFlow() {

    }

    // バックグランドで検索する時の呼び出し元サービス
    DiscoveringPWSService discoveringPWSService;

    /**
     * Response carried in from a notification; it is read only when isStartFromNotification is
     * true.
     */
    DiscoverPws.OnBoardResponse onBoardResponse;

    boolean isStartFromNotification;

    /**
     * Set through setStartFromBg() before start(). When true, results go to discoveringPWSService
     * instead of dialogs, and no activity is touched.
     */
    boolean isStartFromBg;

    // 通知からの呼び出し時に使うコンストラクタ
    public DiscoverFlow(boolean isFromNotification, DiscoverPws.OnBoardResponse onBoardResponse) {
        // With isFromNotification true, start() skips searching and connects to onBoardResponse at
        // once.
        this.isStartFromNotification = isFromNotification;
        this.onBoardResponse = onBoardResponse;
    }

    /**
     * Background constructor: the service becomes both the search context and the receiver of
     * results, so setStartFromBg(true) must also be called before start().
     */
    public DiscoverFlow(DiscoveringPWSService discoveringPWSService) {
        this.discoveringPWSService = discoveringPWSService;
    }

    @Override
    public void start() {
        LogMgr.debug("called.", mRetryCount);

        if (isStartFromNotification) {
            connectPws(onBoardResponse);
        } else {
            // バックグランドからの呼び出し時はNFC情報を取得しない。
            if (!isStartFromBg) {
                // Read from the data map under the key "mNfcInfo"; if it is absent, mNfcInfo stays
                // null and an empty search goes straight to the not-found dialog instead of
                // retrying.
                mNfcInfo = (NfcTool.NfcInfo) getDataMap().get("mNfcInfo");
            }

            discoverPws();
        }
    }

    @Override
    public void stop() {
        LogMgr.debug("called.");
        // searcher is null before discoverPws() and again after finishDiscover(), so stop() then
        // cancels nothing.
        if (searcher != null) {
            searcher.cancelDiscover();
        }
    }

    void discoverPws() {
        // The search needs a context: the activity in the foreground, the service in the
        // background.
        if (!isStartFromBg) {
            searcher = new DiscoverPws(getActivity());
        } else {
            searcher = new DiscoverPws(discoveringPWSService);
        }
        searcher.setOnDiscoverListener(new DiscoverPws.OnDiscoverListener() {

            @Override
            public void discover(final DiscoverPws.OnBoardResponse res) {
                LogMgr.debug("response", res);
                // Every response is kept in arrival order, and that order is the index used by the
                // picker dialog and by pwsList.get(0).
                pwsList.add(res);

                if (isStartFromBg) {
                    // Each device is forwarded as soon as it arrives, so background notifications
                    // do not wait for the search to end.
                    discoveringPWSService.notifyPWSDiscovered(res);
                } else if (TestModeManager.isTestMode()) {
                    ViewUtils.showToast(getActivity(), "discover : " + res);
                }
            }

            @Override
            public void finished() {
                if (!isStartFromBg) {
                    finishDiscover();
                } else {
                    // An empty result tells the service to clear all its notifications; otherwise
                    // the service compares its entries against this search's list.
                    if (pwsList.isEmpty()) {
                        discoveringPWSService.hideAllPWSDiscovered();

                    } else {
                        discoveringPWSService.hideDisappearedPWS(pwsList);
                    }
                }
            }

            @Override
            public void error(Exception e) {
                if (!isStartFromBg) {
                    if (e instanceof SocketException) {
                        // FPが検索が発生した時にWifiで接続されていない場合は無線LANの接続を促す。
                        showNoDiscover();
                    } else {
                        // 予想しないエラー
                        ErrorHandler.fatalError(getActivity(), e);
                    }
                } else {
                    // Background errors are never shown; the service clears all notifications as
                    // if nothing had been found.
                    discoveringPWSService.hideAllPWSDiscovered();
                }
            }

            @Override
            public void cancelled() {
                if (!isStartFromBg) {
                    // A cancelled foreground search closes the whole activity.
                    getActivity().finish();
                }
            }
        });
        searcher.startDiscover();
    }

    void finishDiscover() {

        // Clearing searcher first turns a later stop() into a no-op once the search has ended.
        searcher = null;

        // Zero results go to checkRetry(), two or more open the picker, and exactly one connects
        // without asking.
        if (pwsList.isEmpty()) {
            checkRetry();
        } else if (pwsList.size() > 1) {
            showSelectPws();
        } else {
            connectPws(pwsList.get(0));
        }
    }

    /**
     * リトライ数満足するまで、検索続ける。 リトライ回数を超えた場合、接続エラー。
     */
    void checkRetry() {
        // The limit comes from the string resource discover_maxRetryCount, so it must hold a
        // decimal integer or parseInt throws NumberFormatException.
        int maxRetryCount = Integer.parseInt(getActivity().getString(R.string.discover_maxRetryCount));
        // Retries happen only for an NFC-started search. Example: with a limit of 3, counts 0, 1
        // and 2 each raise the count and rerun "discover_pws"; at 3 the not-found dialog appears.
        if (mNfcInfo != null && (mRetryCount < maxRetryCount)) {
            mRetryCount++;
            nextFlow("discover_pws");
        } else {
            showNoDiscover();
        }
    }

    /**
     * PWSへ接続。
     * @param res 接続先PWS情報。
     */
    void connectPws(DiscoverPws.OnBoardResponse res) {
        PwsManager.Pws pws = new PwsManager.Pws();
        pws.hostname = res.hostname;
        pws.deviceName = res.deviceName;
        // Only the exact string "1" marks owner access; null or any other value makes the device a
        // guest, which sends GetSysInfoFlow down its "guest" path.
        pws.isOwner = "1".equals(res.isOwnerAccessAllowed);
        pws.onboardResponse = res;
        // The Pws is registered before the history update and nextFlow(), so later steps can read
        // it from PwsManager.
        PwsManager.getInstance().connectedPws(pws);

        // An owner records a history entry under the MAC address from the onboard response. A
        // guest reached by NFC loses the entry under the NFC tag's MAC address. A guest found
        // without NFC leaves the history untouched.
        if (pws.isOwner) {
            // オーナーの設定の場合
            PrefAccess.getInstance().setOwnerConnectHistory(pws.onboardResponse.deviceMacAddr);
        } else if (mNfcInfo != null) {
            // オーナー以外の場合、接続履歴を削除しておく。
            PrefAccess.getInstance().removeConnectHistory(mNfcInfo.macAddress);
        }

        nextFlow();
    }

    void showNoDiscover() {

        ViewUtils.Action yes = new ViewUtils.Action() {
            @Override
            public void action() {
                // Retry reruns discovery through the "discover_pws" step.
                nextFlow("discover_pws");
            }
        };
        ViewUtils.Action setting = new ViewUtils.Action() {
            @Override
            public void action() {
                startSetting();
            }
        };
        ViewUtils.Action no = new ViewUtils.Action() {
            @Override
            public void action() {
                // Skip goes to "chk_os_m_pws_skip"; the dialog's cancel listener reuses this
                // action, so Back does the same.
                nextFlow("chk_os_m_pws_skip");
            }
        };

        String title = getActivity().getString(R.string.pws_not_found_title);
        String message = getActivity().getString(R.string.pws_not_found_a);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(getActivity().getString(R.string.retry), new ViewUtils.ClickAction(getActivity(), yes));
        builder.setNeutralButton(getActivity().getString(R.string.set_wifi), new ViewUtils.ClickAction(getActivity(), setting));
        builder.setNegativeButton(getActivity().getString(R.string.skip), new ViewUtils.ClickAction(getActivity(), no));
        builder.setOnCancelListener(new ViewUtils.CancelAction(getActivity(), no));
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 無線LANの設定画面を起動。
     */
    void startSetting() {
        // Opens the system Wi-Fi settings by action string; onActivityResult() gets
        // REQUEST_SETTING back when the user returns.
        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
        getActivity().startActivityForResult(intent, REQUEST_SETTING);
    }

    /**
     * このフローを起動（呼び出し）元のActivityから呼び出される。
     * IntentのRequestCodeで判別する。
     *
     * @param requestCode RequestCode
     * @param resultCode ResultCode
     * @param data Intentデータ
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogMgr.debug(":called.", requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_SETTING:
            // Discovery reruns whatever the result code is; other request codes are ignored.
            nextFlow("discover_pws");
            break;
        }
    }

    void showSelectPws() {

        ViewUtils.Action cancel = new ViewUtils.Action() {
            @Override
            public void action() {
                getActivity().finish();
            }
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.discover_title));
        // The adapter reads pwsList directly, so the tapped row index maps straight to
        // pwsList.get(which).
        builder.setAdapter(new PwsListAdapter(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                connectPws(pwsList.get(which));
            }
        });
        builder.setCancelable(true);
        // Unlike the not-found dialog, cancelling the picker closes the activity.
        builder.setOnCancelListener(new ViewUtils.CancelAction(getActivity(), cancel));

        // The dialog is created and shown through UiThreadHandler, and touches outside it do not
        // dismiss it.
        UiThreadHandler.runOnUiThread(getActivity(), new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * getCount() and getItem() are overridden so the adapter shows pwsList itself instead of its
     * own empty backing array; each row uses the line_filebrowse layout with a fixed icon and the
     * device name.
     */
    class PwsListAdapter extends ArrayAdapter<DiscoverPws.OnBoardResponse> {
        public PwsListAdapter() {
            super(getActivity(), R.layout.line_filebrowse);
        }

        @Override
        public int getCount() {
            return pwsList.size();
        }

        @Override
        public DiscoverPws.OnBoardResponse getItem(int position) {
            return pwsList.get(position);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.line_filebrowse, null);
            ImageView iv = (ImageView) view.findViewById(R.id.thumbnail_view);
            TextView tv = (TextView) view.findViewById(R.id.filename_view);
            iv.setImageResource(R.drawable.ico_mosra_i);
            tv.setText(getItem(position).deviceName);

            return view;
        }
    }

    public void setStartFromBg(boolean isStartFromBg) {
        this.isStartFromBg = isStartFromBg;
    }
}
