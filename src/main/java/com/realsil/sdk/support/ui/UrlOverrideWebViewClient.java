/*
 * Keeps every link a page opens inside this WebView by loading it here and reporting the URL as
 * handled.
 */
package com.realsil.sdk.support.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UrlOverrideWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
