/*
 * Click listener that forwards a click to the GATT pressure activity's showTestResult method; it
 * ignores which view was clicked, so one instance can serve several views.
 */
package app.pressure.callbacks;

import android.view.View;

import com.realsil.sdk.dfu.quality.pressure.v2.GattPressureActivity;

public final /* synthetic */ class GattTestResultClickListener implements View.OnClickListener {
    public final /* synthetic */ GattPressureActivity activity;

    public /* synthetic */ GattTestResultClickListener(GattPressureActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.showTestResult();
    }
}
