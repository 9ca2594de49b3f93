// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.FileTypeInfo (absent), written from its callers: one
// selectable content of an image file.
package com.realsil.sdk.dfu.model;

public class FileTypeInfo {
    private final int bitNumber;
    private final String name;
    private boolean selected;

    public FileTypeInfo(int bitNumber, String name) {
        this.bitNumber = bitNumber;
        this.name = name;
    }

    public int getBitNumber() { return bitNumber; }
    public String getName() { return name; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
