// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.ConnectParams (absent), written from its callers.
package com.realsil.sdk.dfu.utils;

import java.util.UUID;

public class ConnectParams {
    private String address;
    private UUID otaServiceUuid;
    private boolean hid;
    private boolean createBond;
    private int reconnectTimes;
    private String localName;
    private int usbGattRxEndpointType;

    public String getAddress() { return address; }
    public UUID getOtaServiceUuid() { return otaServiceUuid; }
    public boolean isHid() { return hid; }
    public boolean isCreateBond() { return createBond; }
    public int getReconnectTimes() { return reconnectTimes; }
    public String getLocalName() { return localName; }
    public int getUsbGattRxEndpointType() { return usbGattRxEndpointType; }

    public static class Builder {
        private final ConnectParams p = new ConnectParams();

        public Builder address(String v) { p.address = v; return this; }
        public Builder otaServiceUuid(UUID v) { p.otaServiceUuid = v; return this; }
        public Builder hid(boolean v) { p.hid = v; return this; }
        public Builder createBond(boolean v) { p.createBond = v; return this; }
        public Builder reconnectTimes(int v) { p.reconnectTimes = v; return this; }
        public Builder localName(String v) { p.localName = v; return this; }
        public Builder usbGattRxEndpointType(int v) { p.usbGattRxEndpointType = v; return this; }
        public ConnectParams build() { return p; }
    }
}
