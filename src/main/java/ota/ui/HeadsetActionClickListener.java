/*
 * Click handler, guarded against double clicks by its base class, that asks the headset activity
 * to select the file content type.
 */
package ota.ui;

import android.view.View;

import com.realsil.ota.function.HeadsetOtaActivity;

import listener.NoDoubleClickListener;

public final class HeadsetActionClickListener extends NoDoubleClickListener {
    public final HeadsetOtaActivity activity;

    public HeadsetActionClickListener(HeadsetOtaActivity headsetOtaActivity) {
        this.activity = headsetOtaActivity;
    }

    @Override
    public void onNoDoubleClick(View view) {
        super.onNoDoubleClick(view);
        this.activity.selectFileContentType();
    }
}
