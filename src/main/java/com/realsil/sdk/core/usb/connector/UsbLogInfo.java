/*
 * Wraps a message with a bracketed tag, e.g. "[Usb] open".
 */
package com.realsil.sdk.core.usb.connector;

public final class UsbLogInfo {
    public static String format(String tag, String msg) {
        return "[" + tag + "] " + msg;
    }
}
