/*
 * Stores DFU quality-test settings in shared preferences through BaseSharedPrefes and exposes them
 * as typed getters and setters. Most getters read a key. When the key is missing, empty or
 * unparsable, they write a default back and return it, so a read can also change storage. One
 * instance is built by Companion.initialize and fetched with getInstance, and its constructor
 * calls many getters for logging. Certification compares an MD5 hex digest of a code with a fixed
 * string, and the HRP UDP address is kept in step with the device's current IP address.
 */
package com.realsil.sdk.dfu.quality.settings;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.preference.BaseSharedPrefes;
import com.realsil.sdk.core.utility.DataConverter;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.util.HrpCommandBuilder;

import app.util2.LogUtil;

public final class QualityPrefHelper extends BaseSharedPrefes {

    /**
     * Holds the singleton accessors; call Companion.initialize before getInstance, or getInstance
     * returns null.
     */
    public static final Companion Companion = new Companion();
    @NotNull
    public static final String KEY_QC_CERTIFICATION_CODE = "edittext_qc_certification_code";
    @NotNull
    public static final String KEY_AUTO_TEST_KEY_ASSISTANT = "switch_ota_auto_test_key_assistant";
    @NotNull
    public static final String KEY_ASSIST_POWER_ON_TIME = "edittext_key_assist_poweron_time";
    @NotNull
    public static final String KEY_ASSIST_POWER_0FF_TIME = "edittext_key_assist_poweroff_time";
    @NotNull
    public static final String KEY_ASSIST_PAIR_TIME = "edittext_key_assist_pair_time";
    @NotNull
    public static final String KEY_DFU_AUTOMATOR_TEST_TIMES = "edittext_ota_automator_test_times";
    @NotNull
    public static final String KEY_PRESSURE_TEST_TIMES = "edittext_pressure_test_times";
    @NotNull
    public static final String KEY_HRP_UDP_IP = "edittext_hrp_udp_ip";
    @NotNull
    public static final String KEY_HRP_UDP_PORT = "edittext_hrp_udp_port";
    @NotNull
    public static final String KEY_DFU_DUMP_BITMASK = "rtk_dfu_dump_bitmask_2";
    @NotNull
    public static final String KEY_DFU_DUMP_INTERVAL = "rtk_dfu_dump_interval";
    /**
     * Volatile so the double-checked locking in Companion.initialize hands other threads a fully
     * constructed object; it stays null until initialize runs.
     */
    @Nullable
    public static volatile QualityPrefHelper instance;

    private QualityPrefHelper(Context context) {
        super(context);
        // These log calls go through the getters, so building the helper stores the default for
        // each missing key they read, e.g. a fresh install gets pressure test times "10".
        ZLogger.v(LogUtil.startBuilder("Pressure: StopWithError:")
                .append(isAutoTestStopWithError()).append(", StopWithException:").append(isAutoTestStopWithException())
                .append(", pressureTestTimes:").append(getPressureTestTimes()).toString());
        ZLogger.v("KeyAssistant: status:" + isAutoTestKeyAssistantEnabled() + ", powerOnTime=" + getKeyAssistantPowerOnTime() +
                ", PairTime:" + getKeyAssistantPairTime() + ",PowerOffTime:" + getKeyAssistantPowerOffTime());

        ZLogger.v("Automator: SwitchOtaVersion=" + isAutomatorSwitchOtaVersionEnabled() + ", " +
                "SwitchWorkModeEnabled:" + isAutomatorSwitchWorkModeEnabled() + ", " +
                "TestTimes:" + getAutomatorTestTimes() + "\"");

        // The boolean variant compares with the current address, so building the helper replaces
        // any stored HRP IP that differs from it.
        ZLogger.v("HRP: " + getHrpUdpIp(true) + ":" + getHrpUdpPort());
        ZLogger.v("Dump: interval=" + getDfuDumpInterval() + ", bitmask:" + getDfuDumpBitmask());
    }

    @Nullable
    public static QualityPrefHelper getInstance() {
        return Companion.getInstance();
    }

    @NotNull
    public final String getCertificationCode() {
        // A missing or empty code is normalised to an empty string and stored, so callers never
        // receive null.
        String value = getString(KEY_QC_CERTIFICATION_CODE, null);
        if (TextUtils.isEmpty(value)) {
            String empty = "";
            set(KEY_QC_CERTIFICATION_CODE, empty);
            return empty;
        }
        return value;
    }


    public final void setCertificationCode(@NotNull String certificationCode) {
        set(KEY_QC_CERTIFICATION_CODE, certificationCode);
    }

    // The code is accepted when its MD5 digest matches the expected one
    public final boolean certificate(@NotNull String certificationCode) {
        // Only a match stores the code, so a wrong attempt leaves any earlier stored code in
        // place; a null digest from encode simply fails equals.
        if ("2BF4DC40D1A34622BB891417C27FBE09"
                .equals(encode(certificationCode, "utf-8"))) {
            setCertificationCode(certificationCode);
            return true;
        }
        return false;
    }


