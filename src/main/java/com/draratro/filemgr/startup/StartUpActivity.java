/*
 * Runs the app's startup sequence as a chain of named flows and then hands off to the file
 * browser. onCreate first requires a temp directory and clears it. It then reads how the app was
 * launched (NFC tag, USB plug, notification, or the remembered USB mode) and registers every flow
 * in one FlowManager, each flow naming its default successor. The entry mode decides only where
 * "set_auto_exec" goes next and what DiscoverFlow receives. This activity relays results, key
 * presses and teardown to the manager and closes itself once the file browser it started returns.
 */
package com.draratro.filemgr.startup;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.draratro.filemgr.BaseActivity;
import com.draratro.filemgr.R;
import com.draratro.filemgr.filebrowse.FileBrowseActivity;
import com.draratro.filemgr.help.HelpActivity;
import com.draratro.filemgr.player.movie.MoviePlayerActivity;
import com.draratro.filemgr.player.music.MusicPlayerActivity;
import com.draratro.filemgr.player.photo.PhotoViewerActivity;
import com.draratro.filemgr.setting.PrefAccess;
import com.draratro.filemgr.setting.SettingActivity;
import com.draratro.filemgr.util.Flow;
import com.draratro.filemgr.util.FlowManager;
import com.draratro.filemgr.util.LogMgr;
import com.draratro.filemgr.util.TemporaryFileManager;
import com.draratro.filemgr.util.TestModeManager;
import com.draratro.filemgr.util.UiThreadHandler;
import com.draratro.filemgr.util.ViewUtils;
import com.draratro.filemgr.webapi.DiscoverPws;
import com.draratro.filemgr.webapi.PwsManager;

/**
 * Acts as the FlowManager's listener; only changeFlow does any work, and only in test mode.
 */
public class StartUpActivity extends BaseActivity implements FlowManager.FlowListener {

