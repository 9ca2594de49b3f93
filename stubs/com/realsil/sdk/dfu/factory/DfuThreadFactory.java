// Stand-in for the vendor SDK class com.realsil.sdk.dfu.factory.DfuThreadFactory (absent), written from its callers:
// one DFU run per device (the batch update), on the stand-in target at the config's address.
package com.realsil.sdk.dfu.factory;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.BaseDfuTask;
import com.realsil.sdk.dfu.internal.base.DfuTarget;
import com.realsil.sdk.dfu.internal.base.DfuThreadCallback;
import com.realsil.sdk.dfu.model.DfuConfig;

public class DfuThreadFactory {

    /** @param unused always null at the call site */
    public static BaseDfuTask createThread(Context context, DfuConfig config, Object unused, DfuThreadCallback callback) {
        if (config == null || config.getAddress() == null) return null;
        DfuTarget target = DfuTarget.get(config.getAddress(), config.getChannelType() == 2, 5, config.getProtocolType());
        return new BaseDfuTask(context, config, target, callback);
    }
}
