/*
 * Handles the disconnect button of the device info dialog for the Bluetooth pressure activity.
 * During an OTA it only warns; otherwise it forgets the selected device and disconnects the
 * adapter.
 */
package app.pressure.test;

import com.realsil.sdk.dfu.quality.pressure.v1.BaseBluetoothPressureActivity;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.utils.DfuAdapter;

public final /* synthetic */ class DeviceDisconnectListener implements DeviceInfoDialogFragment.OnFragmentListener {
    public final /* synthetic */ BaseBluetoothPressureActivity activity;

    public /* synthetic */ DeviceDisconnectListener(BaseBluetoothPressureActivity activity) {
        this.activity = activity;
    }

    @Override // com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment.OnFragmentListener
    public final void onClickDisconnect() {
        if (!this.activity.isOtaProcessing()) {
            // The selected device is cleared even when the adapter is null, so the activity no
            // longer holds that device after the click.
            this.activity.mSelectedDevice = null;
            DfuAdapter mDfuAdapter = this.activity.mDfuAdapter;
            if (mDfuAdapter != null) {
                mDfuAdapter.disconnect();
            }
        } else {
            this.activity.warnOtaProcessing();
        }
    }
}
