package com.realsil.sdk.dfu.quality.dump;

import android.view.View;
import android.widget.Button;

import com.realsil.sdk.dfu.quality.R;

/**
 * Stop button handler.
 */
public final class DumpStopClickListener implements View.OnClickListener {
    public final SppDumpActivity activity;

    @Override
    public final void onClick(View v) {
        Button btnStop = (Button) this.activity.findCachedViewById(R.id.btnStop);
        // The button is hidden before stop() so it cannot be pressed a second time during the
        // stop.
        btnStop.setVisibility(View.GONE);
        this.activity.getDumpManager().stop();
    }

    public DumpStopClickListener(SppDumpActivity activity) {
        this.activity = activity;
    }
}
