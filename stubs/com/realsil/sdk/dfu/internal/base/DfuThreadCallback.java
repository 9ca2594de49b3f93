// Stand-in for the vendor SDK class com.realsil.sdk.dfu.internal.base.DfuThreadCallback (absent), written from its
// callers: the events of one DFU run (process states, progress, error code).
package com.realsil.sdk.dfu.internal.base;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.Throughput;

public abstract class DfuThreadCallback {
    public void onStateChanged(int state, Throughput throughput) {
    }

    public void onProgressChanged(DfuProgressInfo progressInfo) {
    }

    public void onError(int error) {
    }
}
