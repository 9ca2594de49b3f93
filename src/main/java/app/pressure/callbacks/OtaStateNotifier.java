package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.v2.PressureManager$1;

public final /* synthetic */ class OtaStateNotifier implements Runnable {
    /**
     * The state is captured when the notifier is created, so the callback sees the value from the
     * moment of the event.
     */
    public final /* synthetic */ int state;
    public final /* synthetic */ PressureManager$1 owner;

    public /* synthetic */ OtaStateNotifier(PressureManager$1 dfuHelperCallback, int i) {
        this.owner = dfuHelperCallback;
        this.state = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PressureManagerCallback callback = this.owner.this$0.callback;
        if (callback != null) {
            callback.onOtaStateChanged(this.state);
        }
    }
}
