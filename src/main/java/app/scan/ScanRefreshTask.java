/*
 * Invalidates the scanner activity's options menu and then notifies its device adapter that the
 * data changed, reading the activity's fields only when run() executes.
 */
package app.scan;

import com.realsil.sdk.support.scanner.ScannerActivity;

public final class ScanRefreshTask implements Runnable {
    public final ScannerActivity activity;

    @Override
    public final void run() {
        this.activity.invalidateOptionsMenu();
        this.activity.deviceAdapter.notifyDataSetChanged();
    }

    public ScanRefreshTask(ScannerActivity scanActivity) {
        this.activity = scanActivity;
    }
}
