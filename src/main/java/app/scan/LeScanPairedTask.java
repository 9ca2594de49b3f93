/*
 * Replaces the LE scanner activity's adapter contents with the presenter's paired devices, which
 * are read when run() executes rather than when the task is built.
 */
package app.scan;

import com.realsil.sdk.support.scanner.LeScannerActivity;

public final class LeScanPairedTask implements Runnable {
    public final LeScannerActivity activity;

    @Override
    public final void run() {
        this.activity.deviceAdapter.setDevices(this.activity.presenter.getPairedDevices());
    }

    public LeScanPairedTask(LeScannerActivity scanActivity) {
        this.activity = scanActivity;
    }
}
