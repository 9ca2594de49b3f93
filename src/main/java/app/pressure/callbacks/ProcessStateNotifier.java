package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.v2.PressureManager$1;

public final /* synthetic */ class ProcessStateNotifier implements Runnable {
    public final /* synthetic */ PressureManager$1 owner;
    public final /* synthetic */ int state;

    public /* synthetic */ ProcessStateNotifier(PressureManager$1 dfuHelperCallback, int i) {
        this.owner = dfuHelperCallback;
        this.state = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The callback is read when this runs, not when it was posted, so a callback removed in
        // between receives nothing.
        PressureManagerCallback callback = this.owner.this$0.callback;
        if (callback != null) {
            callback.onOtaProcessStateChanged(this.state);
        }
    }
}