    /**
     * goTop uses this request code, and onActivityResult matches it to close this screen when the
     * file browser returns.
     */
    public static final int REQUEST_FILEBROWSE = 3863;
    /**
     * This stays null when onCreate stops at the missing-temp-dir error, which is why destroyProc,
     * onKeyDown and onBackPressed check it first.
     */
    FlowManager flowManager = null;
    /**
     * Set from the "usb_plugged" extra, given to each CheckOsMFlow, and forwarded to the file
     * browser as "isStartUSB".
     */
    public boolean isStartByPluggingUSB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup);

        // Without a temp directory no flow is built; acknowledging the error dialog closes the
        // activity.
        if (TemporaryFileManager.getInstance().getTempDir() == null) {
            ViewUtils.showErrorDialog(this, getString(R.string.wrn_sd_card_required),
                    new ViewUtils.Action() {

                        @Override
                        public void action() {
                            finish();
                        }
                    });
        } else {
            // Leftover temp files are cleared on every launch before any flow runs.
            TemporaryFileManager.getInstance().clean();
            Intent intent = getIntent();
            LogMgr.debug("intentAction", intent.getAction());
            // An NFC launch clears the stored USB mode, so isLastStateUsbMode reads false below
            // and the remembered-USB branch is skipped.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                PrefAccess.getInstance().setUsbModeState(false);
            }

            boolean isLastStateUsbMode = PrefAccess.getInstance()
                    .getUsbModeState();
            this.isStartByPluggingUSB = intent.getBooleanExtra(
                    "usb_plugged", false);
            boolean isStartFromNotification = intent.getBooleanExtra(
                    "notify_selected", false);

            LogMgr.debug("flags", isLastStateUsbMode,
                    this.isStartByPluggingUSB, isStartFromNotification);

            this.flowManager = new FlowManager();
            this.flowManager.setActivity(this);
            this.flowManager.setFlowListener(this);

            // Every path starts with EulaFlow and continues to "set_auto_exec". Its successor is
            // chosen below in priority order: notification goes to discovery, USB plug goes to an
            // OS check and then the browser, remembered USB mode goes straight to the browser, and
            // anything else goes to NFC.
            this.flowManager.setStartFlow(new EulaFlow().setDefaultResult("set_auto_exec"));
            // A notification launch first finishes any other screens still open.
            if (isStartFromNotification) {
                clearActivitiesStack();
                this.flowManager.addFlow("set_auto_exec", new SetUsmAutoExecFlow().setDefaultResult("discover_pws"));
            } else if (this.isStartByPluggingUSB) {
                this.flowManager.addFlow("set_auto_exec", new SetUsmAutoExecFlow().setDefaultResult("chk_os_m_usb"));
                this.flowManager.addFlow("chk_os_m_usb", new CheckOsMFlow(this.isStartByPluggingUSB).setDefaultResult("go_top"));
            } else if (isLastStateUsbMode) {
                this.flowManager.addFlow("set_auto_exec", new SetUsmAutoExecFlow().setDefaultResult("go_top"));
            } else {
                this.flowManager.addFlow("set_auto_exec", new SetUsmAutoExecFlow().setDefaultResult("nfc"));
            }
            // This is registered on every path, but it is only reached from the last branch above.
            this.flowManager.addFlow("nfc", new NfcFlow().setDefaultResult("discover_pws"));

            // For a notification launch, the intent's on-board response goes to DiscoverFlow and
            // the stored USB mode is cleared. Other launches get a DiscoverFlow with no preset
            // response.
            if (isStartFromNotification) {
                // DISCOVER_PWS
                PrefAccess.getInstance().setUsbModeState(false);
                DiscoverPws.OnBoardResponse res = intent.getParcelableExtra("on_board_response");
                LogMgr.debug("on_board_response", res);
                DiscoverFlow discoverFlow = new DiscoverFlow(isStartFromNotification, res);
                this.flowManager.addFlow("discover_pws", discoverFlow.setDefaultResult("get_sysinfo"));
            } else {
                // DISCOVER_PWS
                this.flowManager
                        .addFlow("discover_pws", new DiscoverFlow()
                                .setDefaultResult("get_sysinfo"));
            }

            // GET_SYSINFO
            this.flowManager
                    .addFlow("get_sysinfo", new GetSysInfoFlow()
                            .setDefaultResult("chk_fw_ver"));

            // CHECK_FW_VER
            this.flowManager
                    .addFlow("chk_fw_ver", new CheckOutsideFWVerFlow()
                            .setDefaultResult("chk_apisetid"));
            // No default result registered here names update_fw, chk_inside_fw_ver, init_pws,
            // update_inside_fw, guest, chk_os_m_pws_skip or net_error. They are reached only when
            // a flow's result names them, and all three firmware flows default to app_finish.
            this.flowManager
                    .addFlow("update_fw", new UpdateFWOutsideFlow()
                            .setDefaultResult("app_finish"));
            // CHECK_INSIDE_FW_VER
            this.flowManager
                    .addFlow("chk_inside_fw_ver", new CheckInsideFWVerFlow()
                            .setDefaultResult("chk_apisetid"));
            // init_pws and update_inside_fw share a class; the constructor flag selects the
            // initialization or update message set.
            this.flowManager
                    .addFlow("init_pws", new UpdateFWInsideFlow(true)
                            .setDefaultResult("app_finish"));
            this.flowManager
                    .addFlow("update_inside_fw", new UpdateFWInsideFlow(false)
                            .setDefaultResult("app_finish"));
            // CHECK_APISETID
            this.flowManager
                    .addFlow("chk_apisetid", new CheckApiSetIdFlow()
                            .setDefaultResult("chk_os_m_pws"));

            // This completes the default chain after discovery: get_sysinfo, chk_fw_ver,
            // chk_apisetid, chk_os_m_pws, chk_sec, go_top.
            this.flowManager.addFlow("chk_os_m_pws", new CheckOsMFlow(this.isStartByPluggingUSB).setDefaultResult("chk_sec"));
            // CHECK_SEC
            this.flowManager
                    .addFlow("chk_sec", new CheckSecurityFlow()
                            .setDefaultResult("go_top"));
            // GUEST
            this.flowManager
                    .addFlow("guest", new CheckApiSetIdFlow()
                            .setDefaultResult("go_top"));

            // One instance is registered as both go_top and net_error, so a network error also
            // lands on the file browser.
            Flow goTopFlow = new Flow() {

                @Override
                public void start() {
                    goTop();
                }
            };
            this.flowManager.addFlow("chk_os_m_pws_skip", new CheckOsMFlow(this.isStartByPluggingUSB).setDefaultResult("go_top"));
            this.flowManager.addFlow("go_top", goTopFlow);
            this.flowManager.addFlow("net_error", goTopFlow);
            // app_finish closes only this screen.
            this.flowManager
                    .addFlow("app_finish", new Flow() {

                        @Override
                        public void start() {
                            StartUpActivity.this.finish();
                        }
                    });

            // Every flow must be registered before this call, because the manager starts at
            // EulaFlow and follows results by name.
            this.flowManager.startFlow();
        }
    }

	/**
	 * Finishes any screen still alive through its static instance field, so a notification launch
	 * restarts from an empty stack. FileBrowseActivity also gets forceFinish before finish.
	 */
	private void clearActivitiesStack() {
		if(FileBrowseActivity.instance != null) {
    		FileBrowseActivity.instance.forceFinish();
            FileBrowseActivity.instance.finish();
        }
		
		if(SettingActivity.instance != null) {
			SettingActivity.instance.finish();
		}
		
		if(MoviePlayerActivity.instance != null) {
			MoviePlayerActivity.instance.finish();
		}
		
		if(PhotoViewerActivity.instance != null) {
			PhotoViewerActivity.instance.finish();
		}
		
		if(MusicPlayerActivity.instance != null) {
			MusicPlayerActivity.instance.finish();
		}
		
		if(HelpActivity.instance != null) {
			HelpActivity.instance.finish();
		}
	}

    @Override
    public void changeFlow(Flow oldFlow, final Flow newFlow) {
        // In test mode only, the message view shows the flow being entered. It is posted through
        // UiThreadHandler so the view is touched on the UI thread.
        if (TestModeManager.isTestMode()) {
            UiThreadHandler.runOnUiThread(this, new Runnable() {

                @Override
                public void run() {
                    TextView tv = (TextView) findViewById(R.id.message);
                    tv.setText(newFlow.toString());
                }
            });
        }
    }

    /**
     * This listener hook and stopFlow below do no work here.
     */
    @Override
    public void startFlow() {
    }

    @Override
    public void stopFlow() {
    }

    /**
     * Aborts any running flow when the activity is torn down.
     */
    @Override
    protected void destroyProc() {
        super.destroyProc();
        if (this.flowManager != null) {
            this.flowManager.abortFlow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The current flow sees every result first, including results for activities it started
        // itself.
        this.flowManager.onActivityResult(requestCode, resultCode, data);

        // Once the file browser returns, startup is finished and this screen closes.
        if (requestCode == REQUEST_FILEBROWSE) {
            finish();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	LogMgr.debug("called.", keyCode);

    	// The current flow gets first chance at the key. Default handling applies when there is no
    	// manager or the flow did not consume it.
    	boolean keyDown = this.flowManager != null && this.flowManager.onKeyDown(keyCode, event);
    	if(!keyDown) {
    		return super.onKeyDown(keyCode, event);
    	}
    	
    	return keyDown;
    }
    
    /**
     * Started for result so that onActivityResult can close this screen when the browser comes
     * back.
     */
    void goTop() {
        LogMgr.debug("called.");
        Intent intent = new Intent(this, FileBrowseActivity.class);
        intent.putExtra("isStartUSB", this.isStartByPluggingUSB);
        startActivityForResult(intent, REQUEST_FILEBROWSE);
    }

    @Override
    public void onBackPressed() {
        LogMgr.debug("called.");
        // Back during discovery abandons the search, drops the PWS connection and opens the file
        // browser instead of leaving. In any other flow, Back behaves normally.
        if (this.flowManager != null && this.flowManager.getCurrentFlow() instanceof DiscoverFlow) {
            this.flowManager.abortFlow();
            PwsManager.getInstance().disconnectPws();
            goTop();
        } else {
            super.onBackPressed();
        }
    }
}
