/*
 * A click on the attached view acts like the back key. It calls the dashboard activity's
 * onBackPressed, so that screen's usual back handling runs.
 */
package debugger;

import android.view.View;

import com.tordalia.sdk.support.debugger.DevelopmentSettingsDashboardActivity;

public final class DashboardNavigationClickListener implements View.OnClickListener {
    public final DevelopmentSettingsDashboardActivity activity;

    public DashboardNavigationClickListener(DevelopmentSettingsDashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
