package common;

import android.content.Intent;

import com.realsil.ota.batch.BaseBatchActivity;
import com.realsil.sdk.dfu.support.image.BinInfoDialogFragment;

import ota.ui.CompletionLogTask;
import ota.ui.ErrorLogConsumer;

/**
 * Reset in the image info dialog: picks another file unless an update runs.
 */
public final class BinInfoDialogListener implements BinInfoDialogFragment.OnFragmentListener {
    public final BaseBatchActivity activity;

    public BinInfoDialogListener(BaseBatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClickReset() {
        if (!activity.isOtaProcessing()) {
            pickFile(activity);
        } else {
            activity.warnOtaProcessing();
        }
    }

    /**
     * Opens the file picker; the chosen path replaces the current one and its image is loaded again.
     */
    public static void pickFile(BaseBatchActivity activity) {
        activity.presenter.pickFile(Intent.ACTION_GET_CONTENT).subscribe(path -> {
            activity.message = (String) path;
            activity.binInfo = null;
            activity.checkStatus();
        }, ErrorLogConsumer.INSTANCE, CompletionLogTask.INSTANCE);
    }
}
