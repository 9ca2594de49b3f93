/*
 * On a click, when no OTA run is in progress, this drops the connection and opens the device
 * scanner through selectTargetDevice; during a run it shows the device info dialog instead.
 */
package com.realsil.sdk.dfu.quality.dump;

import android.view.View;

public final class DumpDeviceClickListener implements View.OnClickListener {
    public final SppDumpActivity activity;

    @Override
    public final void onClick(View v) {
        if (!this.activity.isOtaProcessing()) {
            SppDumpActivity.selectTargetDevice(this.activity);
            return;
        }
        this.activity.showDeviceInfoDialogFragment();
    }

    public DumpDeviceClickListener(SppDumpActivity activity) {
        this.activity = activity;
    }
}
