/*
 * On a click, reconnects the SPP activity to its stored Bluetooth device.
 */
package ota.ui;

import android.view.View;

import com.realsil.ota.function.BaseBluetoothDfuActivity;
import com.realsil.ota.function.SppDfuActivity;

import listener.NoDoubleClickListener;

public final class SppOptionClickListener extends NoDoubleClickListener {
    public final SppDfuActivity activity;

    public SppOptionClickListener(SppDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNoDoubleClick(View view) {
        super.onNoDoubleClick(view);
        // A click during OTA, or before bluetoothDevice is set, is ignored silently, with no
        // warning unlike the disconnect listeners.
        if (!this.activity.isOtaProcessing()) {
            BaseBluetoothDfuActivity activity = this.activity;
            if (activity.bluetoothDevice != null) {
                activity.connectRemoteDevice(activity.bluetoothDevice, true);
            }
        }
    }
}
