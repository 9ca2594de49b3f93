/*
 * A click on the attached view goes to the scanner settings activity's onBackPressed, so the view
 * acts like the back key.
 */
package listeners;

import android.view.View;

import com.realsil.sdk.support.scanner.ScannerSettingsActivity;

public final class ScannerNavigationClickListener implements View.OnClickListener {
    public final ScannerSettingsActivity activity;

    public ScannerNavigationClickListener(ScannerSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
