/*
 * Dialog button handler that runs BluetoothDeactivateImageTask on a new thread, keeping the
 * adapter call off the UI thread, and dismisses the dialog at once without waiting for it.
 */
package ota.ui;

import android.content.DialogInterface;

import com.realsil.ota.function.BaseBluetoothDfuActivity;

public final class BluetoothImageDeactivateClickListener implements DialogInterface.OnClickListener {
    public final BaseBluetoothDfuActivity activity;

    public BluetoothImageDeactivateClickListener(BaseBluetoothDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new Thread(new BluetoothDeactivateImageTask(this.activity)).start();
        dialog.dismiss();
    }
}
