/*
 * Handles the reset button of the image info dialog: an idle activity reopens the file chooser so
 * another image can be chosen, while a running OTA only triggers the activity's warning.
 */
package ota.ui;

import com.realsil.ota.function.BaseDfuActivity;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;

public final class BinInfoResetListener implements BinInfoDialogFragment.OnFragmentListener {
    public final BaseDfuActivity activity;

    public BinInfoResetListener(BaseDfuActivity baseDfuActivity) {
        this.activity = baseDfuActivity;
    }

    @Override
    public final void onClickReset() {
        BaseDfuActivity activity = this.activity;
        if (!activity.isOtaProcessing()) {
            activity.showFileChooser();
        } else {
            activity.warnOtaProcessing();
        }
    }
}
