/*
 * Dialog button handler that runs UsbGattDeactivateImageTask on a new thread, keeping the helper
 * call off the UI thread, and dismisses the dialog at once without waiting for it.
 */
package ota.ui;

import android.content.DialogInterface;

import com.realsil.ota.function.BaseUsbGattDfuActivity;

public final class UsbGattDeactivateImageClickListener implements DialogInterface.OnClickListener {
    public final BaseUsbGattDfuActivity activity;

    public UsbGattDeactivateImageClickListener(BaseUsbGattDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        new Thread(new UsbGattDeactivateImageTask(this.activity)).start();
        dialogInterface.dismiss();
    }
}
