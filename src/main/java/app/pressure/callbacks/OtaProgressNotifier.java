/*
 * Task that delivers one progress snapshot to the pressure manager's callback. The progress object
 * is captured at construction, so the value passed on is the one held when the task was made.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.v2.PressureManager;

public final /* synthetic */ class OtaProgressNotifier implements Runnable {
    public final /* synthetic */ PressureManager owner;
    public final /* synthetic */ DfuProgressInfo progressInfo;

    public /* synthetic */ OtaProgressNotifier(PressureManager manager, DfuProgressInfo progressInfo) {
        this.owner = manager;
        this.progressInfo = progressInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The callback is read when the task runs; if it is null by then, the update is dropped.
        PressureManagerCallback callback = this.owner.mCallback;
        if (callback != null) {
            callback.onOtaProgressChanged(this.progressInfo);
        }
    }
}
