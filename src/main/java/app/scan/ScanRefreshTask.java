package app.scan;

import com.realsil.sdk.support.scanner.ScannerActivity;

public final class ScanRefreshTask implements Runnable {
    public final ScannerActivity.c callback;

    @Override
    public final void run() {
        ScannerActivity.c scanCallback = this.callback;
        scanCallback.this$0.invalidateOptionsMenu();
        scanCallback.this$0.n.notifyDataSetChanged();
    }

    public ScanRefreshTask(ScannerActivity.c scanCallback) {
        this.callback = scanCallback;
    }
}
