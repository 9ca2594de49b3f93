/*
 * Click listener that forwards a click on its view to the GATT pressure activity's back-press
 * handling; it ignores which view was clicked.
 */
package app.pressure.callbacks;

import android.view.View;

import com.realsil.sdk.dfu.quality.pressure.v2.GattPressureActivity;

public final /* synthetic */ class GattBackClickListener implements View.OnClickListener {
    public final /* synthetic */ GattPressureActivity activity;

    public /* synthetic */ GattBackClickListener(GattPressureActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.onBackPressed();
    }
}
