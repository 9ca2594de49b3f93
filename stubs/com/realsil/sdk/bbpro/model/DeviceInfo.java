// Stand-in for the vendor SDK class com.realsil.sdk.bbpro.model.DeviceInfo (absent), written from its callers (who
// only pass it along): what a BBPro device has reported.
package com.realsil.sdk.bbpro.model;

public class DeviceInfo {
    private String leAddr;

    public String getLeAddr() {
        return leAddr;
    }

    public void setLeAddr(String leAddr) {
        this.leAddr = leAddr;
    }
}
