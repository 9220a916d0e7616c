/*
 * Base activity adding lifecycle logging, a one-shot teardown hook, NFC foreground dispatch and a
 * result code that closes a chain of activities. onCreate builds the NFC pending intent and
 * filters, which onResume enables and onPause disables, so dispatch runs only while the activity
 * is in front. A child returning RESULT_APP_FINISH makes this activity return the same code and
 * finish.
 */
package com.draratro.filemgr;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;
import android.os.Bundle;

import com.draratro.filemgr.util.ErrorHandler;
import com.draratro.filemgr.util.LogMgr;

/**
 * Activityの親
 */
public class BaseActivity extends Activity {

    /** 自アプリ終了の戻り値 */
    public static final int RESULT_APP_FINISH = 99;

    /** 自分が生きているか */
    protected boolean alive = false;

    /** 可視か */
    protected boolean visible = false;

    /** NFCアダプタ */
    NfcAdapter mNfcAdapter;

    /** NFCのペンディングインテント */
    PendingIntent mPendingIntent;

    /** NDEF要求する検出するIntent */
    IntentFilter[] mIntentFiltersArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", this);
        super.onCreate(savedInstanceState);
        // Marks that destroyProc is still owed; the teardown paths below check and clear this
        // flag.
        alive = true;

        // NFC対応
        createNfcDispatchFilter();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", intent);
        super.onNewIntent(intent);
        if (intent.getAction() == NfcAdapter.ACTION_NDEF_DISCOVERED) {
        }
    }

    @Override
    protected void onStart() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onResume();
        visible = true;
        // mNfcAdapter is null on devices without NFC. In that case the pending intent and filters
        // were never built, and dispatch is skipped.
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFiltersArray, mTechListsArray);
        }
    }

    @Override
    protected void onPause() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        visible = false;

        // 終了中なら終了処理を行う
        if (isFinishing()) {
            if (alive) {
                destroyProc();
                alive = false;
            }
        }
    }

    @Override
    // Homeボタンなどで消えたときはこっちが呼ばれる
    protected void onStop() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onStop();
        // 終了中なら終了処理を行う
        if (isFinishing()) {
            if (alive) {
                destroyProc();
                alive = false;
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
        super.onDestroy();
        // Covers destruction without finishing, when neither onPause nor onStop ran the hook.
        if (alive) {
            destroyProc();
            alive = false;
        }
    }

    protected void destroyProc() {
        LogMgr.debug(getClass().getSimpleName() + ":called.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogMgr.debug(getClass().getSimpleName() + ":called.", requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        // With 99 as the result, a child's finish propagates: this activity returns 99 to its own
        // caller and finishes, so each activity in the chain closes in turn.
        if (resultCode == RESULT_APP_FINISH) {
            setResult(RESULT_APP_FINISH);
            finish();
        }
    }

    /**
     * NFC仕様のフィルタ設定を行う
     */
    void createNfcDispatchFilter() {
        // NFCアダプタを取得
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            // The pending intent reopens this same activity class. FLAG_ACTIVITY_SINGLE_TOP makes
            // an NFC intent reach the running instance through onNewIntent instead of creating a
            // new one.
            mPendingIntent = PendingIntent.getActivity(this, 0, //
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                tech.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                ErrorHandler.fatalError(this, e);
            }
            mIntentFiltersArray = new IntentFilter[] { tech, };
            mTechListsArray = new String[][] { new String[] { NfcF.class.getName() } };
        }
    }

    /** NFCのテクノロジ一覧 */
    String[][] mTechListsArray;

}
