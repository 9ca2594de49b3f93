/*
 * Click listener that forwards any click on its view to the GATT pressure activity's longClickFile
 * method; it implements View.OnClickListener, so it fires on a normal click.
 */
package app.pressure.callbacks;

import android.view.View;

import com.realsil.sdk.dfu.quality.pressure.v2.GattPressureActivity;

public final /* synthetic */ class GattLongClickFileListener implements View.OnClickListener {
    public final /* synthetic */ GattPressureActivity activity;

    public /* synthetic */ GattLongClickFileListener(GattPressureActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.activity.longClickFile();
    }
}
