package ota.ui;

import android.content.DialogInterface;

import com.realsil.ota.function.BaseDfuActivity;

public final class DfuDismissListener implements DialogInterface.OnDismissListener {
    public final BaseDfuActivity activity;

    public DfuDismissListener(BaseDfuActivity baseDfuActivity) {
        this.activity = baseDfuActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // Controls are re-enabled on any dismissal, whether a button or a cancel closed the
        // dialog.
        this.activity.setControlsEnabled(true);
    }
}
