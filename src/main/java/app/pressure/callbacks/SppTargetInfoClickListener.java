/*
 * Click listener that forwards a click to the SPP pressure activity's clickTargetInfo method; it
 * ignores which view was clicked, so one instance can serve several views.
 */
package app.pressure.callbacks;

import android.view.View;

import com.realsil.sdk.dfu.quality.pressure.v2.BBproSppPresureActivity;

public final /* synthetic */ class SppTargetInfoClickListener implements View.OnClickListener {
    public final /* synthetic */ BBproSppPresureActivity activity;

    public /* synthetic */ SppTargetInfoClickListener(BBproSppPresureActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.clickTargetInfo();
    }
}
