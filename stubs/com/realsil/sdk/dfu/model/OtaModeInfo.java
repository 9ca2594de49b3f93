// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.OtaModeInfo (absent), written from its callers: a DFU
// work mode (0 normal, 16 silent/background, others as the target reports).
package com.realsil.sdk.dfu.model;

public class OtaModeInfo {
    private final int workmode;

    public OtaModeInfo(int workmode) {
        this.workmode = workmode;
    }

    public int getWorkmode() {
        return workmode;
    }

    @Override
    public String toString() {
        return "OtaModeInfo{workmode=" + workmode + "}";
    }
}
