/*
 * Holds one dumped memory block: a type byte, a start address and its bytes. The constructor and
 * setters store the array reference as given, without copying it.
 */
package com.realsil.sdk.dfu.quality.dump;

import androidx.annotation.NonNull;

import com.realsil.sdk.core.utility.DataConverter;

import java.util.Locale;

public class DumpDataInfo {
    public byte type;
    public int addr;
    public byte[] data;

    public DumpDataInfo(byte type, int addr, byte[] data) {
        this.type = type;
        this.addr = addr;
        this.data = data;
    }

    public int getAddr() {
        return addr;
    }

    public byte[] getData() {
        return data;
    }

    public byte getType() {
        return type;
    }

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        // The type prints as two hex digits and the address prints both as eight hex digits and in
        // decimal. For example, addr 0x1000 gives "addr=0x00001000(4096)".
        return String.format(Locale.US, "type=0x%02X,addr=0x%08X(%d)\ndata:%s",
                type, addr, addr, DataConverter.bytes2Hex(data));
    }
}
