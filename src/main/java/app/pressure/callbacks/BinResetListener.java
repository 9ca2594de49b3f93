/*
 * Handles the reset button of the bin info dialog. While an OTA is running it only warns.
 * Otherwise it clears the activity's bin info and file path and opens a content picker, whose
 * path, error and completion go to the three picker callback classes in this package.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.v2.BasePressureActivity;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;

public final /* synthetic */ class BinResetListener implements BinInfoDialogFragment.OnFragmentListener {
    public final /* synthetic */ BasePressureActivity activity;

    public /* synthetic */ BinResetListener(BasePressureActivity activity) {
        this.activity = activity;
    }

    @Override // com.realsil.sdk.dfu.support.image.BinInfoDialogFragment.OnFragmentListener
    public final void onClickReset() {
        // Both fields are cleared before the picker opens, so a failed or cancelled pick leaves no
        // file selected.
        if (!this.activity.getPressureManager().isOtaProcessing()) {
            this.activity.binInfo = null;
            this.activity.filePath = null;
            this.activity.fileChooser.request("android.intent.action.GET_CONTENT")
                    .subscribe(new FileSelectedConsumer(this.activity), FileSelectErrorConsumer.INSTANCE, FileSelectCompleteAction.INSTANCE);
        } else {
            this.activity.warnOtaProcessing();
        }
    }
}
