package app.scan;

import com.realsil.sdk.support.scanner.LeScannerActivity;

/**
 * Calls getPairedDevices() when the task runs, not when it is constructed.
 */
public final class LeScanPairedTask implements Runnable {
    public final LeScannerActivity.c callback;

    @Override
    public final void run() {
        this.callback.this$0.n.d(this.callback.this$0.j.getPairedDevices());
    }

    public LeScanPairedTask(LeScannerActivity.c scanCallback) {
        this.callback = scanCallback;
    }
}
