/*
 * Runs a fixed series of logging experiments for the OTA tooling: a progress calculation, repeated
 * AES initialisation and encryption through AesJni, OTA device-info parsing, asset listing, UUID
 * formatting, version-field bit slicing, byte-order checks and signed/unsigned conversions.
 * runAllChecks drives everything in order, calling dumpAssetFiles for several asset paths and
 * logInnerLevel for levels 1 to 6, and sends all output to ZLogger. The class keeps no instance
 * fields, so nothing carries over between calls apart from the one AesJni object that lives inside
 * runAllChecks.
 */
package ota;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.model.DeviceInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.AesJni;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class OtaFormatTest {

    static {
        // Resolves the external storage directory when the class loads; the path is computed and
        // then discarded.
        Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Runs every check in sequence on the calling thread; the context is used only to list assets
     * through dumpAssetFiles.
     */
    public void runAllChecks(Context context) {
        double totalProgress = 0;
        int step = 6;
        int fileLength = 52760;

        int cycles = 10;

        // With the fixed inputs, fileFraction is 52760/52760 = 1.0 and halfCycles is 10/2 = 5.0,
        // so stepProgress is 6.0.
        double fileFraction = fileLength * 1.0 / fileLength;
        double halfCycles = (double) cycles / 2;
        double stepProgress = halfCycles + fileFraction;

        int p;
        double temp;
        // 6.0 is not below step 6, so the else branch runs and logs progress=100. A stepProgress
        // of 3.0 would instead give (100.0f/6)*3, about 49.9999981 because the division happens in
        // float, and the int cast would truncate that to 49.
        if (stepProgress < step) {
            totalProgress = (100.0f / step) * (stepProgress);
            temp = totalProgress;
            p = (int) totalProgress;

            ZLogger.d(String.format(Locale.US, "step=%f, temp=%f, progress=%f(%d)",
                    (double) (100.0f / step), fileFraction, temp, p));
        } else {
            ZLogger.d(String.format(Locale.US, "step=%f, temp=%f, progress=100",
                    (double) (100.0f / step), fileFraction));
            p = 100;
        }

        ZLogger.d("totalProgress:" + p);

        byte[] imageHeaderData = DataConverter.hex2Bytes("");
        // One AesJni instance serves all four rounds below. They alternate aesInit with a key
        // array and with null, and each is followed by aesEncrypt on imageHeaderData with
        // arguments 0 and 16.
        AesJni aesJni = new AesJni();
        byte[] secretKeyArray = new byte[]{};
        ZLogger.d(String.format("secretKey=0x%02X", secretKeyArray[0]));
        ZLogger.d(Arrays.toString(secretKeyArray));
        // Each aesInit sits in its own try, so an exception from it is logged as an error and the
        // following aesEncrypt is still attempted.
        try {
            ZLogger.d("aesInit1:" + aesJni.aesInit(3, secretKeyArray));
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        byte[] resultEnc = aesJni.aesEncrypt(imageHeaderData, 0, 16);
        ZLogger.d("aes1: " + DataConverter.bytes2Hex(resultEnc));

        try {
            ZLogger.d("aesInit2:" + aesJni.aesInit(3, null));
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        resultEnc = aesJni.aesEncrypt(imageHeaderData, 0, 16);
        ZLogger.d("aes2: " + DataConverter.bytes2Hex(resultEnc));

        byte[] arrays3 = new byte[]{};
        ZLogger.d(Arrays.toString(arrays3));
        try {
            ZLogger.d("aesInit3:" + aesJni.aesInit(3, arrays3));
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        resultEnc = aesJni.aesEncrypt(imageHeaderData, 0, 16);
        ZLogger.d("aes3: " + DataConverter.bytes2Hex(resultEnc));

        try {
            ZLogger.d("aesInit4:" + aesJni.aesInit(3, null));
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        resultEnc = aesJni.aesEncrypt(imageHeaderData, 0, 16);
        ZLogger.d("aes4: " + DataConverter.bytes2Hex(resultEnc));


        ZLogger.d("" + BluetoothAdapter.checkBluetoothAddress(""));

        // A fresh OtaDeviceInfo is logged before and after parseX0000, so the two toString outputs
        // show which fields the parse changed.
        DeviceInfo otaDeviceInfo = new OtaDeviceInfo();
        ZLogger.d("otaDeviceInfo1:" + otaDeviceInfo.toString());
        otaDeviceInfo.parseX0000(DataConverter.hex2Bytes(""));
        ZLogger.d("otaDeviceInfo2:" + otaDeviceInfo.toString());

        // Each value is printed as four upper-case hex digits; for example, 1 becomes 0x0001 and 3
        // becomes 0x0003.
        ZLogger.d(String.format("errorAction=0x%04X", (1)));
        ZLogger.d(String.format("errorAction=0x%04X", (1)));
        ZLogger.d(String.format("errorAction=0x%04X", (1)));
        ZLogger.d(String.format("errorAction=0x%04X", (0)));
        ZLogger.d(String.format("errorAction=0x%04X", (2)));
        ZLogger.d(String.format("errorAction=0x%04X", (3)));
        ZLogger.d(String.format("errorAction=0x%04X", (2)));

        arrays3 = new byte[]{};
        ZLogger.d(String.format("secretKey=0x%02X", arrays3[0]));


        // These calls cover the splitting cases of dumpAssetFiles: an empty path, a root slash, a
        // bare directory name, a trailing slash, a file under images, and a nested automator
        // directory and file.
        dumpAssetFiles(context, "");
        dumpAssetFiles(context, "");
        dumpAssetFiles(context, "/");
        dumpAssetFiles(context, "images");
        dumpAssetFiles(context, "images/");
        dumpAssetFiles(context, "images/x1.bin");
        dumpAssetFiles(context, "images/automator");
        dumpAssetFiles(context, "images/automator/");
        dumpAssetFiles(context, "images/automator/IC4_B0_F04.bin");


        // getSavePath receives a relative directory that ends in the platform separator, and one
        // more separator is appended to its result before logging.
        String saveImagePath = FileUtils.getSavePath("OTA/images/product" + File.separator) + File.separator;
        ZLogger.d("destPath=" + saveImagePath);

        UUID uuid = UUID.fromString("");
        ZLogger.d(String.format(Locale.US, "uuid: %s,  leastSigBits=0x%016X, mostSigBits=0x%016X",
                uuid.toString(), uuid.getLeastSignificantBits(), uuid.getMostSignificantBits()));

        // A random UUID runs through the same format, where 0x%016X prints each 64-bit half as
        // sixteen hex digits with leading zeros. Negative halves appear as their two's-complement
        // bit pattern.
        uuid = UUID.randomUUID();
        ZLogger.d(String.format(Locale.US, "uuid: %s, leastSigBits=0x%016X, mostSigBits=0x%016X",
                uuid.toString(), uuid.getLeastSignificantBits(), uuid.getMostSignificantBits()));

        try {
            byte[] values = "".getBytes("UTF-8");
            ZLogger.d(DataConverter.bytes2Hex(values));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Inside logInnerLevel the level is ORed with 1, so inputs 1 to 6 log VERBOSE, INFO, INFO,
        // ERROR, ERROR and ASSET in that order.
        logInnerLevel(1);
        logInnerLevel(2);
        logInnerLevel(3);
        logInnerLevel(4);
        logInnerLevel(5);
        logInnerLevel(6);


        byte[] dataX0001 = new byte[]{};
        short bl_version;
        // wrap(array, 0, 2) limits the view to the first two bytes, and getShort combines them low
        // byte first under LITTLE_ENDIAN.
        ByteBuffer byteBuffer = ByteBuffer.wrap(dataX0001, 0, 2);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        bl_version = byteBuffer.getShort();
        if (bl_version < 0xffff) {
            // This first layout prints two zero fields, then the bits from 11 upward masked to
            // nine bits, then the low eleven bits.
            ZLogger.d(String.format(Locale.US, "version1=%d(%08X) %02x.%02x.%02x.%02x", (int) bl_version, (int) bl_version,
                    0,
                    0,
                    (int) ((bl_version >> 11) & 0x1ff),
                    (int) ((bl_version >> 0) & 0x7ff)));
        }
        // This second layout splits the value into bits 0-3, bits 4-11, bits 12-20 and bits 21-31,
        // the same slicing used on the 32-bit value below.
        ZLogger.d(String.format(Locale.US, "version2=%d(%08X) %02x.%02x.%02x.%02x", (int) bl_version, (int) bl_version,
                (int) (bl_version & 0xf),
                (int) ((bl_version >> 4) & 0xFF),
                (int) ((bl_version >> 12) & 0x1ff),
                (int) ((bl_version >> 21) & 0x7ff)));

        byte testVerion[] = new byte[]{};
        byteBuffer = ByteBuffer.wrap(testVerion, 0, 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // getInt reads four bytes low byte first, so bytes 01 02 03 04 would give 0x04030201. The
        // layout below would then print its fields as 01.20.30.20.
        int bl_version2 = byteBuffer.getInt();
        ZLogger.d(String.format(Locale.US, "version2=%d(%08X) %02x.%02x.%02x.%02x", bl_version2, bl_version2,
                (int) (bl_version2 & 0xf),
                (int) ((bl_version2 >> 4) & 0xFF),
                (int) ((bl_version2 >> 12) & 0x1ff),
                (int) ((bl_version2 >> 21) & 0x7ff)));


        byte[] bytes = new byte[]{0x01, 0x02, 0x03, 0x04};
        ZLogger.d(String.format(Locale.US, "", DataConverter.bytes2Hex(bytes),
                bytes[0],
                bytes[1],
                bytes[2],
                bytes[3]));

        // order() only changes how multi-byte reads and writes interpret the buffer. array() hands
        // back the same backing array, so littleEndian and bigEndian both hold 01 02 03 04, and
        // both lines print 01.02.03.04.
        byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] littleEndian = byteBuffer.array();
        ZLogger.d(String.format(Locale.US, "LITTLE_ENDIAN >> (%s) %02x.%02x.%02x.%02x", DataConverter.bytes2Hex(littleEndian),
                littleEndian[0],
                littleEndian[1],
                littleEndian[2],
                littleEndian[3]));

        byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byte[] bigEndian = byteBuffer.array();
        ZLogger.d(String.format(Locale.US, "BIG_ENDIAN >> (%s) %02x.%02x.%02x.%02x", DataConverter.bytes2Hex(bigEndian),
                bigEndian[0],
                bigEndian[1],
                bigEndian[2],
                bigEndian[3]));

        // Packs the four bytes most significant first. Each shifted byte is masked, so a negative
        // byte cannot spread its sign bits into higher positions. For 01 02 03 04 the result is
        // 0x01020304, which is 16909060.
        int data = (int) ((bigEndian[0] << 24) & 0xFF000000
                | (bigEndian[1] << 16) & 0x00FF0000 | (bigEndian[2] << 8) & 0x0000FF00
                | bigEndian[3] & 0x000000FF);
        ZLogger.d(String.format(Locale.US, "", data, data,
                data & 0xFF,
                (data >> 8) & 0xFF,
                (data >> 16) & 0xFF,
                (data >> 24) & 0xFF));

        // For 0x1234 the extracted bytes, lowest first, are 0x34, 0x12, 0x00 and 0x00.
        data = 0x1234;
        ZLogger.d(String.format(Locale.US, "", data, data,
                (data & 0xFF),
                (data >> 8) & 0xFF,
                (data >> 16) & 0xFF,
                (data >> 24) & 0xFF));

        // Logs 16.0, about 11.3137, 8.0 and about 5.6569.
        ZLogger.v("Math.sqrt(256)=" + Math.sqrt(256));
        ZLogger.v("Math.sqrt(128)=" + Math.sqrt(128));
        ZLogger.v("Math.sqrt(64)=" + Math.sqrt(64));
        ZLogger.v("Math.sqrt(32)=" + Math.sqrt(32));

        int frameSize = 56;
        ZLogger.d("frameSize'cc=" + frameSize);
        frameSize = 68;
        ZLogger.d("frameSize=" + frameSize);


        // 0xA037 is 41015 as an int. Casting to short keeps the low 16 bits as a signed value,
        // -24521, while masking with 0xffff keeps 41015.
        int hash = 0xA037;
        ZLogger.d(String.valueOf((short) hash));
        ZLogger.d(String.valueOf((int) (hash & 0xffff)));


        try {
            byte value[] = new byte[]{};
            ByteBuffer wrapped = ByteBuffer.wrap(value);
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            // getShort(0) is an absolute read at index 0 and does not move the position. The &
            // 0xffff turns a negative short into its unsigned value in 0 to 65535.
            int version = wrapped.getShort(0) & 0xffff;
            ZLogger.d("version=" + version);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        // The bytes 0x37 and 0xA0, read little-endian, form 0xA037, the same bit pattern as hash
        // above.
        final byte[] valuex = new byte[]{(byte) 0x37, (byte) 0xA0};
        try {
            ByteBuffer wrapped = ByteBuffer.wrap(valuex);
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            // The cast binds before the &, so the short -24521 is widened and then masked back to
            // 41015. The next read stores -24521 in version and masks only when logging, so it
            // prints the same 41015.
            int version = (short) wrapped.getShort(0) & 0x0000FFFF;
            ZLogger.d("version2=" + version);
            version = (short) wrapped.getShort(0);
            ZLogger.d("version2=" + (int) (version & 0xffff));

            // Manual little-endian assembly: 0xA0 shifted left by 8 and masked gives 0xA000, and
            // ORing in 0x37 gives 41015, matching the ByteBuffer result.
            version = valuex[1] << 8 & 0xFF00 | valuex[0] & 0xff;
            ZLogger.d("version3=" + version);
            // Swapping the byte roles reads big-endian instead: 0x3700 | 0xA0 = 0x37A0, which is
            // 14240.
            version = (int) (valuex[0] << 8 & 0xFF00 | valuex[1] & 0xff);
            ZLogger.d("version4=" + version);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }

        // Logs 41015 and then -24521, the int and short views of the same 16 bits.
        hash = 0xA037;
        ZLogger.d(String.valueOf(hash));
        ZLogger.d(String.valueOf((short) hash));

    }

    /**
     * Splits path at its last slash into a parent directory and a file name, then lists the parent
     * in the app's assets. The entry equal to the file name is logged at debug level and every
     * other entry at verbose. An IOException from the listing is printed and not rethrown.
     */
    public final void dumpAssetFiles(Context context, String path) {
        String parentPath = "";
        String fileName = "";

        // A null or empty path leaves both parts empty, so the asset root is listed with no entry
        // singled out.
        if (!TextUtils.isEmpty(path)) {
            // For example, images/x1.bin gives parent images and name x1.bin, and images/ gives
            // parent images with an empty name. images has no slash, so it becomes a name under
            // the root.
            int splitAt = path.lastIndexOf("/");
            if (splitAt != -1) {
                // A slash at index 0, as in /, maps to the empty parent, which is the asset root,
                // with an empty name.
                if (splitAt == 0) {
                    parentPath = "";
                } else {
                    parentPath = path.substring(0, splitAt);
                }

                fileName = path.substring(splitAt + 1);
            } else {
                fileName = path;
            }
        }

        if (parentPath == null) {
            ZLogger.w("path is null");
            return;
        }

        ZLogger.d(String.format("dumpAssetsFiles: <%s> \n<%s>/<%s>", path, parentPath, fileName));
        try {
            // AssetManager.list returns the names directly inside parentPath; the empty string
            // lists the top of the assets folder.
            List<String> subFiles = Arrays.asList(context.getResources().getAssets().list(parentPath));
            if (subFiles != null) {
                ZLogger.d(String.format(Locale.US, "find assets files: %d in (%s)", subFiles.size(), parentPath));
                for (String subFile : subFiles) {
                    if (fileName != null && fileName.equals(subFile)) {
                        ZLogger.d("\t =" + subFile);
                    } else {
                        ZLogger.v("\t =" + subFile);
                    }
                }
            } else {
                ZLogger.d(String.format("no assets file found: in (%s)", parentPath));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a log level to a label by testing bit masks, with bit 0 forced on. Tracing the inputs:
     * 1 stays 1 and first matches mask 1, giving VERBOSE. 2 and 3 become 3 and match mask 3,
     * giving INFO. 4 and 5 become 5 and match mask 5, giving ERROR. 6 becomes 7 and matches mask
     * 6, giving ASSET.
     */
    public final void logInnerLevel(int logLevel) {
        int innerLevel = logLevel | 1;
        ZLogger.d("innerLevel=" + innerLevel);
        // The masks are tested in descending value, so the first mask whose bits are all set in
        // innerLevel decides the label.
        if ((innerLevel & 6) == 6) {
            ZLogger.d("ASSET");
        } else if ((innerLevel & 5) == 5) {
            ZLogger.d("ERROR");
        } else if ((innerLevel & 4) == 4) {
            ZLogger.d("WARN");
        } else if ((innerLevel & 3) == 3) {
            ZLogger.d("INFO");
        } else if ((innerLevel & 2) == 2) {
            ZLogger.d("DEBUG");
        } else if ((innerLevel & 1) == 1) {
            ZLogger.d("VERBOSE");
        } else {
            ZLogger.d("");
        }
    }
}
