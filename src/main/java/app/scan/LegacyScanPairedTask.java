package app.scan;

import com.realsil.sdk.support.scanner.LegacyScannerActivity;

/**
 * The paired list is read from j when run() executes, not when the task is created.
 */
public final class LegacyScanPairedTask implements Runnable {

    public final LegacyScannerActivity.b callback;

    public LegacyScanPairedTask(LegacyScannerActivity.b scanCallback) {
        this.callback = scanCallback;
    }

    @Override
    public final void run() {
        LegacyScannerActivity.b scanCallback = this.callback;
        scanCallback.this$0.m.d(scanCallback.this$0.j.getPairedDevices());
    }
}
