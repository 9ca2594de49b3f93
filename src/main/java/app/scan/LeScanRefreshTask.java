package app.scan;

import com.realsil.sdk.support.scanner.LeScannerActivity;

/**
 * Both calls act on the state the activity holds when the task runs. The options menu is
 * invalidated before notifyDataSetChanged.
 */
public final class LeScanRefreshTask implements Runnable {
    public final LeScannerActivity.c callback;

    @Override
    public final void run() {
        LeScannerActivity.c scanCallback = this.callback;
        scanCallback.this$0.invalidateOptionsMenu();
        scanCallback.this$0.n.notifyDataSetChanged();
    }

    public LeScanRefreshTask(LeScannerActivity.c scanCallback) {
        this.callback = scanCallback;
    }
}
