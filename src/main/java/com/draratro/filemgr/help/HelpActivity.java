package com.draratro.filemgr.help;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draratro.filemgr.BaseActivity;
import com.draratro.filemgr.R;

public class HelpActivity extends BaseActivity {

    /** 直近に生成されたActivityインスタンス. */
    public static HelpActivity instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten on each creation and never cleared here.
        instance = this;
        setContentView(R.layout.setting_help);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        helpUri = getIntent().getData();
        // Without a data URI the WebView is never set up, so webView stays null and the back and
        // forward items do nothing.
        if (helpUri != null) {
            openHelp();
        }
    }

    private Uri helpUri;

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    private void openHelp() {
        webView = (WebView) findViewById(R.id.helpWebView);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(helpUri.toString());
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;
            if (url.indexOf("file://") == -1) {
                view.stopLoading();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                handled = true;
            } else {
                // The default WebViewClient returns false, so the WebView loads the local page
                // itself.
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_setting_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.action_help_back:
            if (webView != null) {
                webView.goBack();
            }
            break;
        case R.id.action_help_forward:
            if (webView != null) {
                webView.goForward();
            }
            break;
        default:
            break;
        }
        // Every item, handled or not, still passes to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
