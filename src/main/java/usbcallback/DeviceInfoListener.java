/*
 * Handles Disconnect in the pressure screen's device info dialog: it drops the link through the
 * screen's DFU helper, or only warns while an OTA run is in progress.
 */
package usbcallback;

import com.realsil.sdk.dfu.quality.pressure.usbgatt.BaseUsbGattPressureActivity;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;

public final class DeviceInfoListener implements DeviceInfoDialogFragment.OnFragmentListener {
    public final BaseUsbGattPressureActivity activity;

    public DeviceInfoListener(BaseUsbGattPressureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClickDisconnect() {
        // While an update runs, the link is left up so the run is not cut off.
        if (!activity.isOtaProcessing()) {
            activity.getDfuHelper().disconnect();
        } else {
            activity.warnOtaProcessing();
        }
    }
}
