package com.realsil.sdk.bbpro.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.LogUtil;

import com.realsil.sdk.core.utility.DataConverter;

/**
 * This class provides the low latency APT basic info parsing functionality and
 * get their low latency apt info.
 */
public final class LlAptBasicInfo implements Parcelable {
    public static final byte INVALID_SCENARIO = (byte) (0xff);

    public byte type;
    public byte status;
    public int activeGroupIndex;
    public int groupNum;
    public byte[] groupSenario;

    public static LlAptBasicInfo builder(byte[] feature) {
        // Bytes 0-3 are type, status, active group index and group count; a shorter array yields
        // null, and a null array throws NullPointerException here.
        if (feature.length < 4) {
            return null;
        }
        byte type = feature[0];
        byte status = feature[1];
        // Masked so both index bytes read as 0-255, e.g. 0xFF gives 255 rather than -1.
        int activeGroupIndex = feature[2] & 0xff;
        int groupNum = feature[3] & 0xff;
        byte[] groupSenario = null;
        // Every byte after the four header bytes is one scenario value, so a 6-byte feature gives
        // 2 scenarios. This count is not checked against groupNum.
        int scenarioNum = feature.length - 4;
        // With exactly 4 bytes the array stays null, which isSenarioSupported reports as false.
        if (scenarioNum > 0) {
            groupSenario = new byte[feature.length - 4];
            System.arraycopy(feature, 4, groupSenario, 0, groupSenario.length);
        }
        return new LlAptBasicInfo(type, status, activeGroupIndex, groupNum, groupSenario);
    }

    public LlAptBasicInfo(byte type, byte status, int activeGroupIndex, int groupNum, byte[] groupSenario) {
        this.type = type;
        this.status = status;
        this.activeGroupIndex = activeGroupIndex;
        this.groupNum = groupNum;
        this.groupSenario = groupSenario;
    }

    /**
     * Provide APT status
     *
     * @return the status
     */
    public byte getStatus() {
        return status;
    }

    /**
     * Get current active group index
     *
     * @return the group index
     */
    public int getActiveGroupIndex() {
        return activeGroupIndex;
    }

    /**
     * Get group number
     *
     * @return the number of groups
     */
    public int getGroupNum() {
        return groupNum;
    }

    /**
     * Get each groups' senario values
     *
     * @return byte array for each groups senario value. Can be null when no
     * senario data was reported.
     */
    public byte[] getGroupSenario() {
        return groupSenario;
    }

    /**
     * Get each groups' senario value
     *
     * @param groupIndex of which senario to get
     * @return return senario value of speicific group. 0 if out of index.
     */
    public byte getSenario(int groupIndex) {
        if (null == groupSenario) {
            return 0;
        }
        // A negative or too-large index returns 0, the same value as a stored scenario of 0.
        if (groupIndex >= 0 && groupIndex < groupSenario.length) {
            return groupSenario[groupIndex];
        } else {
            return 0;
        }
    }

    /**
     * Identify whether senario is supported (有些固件无senario信息，特判获取失败的情况)
     *
     * @return true if senario is supported, otherwise false
     */
    public boolean isSenarioSupported() {
        return groupSenario != null && groupSenario.length > 0;
    }

    @Override
    public String toString() {
        final StringBuilder builder = LogUtil.startBuilder("type=").append(type)
                .append(", status=").append(status)
                .append(", activeGroupIndex=").append(activeGroupIndex)
                .append(", groupNum=").append(groupNum)
                .append(", groupSenario=").append(DataConverter.bytes2Hex(groupSenario));
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor, which reads the fields back in this
        // same sequence.
        dest.writeByte(this.type);
        dest.writeByte(this.status);
        dest.writeInt(this.activeGroupIndex);
        dest.writeInt(this.groupNum);
        dest.writeByteArray(this.groupSenario);
    }

    private LlAptBasicInfo(Parcel in) {
        this.type = in.readByte();
        this.status = in.readByte();
        this.activeGroupIndex = in.readInt();
        this.groupNum = in.readInt();
        // A null scenario array written by writeToParcel comes back as null.
        this.groupSenario = in.createByteArray();
    }

    public static final Creator<LlAptBasicInfo> CREATOR = new Creator<LlAptBasicInfo>() {
        @Override
        public LlAptBasicInfo createFromParcel(Parcel source) {
            return new LlAptBasicInfo(source);
        }

        @Override
        public LlAptBasicInfo[] newArray(int size) {
            return new LlAptBasicInfo[size];
        }
    };
}
