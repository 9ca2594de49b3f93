package app.scan;

import com.realsil.sdk.support.scanner.LegacyScannerActivity;

/**
 * The paired list is read from the presenter when run() executes, not when the task is created.
 */
public final class LegacyScanPairedTask implements Runnable {

    public final LegacyScannerActivity activity;

    public LegacyScanPairedTask(LegacyScannerActivity scanActivity) {
        this.activity = scanActivity;
    }

    @Override
    public final void run() {
        this.activity.deviceAdapter.setDevices(this.activity.presenter.getPairedDevices());
    }
}
