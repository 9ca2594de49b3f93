/*
 * Shows an HTML page in a WebView. The URL, the first toolbar title and whether the title follows
 * the page come from the intent extras "url", "default_title" and "refresh_title_enabled". Links
 * load in the same WebView through UrlOverrideWebViewClient. The Back key steps through the
 * WebView history before leaving the activity, and that history is saved into and restored from
 * the instance state bundle.
 */
package com.realsil.sdk.support.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.realsil.sdk.support.base.BaseActivity;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import app.ui.listeners.HtmlBackClickListener;

import bootstrap.ClassInitializer;

public final class LocalAssetHtmlActivity extends BaseActivity {

    public WebView webView;

    public Toolbar toolbar;

    public String url = "index.html";
    public String defaultTitle = "";
    public boolean refreshTitleEnabled = false;

    static {
        ClassInitializer.initialize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.rtk_activity_asset_html);

        Intent intent = getIntent();
        if (intent != null) {
            // When the "url" extra is absent, getStringExtra returns null and replaces the
            // index.html default, so callers are expected to pass a URL.
            url = intent.getStringExtra("url");
            defaultTitle = intent.getStringExtra("default_title");
            refreshTitleEnabled = intent.getBooleanExtra("refresh_title_enabled", false);
        }
        // A missing or empty title shows the loading string until, if enabled, the page reports
        // its own title.
        if (TextUtils.isEmpty(defaultTitle)) {
            defaultTitle = getString(StringRes.rtk_title_loading);
        }

        toolbar = (Toolbar) findViewById(ResourceIds.toolbar_actionbar);

        toolbar.setTitle(defaultTitle);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new HtmlBackClickListener(this));

        webView = (WebView) findViewById(ResourceIds.help_contents);
        webView.setWebViewClient(new UrlOverrideWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The toolbar follows the page title only when refresh_title_enabled was passed as
                // true; an empty page title falls back to the help title.
                if (refreshTitleEnabled) {
                    if (!TextUtils.isEmpty(title)) {
                        toolbar.setTitle(title);
                    } else {
                        toolbar.setTitle(StringRes.rtk_title_help);
                    }
                }
            }
        });

        // On first creation the start URL is loaded. After recreation, restoreState brings back
        // the saved history and current page from onSaveInstanceState instead of reloading.
        if (savedInstanceState == null) {
            webView.loadUrl(url);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back is consumed while the WebView can go back, so the activity only finishes once
            // the first page is showing.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web history, execute default behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's back/forward list is written into the same bundle that onCreate passes to
        // restoreState.
        webView.saveState(outState);
    }
}
