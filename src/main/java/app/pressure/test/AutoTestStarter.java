/*
 * Task that starts the next step of an automatic test on the BBPro pressure activity, choosing the
 * step from a quality preference.
 */
package app.pressure.test;

import com.realsil.sdk.dfu.quality.pressure.v1.BBProPressureActivity;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;

public final /* synthetic */ class AutoTestStarter implements Runnable {
    public final /* synthetic */ BBProPressureActivity activity;

    public /* synthetic */ AutoTestStarter(BBProPressureActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // With the key assistant preference on, the step is a reconnect; otherwise the OTA test
        // starts directly.
        if (QualityPrefHelper.Companion.getInstance().isAutoTestKeyAssistantEnabled()) {
            this.activity.reconnectDevice();
        } else {
            this.activity.startOtaTest();
        }
    }
}
