/*
 * Task that forwards one OTA process state, fixed at construction, to the pressure manager's
 * callback through onOtaProcessStateChanged.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.v2.PressureManager;

public final /* synthetic */ class ProcessStateNotifier implements Runnable {
    public final /* synthetic */ PressureManager owner;
    public final /* synthetic */ int state;

    public /* synthetic */ ProcessStateNotifier(PressureManager manager, int state) {
        this.owner = manager;
        this.state = state;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // If the callback is null at run time, no one is listening and the state is dropped.
        PressureManagerCallback callback = this.owner.mCallback;
        if (callback != null) {
            callback.onOtaProcessStateChanged(this.state);
        }
    }
}
