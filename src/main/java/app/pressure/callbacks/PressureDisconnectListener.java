/*
 * Handles the disconnect button of the device info dialog for the pressure activity. While an OTA
 * is running it only warns; otherwise it asks the activity's DFU adapter to disconnect.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.v2.BasePressureActivity;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;
import com.realsil.sdk.dfu.utils.DfuAdapter;

public final /* synthetic */ class PressureDisconnectListener implements DeviceInfoDialogFragment.OnFragmentListener {
    public final /* synthetic */ BasePressureActivity activity;

    public /* synthetic */ PressureDisconnectListener(BasePressureActivity activity) {
        this.activity = activity;
    }

    @Override // com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment.OnFragmentListener
    public final void onClickDisconnect() {
        if (!this.activity.getPressureManager().isOtaProcessing()) {
            // The field is copied to a local so the null check and the call use the same
            // reference; a null adapter makes the click do nothing.
            DfuAdapter mDfuHelper = this.activity.mDfuHelper;
            if (mDfuHelper != null) {
                mDfuHelper.disconnect();
            }
        } else {
            this.activity.warnOtaProcessing();
        }
    }
}
