// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.Throughput (absent), written from its callers (who only
// pass it along): bytes sent over the elapsed time of a transfer.
package com.realsil.sdk.dfu.model;

import java.util.Locale;

public class Throughput {
    public final long startTime;
    public long bytes;
    public long endTime;

    public Throughput(long startTime) {
        this.startTime = startTime;
        this.endTime = startTime;
    }

    public void update(long bytes) {
        this.bytes = bytes;
        this.endTime = System.currentTimeMillis();
    }

    /** Bytes per second. */
    public long getSpeed() {
        long ms = endTime - startTime;
        return ms <= 0 ? 0 : bytes * 1000 / ms;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Throughput{%d bytes in %d ms, %d B/s}", bytes, endTime - startTime, getSpeed());
    }
}
