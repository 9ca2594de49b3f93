// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.ConnectionParameters (absent), written from its
// callers: the LE connection interval/latency/timeout asked for during a DFU.
package com.realsil.sdk.dfu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionParameters implements Parcelable {
    public int minInterval, maxInterval, latency, timeout;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minInterval);
        dest.writeInt(maxInterval);
        dest.writeInt(latency);
        dest.writeInt(timeout);
    }

    public static final Creator<ConnectionParameters> CREATOR = new Creator<ConnectionParameters>() {
        @Override
        public ConnectionParameters createFromParcel(Parcel in) {
            return new Builder().minInterval(in.readInt()).maxInterval(in.readInt()).latency(in.readInt()).timeout(in.readInt()).build();
        }

        @Override
        public ConnectionParameters[] newArray(int size) {
            return new ConnectionParameters[size];
        }
    };

    public static class Builder {
        private final ConnectionParameters p = new ConnectionParameters();

        public Builder minInterval(int v) { p.minInterval = v; return this; }
        public Builder maxInterval(int v) { p.maxInterval = v; return this; }
        public Builder latency(int v) { p.latency = v; return this; }
        public Builder timeout(int v) { p.timeout = v; return this; }
        public ConnectionParameters build() { return p; }
    }
}
