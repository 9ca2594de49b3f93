// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter (absent),
// written from its callers: a name/address/service filter that LeScannerPresenter applies to each result.
package com.realsil.sdk.core.bluetooth.scanner.compat;

import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.List;

public class CompatScanFilter implements Parcelable {
    private String deviceName;
    private String deviceAddress;
    private ParcelUuid serviceUuid;

    /** True when every criterion that is set matches; a filter with no criterion matches all. */
    public boolean matches(String name, String address, List<ParcelUuid> serviceUuids) {
        if (deviceName != null && !deviceName.equals(name)) return false;
        if (deviceAddress != null && !deviceAddress.equalsIgnoreCase(address)) return false;
        return serviceUuid == null || (serviceUuids != null && serviceUuids.contains(serviceUuid));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceName);
        dest.writeString(deviceAddress);
        dest.writeParcelable(serviceUuid, flags);
    }

    public static final Creator<CompatScanFilter> CREATOR = new Creator<CompatScanFilter>() {
        @Override
        public CompatScanFilter createFromParcel(Parcel in) {
            CompatScanFilter f = new CompatScanFilter();
            f.deviceName = in.readString();
            f.deviceAddress = in.readString();
            f.serviceUuid = in.readParcelable(ParcelUuid.class.getClassLoader());
            return f;
        }

        @Override
        public CompatScanFilter[] newArray(int size) {
            return new CompatScanFilter[size];
        }
    };

    public static class Builder {
        private final CompatScanFilter f = new CompatScanFilter();

        public Builder setDeviceName(String name) { f.deviceName = name; return this; }
        public Builder setDeviceAddress(String address) { f.deviceAddress = address; return this; }
        public Builder setServiceUuid(ParcelUuid uuid) { f.serviceUuid = uuid; return this; }
        public CompatScanFilter build() { return f; }
    }
}
