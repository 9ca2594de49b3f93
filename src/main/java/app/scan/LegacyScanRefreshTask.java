package app.scan;

import com.realsil.sdk.support.scanner.LegacyScannerActivity;

/**
 * Invalidates the options menu first, then calls notifyDataSetChanged on m, using the activity's
 * state when the task runs.
 */
public final class LegacyScanRefreshTask implements Runnable {

    public final LegacyScannerActivity.b callback;

    public LegacyScanRefreshTask(LegacyScannerActivity.b scanCallback) {
        this.callback = scanCallback;
    }

    @Override
    public final void run() {
        LegacyScannerActivity.b scanCallback = this.callback;
        scanCallback.this$0.invalidateOptionsMenu();
        scanCallback.this$0.m.notifyDataSetChanged();
    }
}
