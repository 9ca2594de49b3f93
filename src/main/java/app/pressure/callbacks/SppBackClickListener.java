/*
 * Click listener that forwards a click on its view to the SPP pressure activity's back-press
 * handling; it ignores which view was clicked.
 */
package app.pressure.callbacks;

import android.view.View;

import com.realsil.sdk.dfu.quality.pressure.v2.BBproSppPresureActivity;

public final /* synthetic */ class SppBackClickListener implements View.OnClickListener {
    public final /* synthetic */ BBproSppPresureActivity activity;

    public /* synthetic */ SppBackClickListener(BBproSppPresureActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}