    public final boolean isCertified() {
        // Re-hashes the stored code on each call rather than keeping a flag, so the result follows
        // whatever value is stored now.
        return "2BF4DC40D1A34622BB891417C27FBE09"
                .equals(encode(getCertificationCode(), "utf-8"));
    }

    @Nullable
    public final String encode(String plainText, @NotNull String charsetName) {
        // Null input returns null before any hashing.
        if (plainText == null) {
            return null;
        }
        String encodedStr = null;

        try {
            MessageDigest msdDigest = MessageDigest.getInstance("MD5");
            // Charset.forName throws for an unknown charset name; that, like a missing MD5
            // algorithm, is caught below and yields null.
            byte[] bytes = plainText.getBytes(Charset.forName(charsetName));
            encodedStr = DataConverter.bytes2Hex(msdDigest.digest(bytes));
        } catch (Exception e) {
            return encodedStr;
        }
        return encodedStr;
    }

    public final boolean isAutoTestStopWithError() {
        // The key is local to this method; the first read stores true, so later reads see an
        // explicit value instead of the getBoolean fallback.
        final String key = "switch_ota_auto_test_stop_with_error";
        if (!contains(key)) {
            set(key, true);
            return true;
        }
        return getBoolean(key, true);
    }


    public final boolean isAutoTestStopWithException() {
        final String key = "switch_ota_auto_test_stop_with_exception";
        if (!contains(key)) {
            set(key, false);
            return false;
        }
        return getBoolean(key, false);
    }

    public final boolean isAutoTestKeyAssistantEnabled() {
        if (!contains(KEY_AUTO_TEST_KEY_ASSISTANT)) {
            set(KEY_AUTO_TEST_KEY_ASSISTANT, true);
            return true;
        }
        return getBoolean(KEY_AUTO_TEST_KEY_ASSISTANT, true);
    }

    public final int getKeyAssistantPowerOnTime() {
        String value = getString(KEY_ASSIST_POWER_ON_TIME, null);
        // Empty or missing text seeds "4"; parsing is plain decimal, so "-3" comes back as -3,
        // while "abc" throws, is overwritten with "4" and 4 is returned.
        if (TextUtils.isEmpty(value)) {
            int _defVal = 4;
            set(KEY_ASSIST_POWER_ON_TIME, String.valueOf(_defVal));
            return _defVal;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            int _defVal = 4;
            set(KEY_ASSIST_POWER_ON_TIME, String.valueOf(_defVal));
            return _defVal;
        }
    }

    public final int getKeyAssistantPairTime() {
        String value = getString(KEY_ASSIST_PAIR_TIME, null);
        // Same read, seed and repair pattern, with a default of 7.
        if (TextUtils.isEmpty(value)) {
            int _defVal = 7;
            set(KEY_ASSIST_PAIR_TIME, String.valueOf(_defVal));
            return _defVal;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            int _defVal = 7;
            set(KEY_ASSIST_PAIR_TIME, String.valueOf(_defVal));
            return _defVal;
        }
    }

    public final int getKeyAssistantPowerOffTime() {
        String value = getString(KEY_ASSIST_POWER_0FF_TIME, null);
        // Same pattern, with a default of 5.
        if (TextUtils.isEmpty(value)) {
            int _defVal = 5;
            set(KEY_ASSIST_POWER_0FF_TIME, String.valueOf(_defVal));
            return _defVal;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            int _defVal = 5;
            set(KEY_ASSIST_POWER_0FF_TIME, String.valueOf(_defVal));
            return _defVal;
        }
    }

    public final boolean isAutomatorSwitchOtaVersionEnabled() {
        final String key = "switch_ota_automator_ota_version";
        if (!contains(key)) {
            set(key, false);
            return false;
        }
        return getBoolean(key, false);
    }

    public final boolean isAutomatorSwitchWorkModeEnabled() {
        final String key = "switch_ota_automator_work_mode";
        if (!contains(key)) {
            set(key, false);
            return false;
        }
        return getBoolean(key, false);
    }

    public final int getAutomatorTestTimes() {
        String value = getString(KEY_DFU_AUTOMATOR_TEST_TIMES, null);
        // Same pattern, with a default of 1.
        if (TextUtils.isEmpty(value)) {
            int _defVal = 1;
            set(KEY_DFU_AUTOMATOR_TEST_TIMES, String.valueOf(_defVal));
            return _defVal;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            int _defVal = 1;
            set(KEY_DFU_AUTOMATOR_TEST_TIMES, String.valueOf(_defVal));
            return _defVal;
        }
    }

