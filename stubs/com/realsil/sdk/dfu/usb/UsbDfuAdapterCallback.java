// Stand-in for the vendor SDK class com.realsil.sdk.dfu.usb.UsbDfuAdapterCallback (absent), written from its callers.
package com.realsil.sdk.dfu.usb;

import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.utils.DfuAdapter;

public abstract class UsbDfuAdapterCallback extends DfuAdapter.DfuHelperCallback {
    /** Progress of the image sent over USB (process state 521). */
    public void onUsbProgressChanged(DfuProgressInfo progressInfo) {
    }
}
