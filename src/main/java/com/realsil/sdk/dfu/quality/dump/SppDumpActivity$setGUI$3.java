package com.realsil.sdk.dfu.quality.dump;

import android.view.View;
import android.widget.Button;

import com.realsil.sdk.dfu.quality.R;

/**
 * Stop button handler.
 */
public final class SppDumpActivity$setGUI$3 implements View.OnClickListener {
    public final SppDumpActivity activity;

    @Override
    public final void onClick(View v) {
        Button btnStop = (Button) this.activity.findCachedViewById(R.id.btnStop);
        // 8 is View.GONE. The button is hidden before stop() so it cannot be pressed a second time
        // during the stop.
        btnStop.setVisibility(8);
        this.activity.getDumpManager().stop();
    }

    public SppDumpActivity$setGUI$3(SppDumpActivity activity) {
        this.activity = activity;
    }
}
