/*
 * Forwards each click on the view it is attached to into onBackPressed of the SettingsActivity
 * given at construction.
 */
package settings;

import android.view.View;

import com.realsil.sdk.support.settings.SettingsActivity;

public final class BackClickListener implements View.OnClickListener {
    public final SettingsActivity activity;

    public BackClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
