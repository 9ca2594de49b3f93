/*
 * Handles the disconnect button of the device info dialog: with no OTA processing the DFU helper
 * disconnects, otherwise the activity shows its warning and stays connected.
 */
package ota.ui;

import com.realsil.ota.function.BaseUsbGattDfuActivity;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;

public final class UsbGattDisconnectListener implements DeviceInfoDialogFragment.OnFragmentListener {
    public final BaseUsbGattDfuActivity activity;

    public UsbGattDisconnectListener(BaseUsbGattDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClickDisconnect() {
        BaseUsbGattDfuActivity activity = this.activity;
        if (!activity.isOtaProcessing()) {
            activity.getDfuHelper().disconnect();
        } else {
            activity.warnOtaProcessing();
        }
    }
}
