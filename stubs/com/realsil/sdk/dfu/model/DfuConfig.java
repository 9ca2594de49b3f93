// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.DfuConfig (absent), written from its callers:
// the settings of one DFU run, sent as an Intent extra.
package com.realsil.sdk.dfu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DfuConfig implements Parcelable {
    /** Error action bits: refresh the device, close GATT. */
    public static final int ERROR_ACTION_REFRESH_DEVICE = 2, ERROR_ACTION_CLOSE_GATT = 4;

    private String address;
    private String filePath;
    private String localName;
    private String otaServiceUuid;
    private String fileSuffix;
    private int otaWorkMode;
    private int fileIndicator = -1;
    private int protocolType;
    private int channelType;
    private int primaryIcType;
    private int primaryMtuSize = 256;
    private int logLevel;
    private int lowBatteryThreshold;
    private int batteryLevelFormat;
    private int versionCheckMode;
    private int latencyTimeout;
    private int handoverTimeout;
    private int notificationTimeout;
    private int flowControlInterval;
    private int phy;
    private int fileLocation;
    private int errorAction = 1;
    private int completeAction;
    private byte[] secretKey;
    private boolean hid;
    private boolean versionCheckEnabled;
    private boolean batteryCheckEnabled;
    private boolean automaticActiveEnabled = true;
    private boolean icCheckEnabled;
    private boolean sectionSizeCheckEnabled;
    private boolean breakpointResumeEnabled;
    private boolean throughputEnabled;
    private boolean mtuUpdateEnabled;
    private boolean waitActiveCmdAckEnabled;
    private boolean conParamUpdateLatencyEnabled;
    private boolean waitDisconnectWhenEnterOtaMode;
    private boolean flowControlEnabled;
    private boolean connectBackEnabled;
    private boolean checkOtaResultEnabled;
    private ConnectionParameters connectionParameters;

    public DfuConfig() {
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getLocalName() { return localName; }
    public void setLocalName(String localName) { this.localName = localName; }
    public void setOtaServiceUuid(String otaServiceUuid) { this.otaServiceUuid = otaServiceUuid; }
    public String getFileSuffix() { return fileSuffix; }
    public void setFileSuffix(String fileSuffix) { this.fileSuffix = fileSuffix; }
    public int getOtaWorkMode() { return otaWorkMode; }
    public void setOtaWorkMode(int otaWorkMode) { this.otaWorkMode = otaWorkMode; }
    public void setFileIndicator(int fileIndicator) { this.fileIndicator = fileIndicator; }
    public int getProtocolType() { return protocolType; }
    public void setProtocolType(int protocolType) { this.protocolType = protocolType; }
    public int getChannelType() { return channelType; }
    public void setChannelType(int channelType) { this.channelType = channelType; }
    public void setPrimaryIcType(int primaryIcType) { this.primaryIcType = primaryIcType; }
    public int getPrimaryMtuSize() { return primaryMtuSize; }
    public void setPrimaryMtuSize(int primaryMtuSize) { this.primaryMtuSize = primaryMtuSize; }
    public void setLogLevel(int logLevel) { this.logLevel = logLevel; }
    public void setLowBatteryThreshold(int lowBatteryThreshold) { this.lowBatteryThreshold = lowBatteryThreshold; }
    public void setBatteryLevelFormat(int batteryLevelFormat) { this.batteryLevelFormat = batteryLevelFormat; }
    public void setVersionCheckMode(int versionCheckMode) { this.versionCheckMode = versionCheckMode; }
    public void setLatencyTimeout(int latencyTimeout) { this.latencyTimeout = latencyTimeout; }
    public void setHandoverTimeout(int handoverTimeout) { this.handoverTimeout = handoverTimeout; }
    public void setNotificationTimeout(int notificationTimeout) { this.notificationTimeout = notificationTimeout; }
    public void setFlowControlInterval(int flowControlInterval) { this.flowControlInterval = flowControlInterval; }
    public void setPhy(int phy) { this.phy = phy; }
    public int getFileLocation() { return fileLocation; }
    public void setFileLocation(int fileLocation) { this.fileLocation = fileLocation; }
    public void setSecretKey(byte[] secretKey) { this.secretKey = secretKey; }
    public boolean isHid() { return hid; }
    public void setHid(boolean hid) { this.hid = hid; }
    public boolean isVersionCheckEnabled() { return versionCheckEnabled; }
    public void setVersionCheckEnabled(boolean versionCheckEnabled) { this.versionCheckEnabled = versionCheckEnabled; }
    public void setBatteryCheckEnabled(boolean batteryCheckEnabled) { this.batteryCheckEnabled = batteryCheckEnabled; }
    public boolean isAutomaticActiveEnabled() { return automaticActiveEnabled; }
    public void setAutomaticActiveEnabled(boolean automaticActiveEnabled) { this.automaticActiveEnabled = automaticActiveEnabled; }
    public boolean isIcCheckEnabled() { return icCheckEnabled; }
    public void setIcCheckEnabled(boolean icCheckEnabled) { this.icCheckEnabled = icCheckEnabled; }
    public boolean isSectionSizeCheckEnabled() { return sectionSizeCheckEnabled; }
    public void setSectionSizeCheckEnabled(boolean sectionSizeCheckEnabled) { this.sectionSizeCheckEnabled = sectionSizeCheckEnabled; }
    public void setBreakpointResumeEnabled(boolean breakpointResumeEnabled) { this.breakpointResumeEnabled = breakpointResumeEnabled; }
    public void setThroughputEnabled(boolean throughputEnabled) { this.throughputEnabled = throughputEnabled; }
    public void setMtuUpdateEnabled(boolean mtuUpdateEnabled) { this.mtuUpdateEnabled = mtuUpdateEnabled; }
    public void setWaitActiveCmdAckEnabled(boolean waitActiveCmdAckEnabled) { this.waitActiveCmdAckEnabled = waitActiveCmdAckEnabled; }
    public void setConParamUpdateLatencyEnabled(boolean conParamUpdateLatencyEnabled) { this.conParamUpdateLatencyEnabled = conParamUpdateLatencyEnabled; }
    public void setWaitDisconnectWhenEnterOtaMode(boolean waitDisconnectWhenEnterOtaMode) { this.waitDisconnectWhenEnterOtaMode = waitDisconnectWhenEnterOtaMode; }
    public void setFlowControlEnabled(boolean flowControlEnabled) { this.flowControlEnabled = flowControlEnabled; }
    public void setConnectBackEnabled(boolean connectBackEnabled) { this.connectBackEnabled = connectBackEnabled; }
    public void setCheckOtaResultEnabled(boolean checkOtaResultEnabled) { this.checkOtaResultEnabled = checkOtaResultEnabled; }
    public void setConnectionParameters(ConnectionParameters p) { this.connectionParameters = p; }

    public void addErrorAction(int action) { errorAction |= action; }
    public void removeErrorAction(int action) { errorAction &= ~action; }
    public void addCompleteAction(int action) { completeAction |= action; }
    public void removeCompleteAction(int action) { completeAction &= ~action; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(filePath);
        dest.writeString(localName);
        dest.writeString(otaServiceUuid);
        dest.writeString(fileSuffix);
        dest.writeInt(otaWorkMode);
        dest.writeInt(fileIndicator);
        dest.writeInt(protocolType);
        dest.writeInt(channelType);
        dest.writeInt(primaryIcType);
        dest.writeInt(primaryMtuSize);
        dest.writeInt(logLevel);
        dest.writeInt(lowBatteryThreshold);
        dest.writeInt(batteryLevelFormat);
        dest.writeInt(versionCheckMode);
        dest.writeInt(latencyTimeout);
        dest.writeInt(handoverTimeout);
        dest.writeInt(notificationTimeout);
        dest.writeInt(flowControlInterval);
        dest.writeInt(phy);
        dest.writeInt(fileLocation);
        dest.writeInt(errorAction);
        dest.writeInt(completeAction);
        dest.writeByteArray(secretKey);
        dest.writeInt(hid ? 1 : 0);
        dest.writeInt(versionCheckEnabled ? 1 : 0);
        dest.writeInt(batteryCheckEnabled ? 1 : 0);
        dest.writeInt(automaticActiveEnabled ? 1 : 0);
        dest.writeInt(icCheckEnabled ? 1 : 0);
        dest.writeInt(sectionSizeCheckEnabled ? 1 : 0);
        dest.writeInt(breakpointResumeEnabled ? 1 : 0);
        dest.writeInt(throughputEnabled ? 1 : 0);
        dest.writeInt(mtuUpdateEnabled ? 1 : 0);
        dest.writeInt(waitActiveCmdAckEnabled ? 1 : 0);
        dest.writeInt(conParamUpdateLatencyEnabled ? 1 : 0);
        dest.writeInt(waitDisconnectWhenEnterOtaMode ? 1 : 0);
        dest.writeInt(flowControlEnabled ? 1 : 0);
        dest.writeInt(connectBackEnabled ? 1 : 0);
        dest.writeInt(checkOtaResultEnabled ? 1 : 0);
        dest.writeParcelable(connectionParameters, flags);
    }

    public static final Creator<DfuConfig> CREATOR = new Creator<DfuConfig>() {
        @Override
        public DfuConfig createFromParcel(Parcel in) {
            DfuConfig c = new DfuConfig();
            c.address = in.readString();
            c.filePath = in.readString();
            c.localName = in.readString();
            c.otaServiceUuid = in.readString();
            c.fileSuffix = in.readString();
            c.otaWorkMode = in.readInt();
            c.fileIndicator = in.readInt();
            c.protocolType = in.readInt();
            c.channelType = in.readInt();
            c.primaryIcType = in.readInt();
            c.primaryMtuSize = in.readInt();
            c.logLevel = in.readInt();
            c.lowBatteryThreshold = in.readInt();
            c.batteryLevelFormat = in.readInt();
            c.versionCheckMode = in.readInt();
            c.latencyTimeout = in.readInt();
            c.handoverTimeout = in.readInt();
            c.notificationTimeout = in.readInt();
            c.flowControlInterval = in.readInt();
            c.phy = in.readInt();
            c.fileLocation = in.readInt();
            c.errorAction = in.readInt();
            c.completeAction = in.readInt();
            c.secretKey = in.createByteArray();
            c.hid = in.readInt() != 0;
            c.versionCheckEnabled = in.readInt() != 0;
            c.batteryCheckEnabled = in.readInt() != 0;
            c.automaticActiveEnabled = in.readInt() != 0;
            c.icCheckEnabled = in.readInt() != 0;
            c.sectionSizeCheckEnabled = in.readInt() != 0;
            c.breakpointResumeEnabled = in.readInt() != 0;
            c.throughputEnabled = in.readInt() != 0;
            c.mtuUpdateEnabled = in.readInt() != 0;
            c.waitActiveCmdAckEnabled = in.readInt() != 0;
            c.conParamUpdateLatencyEnabled = in.readInt() != 0;
            c.waitDisconnectWhenEnterOtaMode = in.readInt() != 0;
            c.flowControlEnabled = in.readInt() != 0;
            c.connectBackEnabled = in.readInt() != 0;
            c.checkOtaResultEnabled = in.readInt() != 0;
            c.connectionParameters = in.readParcelable(ConnectionParameters.class.getClassLoader());
            return c;
        }

        @Override
        public DfuConfig[] newArray(int size) {
            return new DfuConfig[size];
        }
    };

    @Override
    public String toString() {
        return "DfuConfig{address=" + address + ", filePath=" + filePath + ", workMode=" + otaWorkMode + ", channelType=" + channelType
                + ", mtu=" + primaryMtuSize + ", fileIndicator=" + fileIndicator + ", automaticActive=" + automaticActiveEnabled + "}";
    }
}
