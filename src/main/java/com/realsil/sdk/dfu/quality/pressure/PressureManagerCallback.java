/*
 * Empty default hooks for pressure-test events (test, assistant and OTA state changes, new test
 * results and OTA progress), so a subclass overrides only the events it needs.
 */
package com.realsil.sdk.dfu.quality.pressure;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.quality.TestResult;

public abstract class PressureManagerCallback {

    public void onPressureStateChanged(int state) {

    }

    public void onAssistantStateChanged(int state) {

    }

    public void onTestResultChanged(TestResult testResult) {

    }

    public void onOtaStateChanged(int state) {

    }

    public void onOtaProcessStateChanged(int state) {

    }

    public void onOtaProgressChanged(DfuProgressInfo progressInfo) {

    }
}
