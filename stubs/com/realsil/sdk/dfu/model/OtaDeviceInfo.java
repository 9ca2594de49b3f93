// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.OtaDeviceInfo (absent), written from its callers: what
// a DFU target reports about itself once connected (banks, versions, battery, features).
package com.realsil.sdk.dfu.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OtaDeviceInfo extends DeviceInfo {
    public int updateBankIndicator;
    public int appData0, appData1, appData2, appData3;
    public int patchFreeBank;
    public int appFreeBank;
    public int maxBufferchecksize;

    public int activeBank;
    public int rwsMode;
    public int budRole;
    public int patchVersion;
    public int appVersion;
    public int patchExtensionVersion;
    public int batteryLevel;
    public int primaryBat;
    public int secondaryBat;
    public int vendorId;
    public int productId;
    public int updateMechanism;
    public int otaHeaderImageVersion;
    public boolean bankEnabled;
    public boolean aesEncryptEnabled;
    public boolean bufferCheckEnabled;
    public boolean basSupported;
    public boolean disSupported;
    public byte[] deviceMac;
    public final ArrayList<ImageVersionInfo> imageVersionInfos = new ArrayList<>();
    public final ArrayList<ImageVersionInfo> inactiveImageVersionInfos = new ArrayList<>();
    public final ArrayList<CharacteristicInfo> debugCharacteristicInfos = new ArrayList<>();

    public OtaDeviceInfo() {
    }

    public int getActiveBank() { return activeBank; }
    public int getInactiveBank() { return bankEnabled ? 1 - activeBank : activeBank; }
    public int getRwsMode() { return rwsMode; }
    public int getBudRole() { return budRole; }
    public int getPatchVersion() { return patchVersion; }
    public int getAppVersion() { return appVersion; }
    public int getPatchExtensionVersion() { return patchExtensionVersion; }
    public int getBatteryLevel() { return batteryLevel; }
    public int getPrimaryBat() { return primaryBat; }
    public int getSecondaryBat() { return secondaryBat; }
    public int getVendorId() { return vendorId; }
    public int getProductId() { return productId; }
    public int getUpdateMechanism() { return updateMechanism; }
    public int getOtaHeaderImageVersion() { return otaHeaderImageVersion; }
    public String getIpv() { return String.format(Locale.US, "IC%d v%d", icType, specVersion); }
    public byte[] getDeviceMac() { return deviceMac; }
    public boolean isBankEnabled() { return bankEnabled; }
    public boolean isAesEncryptEnabled() { return aesEncryptEnabled; }
    public boolean isBufferCheckEnabled() { return bufferCheckEnabled; }
    public boolean isBasSupported() { return basSupported; }
    public boolean isDisSupported() { return disSupported; }
    public boolean isRwsEnabled() { return rwsMode == 1; }

    public List<ImageVersionInfo> getImageVersionInfos() { return imageVersionInfos; }
    public ArrayList<ImageVersionInfo> getExistImageVersionInfos() { return imageVersionInfos; }
    public ArrayList<ImageVersionInfo> getExistInactiveImageVersionInfos() { return inactiveImageVersionInfos; }
    public ArrayList<CharacteristicInfo> getDebugCharacteristicInfos() { return debugCharacteristicInfos; }

    @Override
    public String toString() {
        return "OtaDeviceInfo{" + super.toString() + String.format(Locale.US,
                ", activeBank=%d, appVersion=0x%08X, patchVersion=0x%08X, battery=%d, images=%d}",
                activeBank, appVersion, patchVersion, batteryLevel, imageVersionInfos.size());
    }
}
