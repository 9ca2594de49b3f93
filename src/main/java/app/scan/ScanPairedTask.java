package app.scan;

import com.realsil.sdk.support.scanner.ScannerActivity;

/**
 * getPairedDevices() is called when the task runs, not when it is constructed.
 */
public final class ScanPairedTask implements Runnable {
    public final ScannerActivity.c callback;

    @Override
    public final void run() {
        this.callback.this$0.n.d(this.callback.this$0.j.getPairedDevices());
    }

    public ScanPairedTask(ScannerActivity.c scanCallback) {
        this.callback = scanCallback;
    }
}
