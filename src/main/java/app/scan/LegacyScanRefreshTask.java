package app.scan;

import com.realsil.sdk.support.scanner.LegacyScannerActivity;

/**
 * Invalidates the options menu first, then calls notifyDataSetChanged on the adapter, using the activity's
 * state when the task runs.
 */
public final class LegacyScanRefreshTask implements Runnable {

    public final LegacyScannerActivity activity;

    public LegacyScanRefreshTask(LegacyScannerActivity scanActivity) {
        this.activity = scanActivity;
    }

    @Override
    public final void run() {
        this.activity.invalidateOptionsMenu();
        this.activity.deviceAdapter.notifyDataSetChanged();
    }
}
