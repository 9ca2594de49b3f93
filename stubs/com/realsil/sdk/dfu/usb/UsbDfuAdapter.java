// Stand-in for the vendor SDK class com.realsil.sdk.dfu.usb.UsbDfuAdapter (absent), written from its callers: DFU of a
// USB device, named by its UsbManager device name. The transfer progress goes to onUsbProgressChanged.
package com.realsil.sdk.dfu.usb;

import android.content.Context;

import com.realsil.sdk.dfu.internal.base.DfuTarget;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.utils.DfuAdapter;

public class UsbDfuAdapter extends DfuAdapter {
    private static volatile UsbDfuAdapter instance;

    private UsbDfuAdapter(Context context) {
        super(context);
    }

    public static synchronized UsbDfuAdapter getInstance(Context context) {
        if (instance == null) instance = new UsbDfuAdapter(context);
        return instance;
    }

    @Override
    protected DfuTarget getTarget(String address) {
        return DfuTarget.get(address, true, 5, 0);
    }

    public boolean connect(String usbDeviceName) {
        return connectDevice(usbDeviceName);
    }

    public boolean startOtaProcess(DfuConfig config) {
        return startOtaProcedure(config);
    }

    @Override
    protected void dispatchProgress(DfuProgressInfo progressInfo) {
        for (DfuHelperCallback cb : mCallbacks) {
            if (cb instanceof UsbDfuAdapterCallback) ((UsbDfuAdapterCallback) cb).onUsbProgressChanged(progressInfo);
            else cb.onProgressChanged(progressInfo);
        }
    }
}
