/*
 * Task that reports the pressure manager's current state to its callback through
 * onPressureStateChanged.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.v2.PressureManager;

public final /* synthetic */ class PressureStateNotifier implements Runnable {
    public final /* synthetic */ PressureManager manager;

    public /* synthetic */ PressureStateNotifier(PressureManager pressureManager) {
        this.manager = pressureManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PressureManagerCallback callback = this.manager.mCallback;
        if (callback != null) {
            // Unlike the state notifiers that capture a value, this one reads the state when it
            // runs, so it passes the latest value rather than the value at posting.
            callback.onPressureStateChanged(this.manager.mState);
        }
    }
}
