/*
 * Runnable that calls activeImage(true) on the activity's DFU adapter; the activate dialog button
 * runs it on a new thread.
 */
package ota.ui;

import com.realsil.ota.function.BaseBluetoothDfuActivity;

public final class BluetoothActivateImageTask implements Runnable {
    public final BaseBluetoothDfuActivity activity;

    public BluetoothActivateImageTask(BaseBluetoothDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.getDfuAdapter().activeImage(true);
    }
}
