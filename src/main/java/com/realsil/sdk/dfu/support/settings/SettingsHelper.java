/*
 * SettingsHelper is a process-wide singleton over shared preferences. Companion.initialize creates
 * it once, and getInstance (static or on Companion) returns it, logging a warning and returning
 * null until initialize has run. Every public getter goes through one of three private readers:
 * getSwitch, getNumber or getText. Each of these writes the default back when the stored value is
 * absent, so a read both answers and fills the preference in. The constructor reads a set of
 * options at startup and logs them. Companion also holds the format checks for the UUID and AES
 * key text.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.preference.BaseSharedPrefes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DFU options chosen on the settings pages (pref_dfu, pref_dfu_dev, pref_dfu_gatt, pref_dfu_spp,
 * pref_dfu_usb_gatt, pref_dfu_test_params), read from the default preferences those pages write.
 * Switches are booleans; numbers are kept as strings by the edit-text and list entries.
 */
public final class SettingsHelper extends BaseSharedPrefes {

    /**
     * Static holder for the singleton functions; the static getInstance and initialize below only
     * forward to it.
     */
    public static final Companion Companion = new Companion();
    public static final String KEY_DFU_FILE_SUFFIX = "rtk_dfu_file_suffix";
    public static final String KEY_DFU_OTA_SERVICE_UUID = "rtk_dfu_ota_service_uuid";
    public static final String KEY_DFU_AES_KEY = "rtk_dfu_aes_key";
    /**
     * Written only inside the synchronized block in Companion.initialize; volatile makes the
     * finished object visible to threads that read it without the lock, both in the double-checked
     * test and in getInstance.
     */
    @Nullable
    public static volatile SettingsHelper instance;

    /**
     * The constructor is private and Companion.initialize passes the application context, so the
     * one instance does not keep an activity alive.
     */
    private SettingsHelper(Context context) {
        super(context);
        // Reading each option once writes its default, so the pages show the values in use (the
        // pages' change listeners expect the key and UUID entries to hold a value).
        getDfuAesKey();
        // Each getter called while building this log line also writes its default when the key is
        // missing. Options left out of it, such as the handover timeout, the connection parameters
        // and the test switches, are filled in only when first read elsewhere.
        ZLogger.v("DFU: suffix=" + getFileSuffix() + ", uuid=" + getOtaServiceUUID()
                + ", versionCheck=" + isDfuVersionCheckEnabled() + "/" + getDfuVersionCheckMode()
                + ", batteryCheck=" + isDfuBatteryCheckEnabled() + "/" + getDfuLowBatteryThreshold()
                + "/" + getDfuBatteryLevelFormat() + ", chipTypeCheck=" + isDfuChipTypeCheckEnabled()
                + ", sectionSizeCheck=" + isDfuImageSectionSizeCheckEnabled()
                + ", automaticActive=" + isDfuAutomaticActiveEnabled()
                + ", breakpointResume=" + isDfuBreakpointResumeEnabled()
                + ", throughput=" + isDfuThroughputEnabled() + ", mtuUpdate=" + isDfuMtuUpdateEnabled()
                + ", reconnectTimes=" + getDfuMaxReconnectTimes() + ", phy=" + getPreferredPhy());
    }

    /**
     * Once a value exists the defVal passed here no longer matters, so changing a default in code
     * affects only installs that never saved this key.
     */
    private boolean getSwitch(String key, boolean defVal) {
        if (!contains(key)) {
            set(key, defVal);
            return defVal;
        }
        return getBoolean(key, defVal);
    }

    // Empty and unparsable values reset the stored value to the default.
    private int getNumber(String key, int defVal) {
        // Numbers are stored as strings because the pages' text and list entries write strings; a
        // missing key reads as null.
        String value = getString(key, null);
        if (!TextUtils.isEmpty(value)) {
            try {
                // Surrounding spaces are trimmed, so " 30 " gives 30 and negative numbers parse
                // too. "30s" or a value past the int range throws and falls through to the
                // default.
                return Integer.parseInt(value.trim());
            } catch (Exception e) {
                ZLogger.w("invalid " + key + ": " + value);
            }
        }
        set(key, String.valueOf(defVal));
        return defVal;
    }

