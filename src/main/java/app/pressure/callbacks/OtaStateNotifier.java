/*
 * Task that passes one OTA state value, captured when the task is built, to the pressure manager's
 * callback through onOtaStateChanged.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.v2.PressureManager;

public final /* synthetic */ class OtaStateNotifier implements Runnable {
    public final /* synthetic */ int state;
    public final /* synthetic */ PressureManager owner;

    public /* synthetic */ OtaStateNotifier(PressureManager manager, int state) {
        this.owner = manager;
        this.state = state;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Because the field is read at run time, an unset callback makes the task do nothing
        // instead of throwing.
        PressureManagerCallback callback = this.owner.mCallback;
        if (callback != null) {
            callback.onOtaStateChanged(this.state);
        }
    }
}
