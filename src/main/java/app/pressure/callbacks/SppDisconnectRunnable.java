/*
 * Task that drops the SPP pressure manager's current link and then connects again to the same
 * stored device.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.v2.SppPressureManager;

public final /* synthetic */ class SppDisconnectRunnable implements Runnable {
    public final /* synthetic */ SppPressureManager manager;

    public /* synthetic */ SppDisconnectRunnable(SppPressureManager sppPressureManager) {
        this.manager = sppPressureManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The disconnect comes first, so the new connect starts only after the old link has been
        // asked to close.
        this.manager.mDfuAdapter.disconnect();
        this.manager.connectDevice(this.manager.mBluetoothDevice, false);
    }
}
