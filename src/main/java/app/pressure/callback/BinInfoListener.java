/*
 * Handles the reset action from the bin info dialog by starting a fresh image pick, but only while
 * no OTA is in progress.
 */
package app.pressure.callback;

import android.content.Intent;

import com.realsil.sdk.dfu.quality.pressure.base.BasePressureActivity;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;

public final class BinInfoListener implements BinInfoDialogFragment.OnFragmentListener {
    public final BasePressureActivity activity;

    public BinInfoListener(BasePressureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClickReset() {
        if (!activity.isOtaProcessing()) {
            // Both fields are cleared before the picker opens, so the earlier selection is gone
            // even if no file is chosen. FileSelectedConsumer fills pendingMessage again.
            activity.binInfo = null;
            activity.pendingMessage = null;
            activity.fileChooser.pickFile(Intent.ACTION_GET_CONTENT)
                    .subscribe(new FileSelectedConsumer(activity), ErrorLogConsumer.instance, CompleteLogAction.instance);
        } else {
            activity.warnOtaProcessing();
        }
    }
}
