/*
 * Runnable that calls activeImage(true) on the activity's DFU helper; the activate dialog button
 * runs it on a new thread.
 */
package ota.ui;

import com.realsil.ota.function.BaseUsbGattDfuActivity;

public final class UsbGattActivateImageTask implements Runnable {
    public final BaseUsbGattDfuActivity activity;

    public UsbGattActivateImageTask(BaseUsbGattDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.getDfuHelper().activeImage(true);
    }
}
