/*
 * Runnable that calls activeImage(false) on the activity's DFU adapter; the deactivate dialog
 * button runs it on a new thread.
 */
package ota.ui;

import com.realsil.ota.function.BaseBluetoothDfuActivity;

public final class BluetoothDeactivateImageTask implements Runnable {
    public final BaseBluetoothDfuActivity activity;

    public BluetoothDeactivateImageTask(BaseBluetoothDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.getDfuAdapter().activeImage(false);
    }
}
