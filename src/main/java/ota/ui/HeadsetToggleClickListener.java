/*
 * On a click while no OTA is processing, opens the file chooser if no image is loaded yet, and
 * otherwise shows the loaded image's info dialog.
 */
package ota.ui;

import android.view.View;

import com.realsil.ota.function.BaseDfuActivity;
import com.realsil.ota.function.HeadsetOtaActivity;

import listener.NoDoubleClickListener;

public final class HeadsetToggleClickListener extends NoDoubleClickListener {
    public final HeadsetOtaActivity activity;

    public HeadsetToggleClickListener(HeadsetOtaActivity headsetOtaActivity) {
        this.activity = headsetOtaActivity;
    }

    @Override
    public void onNoDoubleClick(View view) {
        super.onNoDoubleClick(view);
        if (!this.activity.isOtaProcessing()) {
            BaseDfuActivity activity = this.activity;
            // No image loaded yet: pick a file, otherwise show the loaded image info
            if (activity.binInfo == null) {
                activity.showFileChooser();
            } else {
                activity.showBinInfoDialog();
            }
        } else {
            // During OTA the info dialog is shown without checking binInfo, so no new file can be
            // picked mid-process.
            this.activity.showBinInfoDialog();
        }
    }
}
