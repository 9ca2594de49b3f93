/*
 * Gives every callback an empty default body, so a subclass overrides only the events it needs.
 */
package com.realsil.sdk.dfu.quality.hrp.base;

import com.realsil.sdk.dfu.model.DfuProgressInfo;

public abstract class HrpManagerCallback {
    public void onStateChanged(int state) {

    }

    public void onError(int errCode) {

    }

    public void onHrpConnectionStateChanged(int state) {

    }

    public void onOtaStateChanged(int state) {

    }

    public void onDfuProgressChanged(DfuProgressInfo dfuProgressInfo) {

    }
}
