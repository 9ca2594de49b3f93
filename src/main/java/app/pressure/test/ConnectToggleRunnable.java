/*
 * Task that toggles the BBPro pressure activity's connection: it disconnects a connected device
 * and otherwise reconnects.
 */
package app.pressure.test;

import com.realsil.sdk.dfu.quality.pressure.v1.BBProPressureActivity;

public final /* synthetic */ class ConnectToggleRunnable implements Runnable {
    public final /* synthetic */ BBProPressureActivity activity;

    public /* synthetic */ ConnectToggleRunnable(BBProPressureActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The connection state is checked when the task runs, so the task acts on the link as it
        // is at that moment.
        if (this.activity.getBeeProManager().isConnected()) {
            this.activity.getBeeProManager().disconnect();
        } else {
            this.activity.reconnectDevice();
        }
    }
}
