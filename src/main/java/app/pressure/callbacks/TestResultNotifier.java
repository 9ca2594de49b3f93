/*
 * Task that hands one test result, captured when the task is made, to the pressure manager's
 * callback through onTestResultChanged.
 */
package app.pressure.callbacks;

import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback;
import com.realsil.sdk.dfu.quality.pressure.v2.PressureManager;

public final /* synthetic */ class TestResultNotifier implements Runnable {
    public final /* synthetic */ PressureManager manager;
    public final /* synthetic */ TestResult result;

    public /* synthetic */ TestResultNotifier(PressureManager pressureManager, TestResult testResult) {
        this.manager = pressureManager;
        this.result = testResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The callback is looked up at run time, so a listener cleared before the task runs
        // receives nothing.
        PressureManagerCallback callback = this.manager.mCallback;
        if (callback != null) {
            callback.onTestResultChanged(this.result);
        }
    }
}
