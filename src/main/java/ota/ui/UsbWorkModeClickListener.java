/*
 * On a click, switches the USB activity to the work mode that OtaModeInfo reports for 16, the same
 * value the start listener writes into the config.
 */
package ota.ui;

import android.view.View;

import com.realsil.ota.function.UsbDfuActivity;
import com.realsil.sdk.dfu.model.OtaModeInfo;

import listener.NoDoubleClickListener;

public final class UsbWorkModeClickListener extends NoDoubleClickListener {
    public final UsbDfuActivity activity;

    public UsbWorkModeClickListener(UsbDfuActivity usbDfuActivity) {
        this.activity = usbDfuActivity;
    }

    @Override
    public void onNoDoubleClick(View view) {
        super.onNoDoubleClick(view);
        // Ignored while OTA is processing or before deviceInfo is set.
        if (!this.activity.isOtaProcessing()) {
            UsbDfuActivity activity = this.activity;
            if (activity.deviceInfo != null) {
                // A fresh OtaModeInfo is built on each click, and its getWorkmode result, not 16
                // itself, is what gets passed.
                activity.changeWorkMode(new OtaModeInfo(16).getWorkmode());
            }
        }
    }
}
