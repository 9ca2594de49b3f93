/*
 * Back-button click handler that steps back through the web view's history and falls back to the
 * activity's back press once no earlier page remains.
 */
package app.ui.listeners;

import android.view.View;

import com.realsil.sdk.support.ui.LocalAssetHtmlActivity;

public final class HtmlBackClickListener implements View.OnClickListener {
  public final LocalAssetHtmlActivity htmlActivity;

  public HtmlBackClickListener(final LocalAssetHtmlActivity htmlActivity) {
    this.htmlActivity = htmlActivity;
  }

  @Override
  public final void onClick(View view) {
    if (htmlActivity.webView.canGoBack()) {
      htmlActivity.webView.goBack();
      // This return stops a single click from also leaving the activity.
      return;
    }
    htmlActivity.onBackPressed();
  }
}
