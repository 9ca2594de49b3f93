/*
 * Refreshes the LE scanner screen by invalidating the options menu first and then telling the
 * device adapter that its data changed, using the activity's current fields.
 */
package app.scan;

import com.realsil.sdk.support.scanner.LeScannerActivity;

public final class LeScanRefreshTask implements Runnable {
    public final LeScannerActivity activity;

    @Override
    public final void run() {
        this.activity.invalidateOptionsMenu();
        this.activity.deviceAdapter.notifyDataSetChanged();
    }

    public LeScanRefreshTask(LeScannerActivity scanActivity) {
        this.activity = scanActivity;
    }
}