    private String getText(String key, String defVal) {
        String value = getString(key, null);
        // Only a missing key gets the default; an empty string the user saved is returned as is,
        // which for the UUID and AES key means no value.
        if (value == null) {
            set(key, defVal);
            return defVal;
        }
        return value;
    }

    @NotNull
    public final String getFileSuffix() {
        String value = getString(KEY_DFU_FILE_SUFFIX, null);
        // Unlike getText, an empty suffix is treated like a missing one: both are replaced by
        // "bin" and written back, so callers never see an empty suffix.
        if (TextUtils.isEmpty(value)) {
            value = "bin";
            set(KEY_DFU_FILE_SUFFIX, value);
        }
        return value;
    }

    // Empty means the adapter's own service.
    public final String getOtaServiceUUID() {
        return getText(KEY_DFU_OTA_SERVICE_UUID, "");
    }

    // 32 bytes as 64 hex digits; empty means no key.
    public final String getDfuAesKey() {
        return getText(KEY_DFU_AES_KEY, "");
    }

    public final boolean isDfuVersionCheckEnabled() {
        return getSwitch("switch_dfu_version_check", true);
    }

    public final int getDfuVersionCheckMode() {
        return getNumber("dfu_version_check_mode", 0);
    }

    public final boolean isDfuBatteryCheckEnabled() {
        return getSwitch("switch_dfu_battery_check", false);
    }

    public final int getDfuLowBatteryThreshold() {
        // With the default of 30, an entry holding "abc" logs a warning, is rewritten to "30", and
        // 30 is returned.
        return getNumber("dfu_battery_low_threshold", 30);
    }

    public final int getDfuBatteryLevelFormat() {
        return getNumber("dfu_battery_level_format", 0);
    }

    public final boolean isDfuChipTypeCheckEnabled() {
        return getSwitch("switch_dfu_chip_type_check", true);
    }

    public final boolean isDfuImageSectionSizeCheckEnabled() {
        return getSwitch("switch_dfu_image_section_size_check", true);
    }

    public final boolean isDfuAutomaticActiveEnabled() {
        return getSwitch("switch_dfu_automatic_active", true);
    }

    public final boolean isDfuActiveAndResetAckEnabled() {
        return getSwitch("switch_dfu_active_and_reset_ack", false);
    }

    public final boolean isDfuBreakpointResumeEnabled() {
        return getSwitch("switch_dfu_breakpoint_resume", true);
    }

    public final boolean isDfuThroughputEnabled() {
        return getSwitch("switch_dfu_throughput", false);
    }

    public final boolean isDfuMtuUpdateEnabled() {
        return getSwitch("switch_dfu_mtu_update", true);
    }

    public final boolean isDfuWaitDisconnectWhenEnterOtaModeEnabled() {
        return getSwitch("switch_dfu_wait_disconnect_when_enter_ota_mode", true);
    }

    public final boolean isDfuErrorActionDisconnectEnabled() {
        return getSwitch("switch_dfu_error_action_disconnect", true);
    }

    public final boolean isDfuErrorActionRefreshDeviceEnabled() {
        return getSwitch("switch_dfu_error_action_refresh_device", false);
    }

    public final boolean isDfuErrorActionCloseGattEnabled() {
        return getSwitch("switch_dfu_error_action_close_gatt", true);
    }

    public final boolean isDfuCompleteActionRemoveBondEnabled() {
        return getSwitch("switch_dfu_complete_action_remove_bond", false);
    }

    public final int getDfuMaxReconnectTimes() {
        // A saved empty text field is not kept: getNumber writes "3" back, so the page shows the
        // default again.
        return getNumber("edittext_max_reconnect_times", 3);
    }

    public final int getDfuHandoverTimeout() {
        return getNumber("switch_dfu_config_handover_timeout", 6);
    }

