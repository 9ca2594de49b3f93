/*
 * Starts the OTA process on the held background DFU activity when its view is clicked; the
 * NoDoubleClickListener base filters repeat clicks and runs first.
 */
package ota.ui;

import android.view.View;

import com.realsil.ota.function.BackgroundDfuActivity;

import listener.NoDoubleClickListener;

public final class BackgroundStartClickListener extends NoDoubleClickListener {
    public final BackgroundDfuActivity activity;

    public BackgroundStartClickListener(BackgroundDfuActivity backgroundDfuActivity) {
        this.activity = backgroundDfuActivity;
    }

    @Override
    public void onNoDoubleClick(View view) {
        super.onNoDoubleClick(view);
        this.activity.startOtaProcess();
    }
}
