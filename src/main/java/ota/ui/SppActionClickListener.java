/*
 * Click handler, guarded against double clicks by its base class, that asks the SPP activity to
 * select the file content type.
 */
package ota.ui;

import android.view.View;

import com.realsil.ota.function.SppDfuActivity;

import listener.NoDoubleClickListener;

public final class SppActionClickListener extends NoDoubleClickListener {
    public final SppDfuActivity activity;

    public SppActionClickListener(SppDfuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNoDoubleClick(View view) {
        super.onNoDoubleClick(view);
        this.activity.selectFileContentType();
    }
}