    public final int getDfuDataNotificationTimeout() {
        return getNumber("et_dfu_data_notification_timeout", 3000);
    }

    public final int getPreferredPhy() {
        return getNumber("list_dfu_preferred_phy", 0);
    }

    public final boolean isDfuConnectionParameterLatencyEnabled() {
        return getSwitch("switch_dfu_connection_params_latency", true);
    }

    public final int getDfuConnectionParameterLatencyTimeout() {
        return getNumber("et_dfu_connection_params_latency_timeout", 10);
    }

    public final int getDfuConnectionParameterMinInterval() {
        return getNumber("et_dfu_connection_parameter_min_interval", 6);
    }

    public final int getDfuConnectionParameterMaxInterval() {
        return getNumber("et_dfu_connection_parameter_max_interval", 17);
    }

    public final int getDfuConnectionParameterLatency() {
        return getNumber("et_dfu_connection_parameter_latency", 0);
    }

    public final int getDfuConnectionParameterTimeout() {
        return getNumber("et_dfu_connection_parameter_timeout", 500);
    }

    public final boolean isDfuFlowControlEnabled() {
        return getSwitch("switch_dfu_flow_control", false);
    }

    public final int getDfuFlowControlInterval() {
        return getNumber("et_dfu_flow_control_interval", 1);
    }

    public final boolean isSppConnectionPairEnabled() {
        return getSwitch("switch_spp_connection_pair", false);
    }

    // android.hardware.usb.UsbConstants transfer type: 0 control, 2 bulk, 3 interrupt.
    public final int getDfuUsbGattEndpoint() {
        return getNumber("list_dfu_usb_gatt_endpoint", 3);
    }

    public final boolean isTestParamsAesEncryptEnabled() {
        return getSwitch("switch_test_params_aes_encrypt", false);
    }

    public final boolean isTestParamsBufferCheckEnabled() {
        return getSwitch("switch_test_params_buffer_check", false);
    }

    public final boolean isTestParamsCopyFailEnabled() {
        return getSwitch("switch_test_params_copy_fail", false);
    }

    public final boolean isTestParamsSkipFailEnabled() {
        return getSwitch("switch_test_params_skip_fail", false);
    }

    public final boolean isTestParamsStressTestEnabled() {
        return getSwitch("switch_test_params_stress_test", false);
    }

    @Nullable
    public static SettingsHelper getInstance() {
        // May return null; see Companion.getInstance.
        return Companion.getInstance();
    }

    public static void initialize(@NotNull Context context) {
        Companion.initialize(context);
    }

    public static final class Companion {

        @Nullable
        public final SettingsHelper getInstance() {
            // Only logs; the null field is still returned, so callers must run initialize first or
            // check for null.
            if (null == SettingsHelper.instance) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            return SettingsHelper.instance;
        }

        public final void initialize(@NotNull Context context) {
            if (SettingsHelper.instance == null) {
                synchronized (SettingsHelper.class) {
                    // The outer test skips the lock once the instance exists; this inner one stops
                    // two threads that both saw null from creating two instances.
                    if (SettingsHelper.instance == null) {
                        SettingsHelper.instance = new SettingsHelper(context.getApplicationContext());
                    }
                }
            }
        }

        // A UUID in its 8-4-4-4-12 hex form.
        public final boolean checkUuid(@NotNull String uuid) {
            // String.matches must cover the whole text, so "12345678-9abc-DEF0-1234-56789abcdef0"
            // passes. The same text with a surrounding space, or without hyphens, fails.
            return uuid.isEmpty() || uuid.matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
        }

        // A key of 32 bytes: 64 hex digits; empty means no key.
        public final boolean checkAesKey(@NotNull String key) {
            // 63 or 65 hex digits fail, as does any non-hex character; only exactly 64 digits or
            // the empty string pass.
            return key.isEmpty() || key.matches("[0-9a-fA-F]{64}");
        }
    }
}
