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
        // Any dismissal, by a button or a cancel, schedules the refresh that reconnects the
        // device.
        this.activity.setRefreshScheduled(true);
    }
}