    public final int getPressureTestTimes() {
        String value = getString(KEY_PRESSURE_TEST_TIMES, null);
        // Same pattern, with a default of 10.
        if (TextUtils.isEmpty(value)) {
            int _defVal = 10;
            set(KEY_PRESSURE_TEST_TIMES, String.valueOf(_defVal));
            return _defVal;
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            int _defVal = 10;
            set(KEY_PRESSURE_TEST_TIMES, String.valueOf(_defVal));
            return _defVal;
        }
    }

    /**
     * The constructor does not read this key, so it is seeded only on its first explicit read.
     */
    public final boolean isSavePressureSuccessLog() {
        final String key = "switch_ota_pressure_save_success_log";
        if (!contains(key)) {
            set(key, true);
            return true;
        }
        return getBoolean(key, true);
    }

    // Falls back to the current IP address when the stored value is missing or invalid
    @NotNull
    public final String getHrpUdpIp() {
        String value = getString(KEY_HRP_UDP_IP, null);
        if (TextUtils.isEmpty(value)
                || !value.matches("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$")) {
            // The replacement from getCurrentIpAddr is stored without being checked against the
            // pattern.
            value = HrpCommandBuilder.getCurrentIpAddr();
            setHrpUdpIp(value);
        }
        return value;
    }

    // Replaces the stored value with the current IP address unless they already match
    @NotNull
    public final String getHrpUdpIp(boolean autoEnable) {
        String value = getString(KEY_HRP_UDP_IP, null);
        String currentIpAddr = HrpCommandBuilder.getCurrentIpAddr();
        if (TextUtils.isEmpty(value)
                || !value.matches("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\." +
                "(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$")
                || !value.equals(currentIpAddr)) {
            // Even a valid stored address is replaced whenever it differs from the current one, so
            // a value saved with setHrpUdpIp lasts only until this variant runs again.
            value = currentIpAddr;
            set(KEY_HRP_UDP_IP, value);
        }
        return value;
    }

    public final void setHrpUdpIp(@NotNull String ip) {
        set(KEY_HRP_UDP_IP, ip);
    }

    @NotNull
    public final String getHrpUdpPort() {
        String value = getString(KEY_HRP_UDP_PORT, null);
        // The port is kept as text and not parsed here, so any non-empty string is returned as
        // stored; an empty value seeds "1230".
        if (TextUtils.isEmpty(value)) {
            value = String.valueOf(1230);
            set(KEY_HRP_UDP_PORT, value);
        }
        return value;
    }

    public final void setHrpUdpPort(@NotNull String port) {
        set(KEY_HRP_UDP_PORT, port);
    }

    // Sums the selected bitmask options, 0x3F when nothing is selected
    public final int getDfuDumpBitmask() {
        int ret = 0;
        Set<String> values = getSharedPreferences()
                .getStringSet(KEY_DFU_DUMP_BITMASK, null);
        // Each selected option is parsed with Integer.valueOf and added, e.g. {"1", "4"} gives 5;
        // a non-numeric option throws NumberFormatException out of this method.
        if (null != values && values.size() > 0) {
            for (String option : values) {
                ret += Integer.valueOf(option);
            }
            return ret;
        }
        values = new HashSet<>();
        values.add(String.format("%d", 0x3F));
        getSharedPreferences()
                .getStringSet(KEY_DFU_DUMP_BITMASK, values);
        return 0x3F;
    }

    public final int getDfuDumpInterval() {
        final int defVal = 5;
        String value = getString(KEY_DFU_DUMP_INTERVAL, null);
        if (TextUtils.isEmpty(value)) {
            set(KEY_DFU_DUMP_INTERVAL, String.valueOf(defVal));
            return defVal;
        }
        try {
            // Unparsable text is replaced with "5", as in the other numeric getters.
            return Integer.parseInt(value);
        } catch (Exception e) {
            set(KEY_DFU_DUMP_INTERVAL, String.valueOf(defVal));
            return defVal;
        }
    }

    public static final class Companion {

        @Nullable
        public final QualityPrefHelper getInstance() {
            if (null == QualityPrefHelper.instance) {
                // Only warns; the caller gets null until initialize has run.
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            return QualityPrefHelper.instance;
        }

        public final void initialize(@NotNull Context context) {
            if (QualityPrefHelper.instance == null) {
                synchronized (QualityPrefHelper.class) {
                    // This second check inside the lock stops two threads that both passed the
                    // outer check from creating two instances; once the instance is set, later
                    // calls with any context are ignored.
                    if (QualityPrefHelper.instance == null) {
                        // The application context is kept instead of the given one, so the
                        // long-lived singleton does not hold on to an Activity.
                        Context applicationContext = context.getApplicationContext();
                        QualityPrefHelper.instance = new QualityPrefHelper(
                                applicationContext);
                    }
                }
            }
        }
    }

}
