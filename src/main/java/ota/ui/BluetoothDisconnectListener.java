/*
 * Handles the disconnect button of the device info dialog: with no OTA processing the DFU adapter
 * disconnects, otherwise the activity shows its warning and the link is left as it is.
 */
package ota.ui;

import com.realsil.ota.function.BaseBluetoothDfuActivity;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;

public final class BluetoothDisconnectListener implements DeviceInfoDialogFragment.OnFragmentListener {
    public final BaseBluetoothDfuActivity activity;

    public BluetoothDisconnectListener(BaseBluetoothDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClickDisconnect() {
        BaseBluetoothDfuActivity activity = this.activity;
        if (!activity.isOtaProcessing()) {
            activity.getDfuAdapter().disconnect();
        } else {
            activity.warnOtaProcessing();
        }
    }
}
