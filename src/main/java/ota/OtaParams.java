package ota;

import com.realsil.sdk.core.utility.DataConverter;

import java.util.Locale;

/**
 * Parameters of an HRP "start OTA" request: target address (6 bytes), number of OTA loops,
 * block size mode (0 = no block size), whether to remove the bond before OTA (and validate the
 * new image after reconnecting), whether to remove the bond, and whether to use a random image.
 */
public class OtaParams {
    public byte[] address;
    public int loopCount;
    public byte blockSizeMode;
    public boolean removeBondBeforeOta;
    public boolean removeBond;
    public boolean randomImage;

    public OtaParams(byte[] address, int loopCount, byte blockSizeMode, boolean removeBondBeforeOta,
                     boolean removeBond, boolean randomImage) {
        this.address = address;
        this.loopCount = loopCount;
        this.blockSizeMode = blockSizeMode;
        this.removeBondBeforeOta = removeBondBeforeOta;
        this.removeBond = removeBond;
        this.randomImage = randomImage;
    }

    @Override
    public String toString() {
        return String.format(Locale.US,
                "OtaParams{address=%s, loopCount=%d, blockSizeMode=%d, removeBondBeforeOta=%b, removeBond=%b, randomImage=%b}",
                DataConverter.bytes2Hex(address), loopCount, blockSizeMode, removeBondBeforeOta, removeBond, randomImage);
    }
}
