/*
 * Pairs one dump mask value with a display name and a selected flag;
 * DumpHelper.wrapperFlashTypeInfo builds these.
 */
package com.realsil.sdk.dfu.quality.dump.core;

public class FlashTypeInfo {
    /**
     * Holds the mask value itself, such as 0x20, not a bit index.
     */
    public int bitNumber;
    public String name;
    public boolean selected;

    public FlashTypeInfo(int bitNumber, String name) {
        this.bitNumber = bitNumber;
        this.name = name;
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setBitNumber(int bitNumber) {
        this.bitNumber = bitNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
