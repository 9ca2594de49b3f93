/*
 * Click listener that ignores which view was clicked and passes every click to the key assistant
 * activity's onBackPressed.
 */
package app.brinelin.ui;

import android.view.View;

import com.realsil.sdk.dfu.quality.keyassistant.KeyAssistantActivity;

public final class BackClickListener implements View.OnClickListener {
    public final KeyAssistantActivity activity;

    public BackClickListener(KeyAssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
