/*
 * A test case that reads its settings from its own name: IC type, bank support, mode and function
 * code. The constructor looks for the markers "IC", "_B", "_M" and "_F" and reads fixed-width
 * digits after each one. A missing marker gives the 0xFF sentinel, or false for bank. The static
 * block fills one function description into funcMap, and toString lists the parsed fields.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.TestCase;

import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class AutomatorCase extends TestCase {

    public boolean supported;
    public int icType;
    public int mode;
    public int func;
    public int workmode;
    public boolean bankSupported;

    public int getFunc() {
        return func;
    }

    public int getIcType() {
        return icType;
    }

    public int getMode() {
        return mode;
    }

    public int getWorkmode() {
        return workmode;
    }

    public boolean isBankSupported() {
        return bankSupported;
    }

    public boolean isSupported() {
        return supported;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public void setWorkmode(int workmode) {
        this.workmode = workmode;
    }

    /**
     * Sentinel stored when the name has no "IC" marker; FUNC_NT and MODE_NT play the same role for
     * "_F" and "_M".
     */
    public static final int IC_NT = 0xFF;

    public static final int FUNC_NT = 0xFF;

    public static final int MODE_NT = 0xFF;

    public static final SparseArray<Func> funcMap = new SparseArray<>();
    public static final SparseArray<Mode> modeMap = new SparseArray<>();

    public static class Func {
        public static final int IMAGE_IC_CONFLICT = 0x04;
        public int value;
        public String desCn;

        public Func(int value, String desCn) {
            this.value = value;
            this.desCn = desCn;
        }
    }

    public static class Mode {
        public int value;
        public String desCn;

        public Mode(int value, String desCn) {
            this.value = value;
            this.desCn = desCn;
        }
    }

    static {
        // case name patterns, compiled but not kept
        Pattern.compile("/IC[3-5]_B[0-1]_M|F[0-6][0-9]\\.bin/");
        Pattern.compile("/IC[3-5]_B[0-1]_M|F[0-6][0-9]");
        Pattern.compile("IC[3-5]_B[0-1]_M[0-6][0-9]");
        Pattern.compile("IC[3-5]_B[0-1]_F[0-6][0-9]");
        funcMap.put(0x01, new Func(0x01, "single image"));
    }

    @NonNull
    @Override
    public String toString() {
        // Every part, including the first, begins with ", ", so the output starts with a comma,
        // for example ", name=IC3_B1_M02, supported=true, icType=3(0x03), …".
        return String.format(Locale.US, ", name=%s", getName())
                + String.format(Locale.US, ", supported=%b", supported)
                + String.format(Locale.US, ", icType=%d(0x%02X)", icType, icType)
                + String.format(Locale.US, ", bank=%b", bankSupported)
                + String.format(Locale.US, ", mode=%d(0x%02X)", mode, mode)
                + String.format(Locale.US, ", func=%d(0x%02X)", func, func)
                ;
    }

    /**
     * Cases built from a name alone are marked supported.
     */
    public AutomatorCase(String name) {
        this(name, true);
    }

    public AutomatorCase(String name, boolean supported) {
        setName(name);
        this.supported = supported;
        setCreateDate(new Date());
        setUpdateDate(new Date());
        // An empty or null name stops here, leaving icType, mode and func at 0 and bank false, not
        // the 0xFF sentinels.
        if (TextUtils.isEmpty(getName())) {
            ZLogger.d("invalid name");
            return;
        }

        // Take "IC3_B1_M02". "IC" is at 0, and the character at 2 is "3", read as decimal, so
        // icType is 3. "_B" is at 3, and the digit at 5 is "1", so bank is true. "_M" is at 6, and
        // "02" at 8–9 is read as hex, so mode is 2; "M10" would give 16. There is no "_F", so func
        // stays 0xFF. Text too short after a marker throws StringIndexOutOfBoundsException, and a
        // non-digit throws NumberFormatException. Neither is caught, so both leave the
        // constructor.
        int startIndex = getName().indexOf("IC");
        if (startIndex >= 0) {
            icType = Integer.parseInt(getName().substring(startIndex + 2, startIndex + 3), 10);
        } else {
            icType = IC_NT;
        }

        startIndex = getName().indexOf("_B");
        if (startIndex >= 0) {
            bankSupported = Integer.parseInt(getName().substring(startIndex + 2, startIndex + 3), 10) == 1;
        } else {
            bankSupported = false;
        }

        startIndex = getName().indexOf("_M");
        if (startIndex >= 0) {
            mode = Integer.parseInt(getName().substring(startIndex + 2, startIndex + 4), 16);
        } else {
            mode = MODE_NT;
        }

        startIndex = getName().indexOf("_F");
        if (startIndex >= 0) {
            func = Integer.parseInt(getName().substring(startIndex + 2, startIndex + 4), 16);
        } else {
            func = FUNC_NT;
        }
    }


}
