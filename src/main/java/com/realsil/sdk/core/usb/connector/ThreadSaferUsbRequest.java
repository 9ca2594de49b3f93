package com.realsil.sdk.core.usb.connector;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

/**
 * A UsbRequest whose queue calls are serialised, as the sender threads and the listener threads
 * queue requests on the same connection.
 */
public class ThreadSaferUsbRequest extends UsbRequest {
    private static final Object LOCK = new Object();

    @Override
    public boolean queue(ByteBuffer buffer) {
        synchronized (LOCK) {
            return super.queue(buffer);
        }
    }

    @Override
    public boolean queue(ByteBuffer buffer, int length) {
        synchronized (LOCK) {
            return super.queue(buffer, length);
        }
    }
}
