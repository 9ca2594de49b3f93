/*
 * Dialog button handler that runs BluetoothActivateImageTask on a new thread, keeping the adapter
 * call off the UI thread, and dismisses the dialog at once without waiting for it.
 */
package ota.ui;

import android.content.DialogInterface;

import com.realsil.ota.function.BaseBluetoothDfuActivity;

public final class BluetoothImageActivateClickListener implements DialogInterface.OnClickListener {
    public final BaseBluetoothDfuActivity activity;

    public BluetoothImageActivateClickListener(BaseBluetoothDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        new Thread(new BluetoothActivateImageTask(this.activity)).start();
        dialogInterface.dismiss();
    }
}
