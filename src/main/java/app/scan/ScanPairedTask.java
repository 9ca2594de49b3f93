/*
 * Loads the paired devices from the scanner activity's scannerPresenter into its adapter,
 * replacing the adapter's list at the moment run() executes.
 */
package app.scan;

import com.realsil.sdk.support.scanner.ScannerActivity;

public final class ScanPairedTask implements Runnable {
    public final ScannerActivity activity;

    @Override
    public final void run() {
        this.activity.deviceAdapter.setDevices(this.activity.scannerPresenter.getPairedDevices());
    }

    public ScanPairedTask(ScannerActivity scanActivity) {
        this.activity = scanActivity;
    }
}
