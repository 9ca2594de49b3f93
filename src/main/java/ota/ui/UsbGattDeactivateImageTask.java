/*
 * Runnable that calls activeImage(false) on the activity's DFU helper; the deactivate dialog
 * button runs it on a new thread.
 */
package ota.ui;

import com.realsil.ota.function.BaseUsbGattDfuActivity;

public final class UsbGattDeactivateImageTask implements Runnable {
    public final BaseUsbGattDfuActivity activity;

    public UsbGattDeactivateImageTask(BaseUsbGattDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.getDfuHelper().activeImage(false);
    }
}
