// Stand-in for the vendor SDK class com.realsil.sdk.dfu.utils.AesJni (absent; the vendor's is native), written from
// its callers: AES/ECB over javax.crypto.
package com.realsil.sdk.dfu.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesJni {
    private Cipher cipher;

    /** @return false (and no cipher) when the key is not 16, 24 or 32 bytes */
    public boolean aesInit(int mode, byte[] key) {
        cipher = null;
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) return false;
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            cipher = c;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Encrypts len bytes (whole 16-byte blocks) from off; null without a key or with a bad range. */
    public byte[] aesEncrypt(byte[] data, int off, int len) {
        if (cipher == null || data == null || off < 0 || len <= 0 || len % 16 != 0 || off + len > data.length) return null;
        try {
            return cipher.doFinal(data, off, len);
        } catch (Exception e) {
            return null;
        }
    }
}
