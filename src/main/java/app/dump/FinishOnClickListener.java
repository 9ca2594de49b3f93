/*
 * Dialog click handler that finishes the stored dump activity.
 */
package app.dump;

import android.content.DialogInterface;

import com.realsil.sdk.dfu.quality.dump.BaseDumpActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final BaseDumpActivity activity;

    public FinishOnClickListener(BaseDumpActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so every button finishes the activity.
        activity.finish();
    }
}
