// Stand-in for the vendor SDK class com.realsil.sdk.dfu.model.CharacteristicInfo (absent), written from its callers.
package com.realsil.sdk.dfu.model;

public class CharacteristicInfo {
    public int key;
    public byte[] value;

    public CharacteristicInfo(int key, byte[] value) {
        this.key = key;
        this.value = value;
    }
}
