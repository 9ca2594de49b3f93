/*
 * Task that toggles the link held by the GATT pressure manager: it disconnects when connected and
 * otherwise asks the manager to reconnect.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.v2.GattPressureManagerImpl;

public final /* synthetic */ class GattConnectToggleRunnable implements Runnable {
    public final /* synthetic */ GattPressureManagerImpl manager;

    public /* synthetic */ GattConnectToggleRunnable(GattPressureManagerImpl gattPressureManagerImpl) {
        this.manager = gattPressureManagerImpl;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The connection state is read when the task runs, not when it is created, so a posted
        // task acts on the current link.
        if (this.manager.getBeeProManager().isConnected()) {
            this.manager.getBeeProManager().disconnect();
        } else {
            this.manager.reconnectDevice();
        }
    }
}
