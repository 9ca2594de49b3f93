/*
 * Dialog button handler that closes the held DFU activity by calling finish, whichever button
 * index was pressed.
 */
package ota.ui;

import android.content.DialogInterface;

import com.realsil.ota.function.BaseDfuActivity;

public final class FinishClickListener implements DialogInterface.OnClickListener {
    public final BaseDfuActivity activity;

    public FinishClickListener(BaseDfuActivity baseDfuActivity) {
        this.activity = baseDfuActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.activity.finish();
    }
}
