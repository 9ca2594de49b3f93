// Stand-in for the vendor SDK class com.realsil.sdk.core.bluetooth.scanner.ScannerParams (absent), written from its
// callers. Scan mode 17 is an LE scan, 32 a BR/EDR (classic) discovery.
package com.realsil.sdk.core.bluetooth.scanner;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.sdk.core.bluetooth.scanner.compat.CompatScanFilter;

import java.util.ArrayList;

public class ScannerParams implements Parcelable {
    public static final int SCAN_MODE_LE = 17;

    private int scanMode;
    private int scanPeriod = 10000;
    private int scanMechanism;
    private String nameFilter;
    private String addressFilter;
    private boolean nameNullable = true;
    private boolean connectable;
    private int rssiFilter = -1000;
    private ArrayList<CompatScanFilter> scanFilters;

    public ScannerParams() {
        this(SCAN_MODE_LE);
    }

    public ScannerParams(int scanMode) {
        this.scanMode = scanMode;
    }

    public int getScanPeriod() { return scanPeriod; }
    public void setScanPeriod(int scanPeriod) { this.scanPeriod = scanPeriod; }
    public void setScanMechanism(int scanMechanism) { this.scanMechanism = scanMechanism; }
    public String getNameFilter() { return nameFilter; }
    public void setNameFilter(String nameFilter) { this.nameFilter = nameFilter; }
    public String getAddressFilter() { return addressFilter; }
    public void setAddressFilter(String addressFilter) { this.addressFilter = addressFilter; }
    public boolean isNameNullable() { return nameNullable; }
    public void setNameNullable(boolean nameNullable) { this.nameNullable = nameNullable; }
    public boolean isConnectable() { return connectable; }
    public void setConnectable(boolean connectable) { this.connectable = connectable; }
    public int getRssiFilter() { return rssiFilter; }
    public void setRssiFilter(int rssiFilter) { this.rssiFilter = rssiFilter; }
    public ArrayList<CompatScanFilter> getScanFilters() { return scanFilters; }
    public void setScanFilters(ArrayList<CompatScanFilter> scanFilters) { this.scanFilters = scanFilters; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(scanMode);
        dest.writeInt(scanPeriod);
        dest.writeInt(scanMechanism);
        dest.writeString(nameFilter);
        dest.writeString(addressFilter);
        dest.writeInt(nameNullable ? 1 : 0);
        dest.writeInt(connectable ? 1 : 0);
        dest.writeInt(rssiFilter);
        dest.writeTypedList(scanFilters);
    }

    public static final Creator<ScannerParams> CREATOR = new Creator<ScannerParams>() {
        @Override
        public ScannerParams createFromParcel(Parcel in) {
            ScannerParams p = new ScannerParams(in.readInt());
            p.scanPeriod = in.readInt();
            p.scanMechanism = in.readInt();
            p.nameFilter = in.readString();
            p.addressFilter = in.readString();
            p.nameNullable = in.readInt() != 0;
            p.connectable = in.readInt() != 0;
            p.rssiFilter = in.readInt();
            p.scanFilters = in.createTypedArrayList(CompatScanFilter.CREATOR);
            return p;
        }

        @Override
        public ScannerParams[] newArray(int size) {
            return new ScannerParams[size];
        }
    };
}
