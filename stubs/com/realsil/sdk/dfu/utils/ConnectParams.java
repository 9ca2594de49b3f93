// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.ConnectParams (absent), written from its callers.
package com.realsil.sdk.dfu.utils;

import java.util.UUID;

public class ConnectParams {
    private String address;

    public String getAddress() { return address; }

    public static class Builder {
        private final ConnectParams p = new ConnectParams();

        public Builder address(String v) { p.address = v; return this; }
        // The acted-out link needs only the address; these settings are taken and dropped.
        public Builder otaServiceUuid(UUID v) { return this; }
        public Builder hid(boolean v) { return this; }
        public Builder createBond(boolean v) { return this; }
        public Builder reconnectTimes(int v) { return this; }
        public Builder localName(String v) { return this; }
        public Builder usbGattRxEndpointType(int v) { return this; }
        public ConnectParams build() { return p; }
    }
}
