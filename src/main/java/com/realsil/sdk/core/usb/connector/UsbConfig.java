package com.realsil.sdk.core.usb.connector;

public final class UsbConfig {
    /**
     * Report ids the connector handles: 4 and 5 carry USB command events, 16 to 19 ATT PDUs.
     */
    public static boolean checkReportID(byte reportId) {
        return reportId == 4 || reportId == 5 || (reportId >= 16 && reportId <= 19);
    }
}
