/*
 * Gives typed access to one shared-preferences file of Bluetooth scan filters and debug switches.
 * Integer settings are kept as strings and parsed on read. When such a key is empty, the getter
 * writes a default back before returning it, and the two debug switches do the same when their key
 * is absent, so reading can change the stored file. With debug on, the constructor logs every
 * setting and, through those getters, also seeds any missing defaults.
 */
package settings;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.preference.BaseSharedPrefes;

import java.util.Locale;

public class ScanSettingsPrefs extends BaseSharedPrefes {

    /**
     * Shared instance returned by getInstance. volatile makes a write from one thread visible to
     * readers on other threads, and the field stays null until assigned.
     */
    public static volatile ScanSettingsPrefs instance = null;

    /**
     * Binds to the rtk_preference file through the base class; when debug is set, it also logs the
     * current values.
     */
    public ScanSettingsPrefs(Context context, boolean debug) {
        super(context, "rtk_preference");
        if (debug) {
            ZLogger.v(String.format(Locale.US, "isDebugEnabled:%b, debugLevel:%d, isLogAutoClear=%b, isDumpHciEnabled=%b",
                    isDebugEnabled(), getDebugLogLevel(), getBoolean("rtk_switch_log_auto_clear", false), isDumpHciEnabled()));
            ZLogger.v("isBackgroundEnable:" + getBoolean("switch_background", false));
            // The scan mode follows the same read-or-seed rule as the getters. An empty value
            // stores and uses 0; otherwise Integer.parseInt applies and throws
            // NumberFormatException for non-numeric text.
            String btScanModeStr = getString("rtk_bt_scan_mode", null);
            int btScanMode;
            if (TextUtils.isEmpty(btScanModeStr)) {
                btScanMode = 0;
                set("rtk_bt_scan_mode", String.valueOf(btScanMode));
            } else {
                btScanMode = Integer.parseInt(btScanModeStr);
            }
            ZLogger.v("getBtScanMode:" + btScanMode);

            ZLogger.v("getBtScanMechanism:" + getBtScanMechanism());
            ZLogger.v("getRssiFilter:" + getRssiFilter());
            ZLogger.v("isConnectable:" + isConnectable());
            ZLogger.v("isNameNullable:" + isNameNullable());
            ZLogger.v("getNameFilter:" + getScanFilterName());
            ZLogger.v("getAddressFilter:" + getScanFilterAddress());
            ZLogger.v("isHogpServiceEnabled:" + isHogpServiceEnabled());
            ZLogger.v("getUuidFilter:" + getScanFilterUuid());
        }
    }

    /**
     * Returns the field as is without creating an instance, so callers get null before one is
     * assigned.
     */
    public static ScanSettingsPrefs getInstance() {
        return instance;
    }

    public String getScanFilterAddress() {
        return getString("rtk_edittext_bt_scan_filter_address", null);
    }

    /**
     * A missing or empty mechanism is stored as 0 and returned as 0; otherwise the stored text is
     * parsed.
     */
    public int getBtScanMechanism() {
        String mechanismStr = getString("rtk_list_bt_scan_mechanism", null);
        if (TextUtils.isEmpty(mechanismStr)) {
            int mechanism = 0;
            set("rtk_list_bt_scan_mechanism", String.valueOf(mechanism));
            return mechanism;
        } else {
            return Integer.parseInt(mechanismStr);
        }
    }

    /**
     * Defaults to level 1, which is written back the first time the setting is read empty.
     */
    public int getDebugLogLevel() {
        String levelStr = getString("rtk_debug_log_level", null);
        if (TextUtils.isEmpty(levelStr)) {
            int level = 1;
            set("rtk_debug_log_level", String.valueOf(level));
            return level;
        } else {
            return Integer.parseInt(levelStr);
        }
    }

    public String getScanFilterName() {
        return getString("rtk_edittext_bt_scan_filter_name", null);
    }

    /**
     * Defaults to -1000, written back when unset. Non-numeric stored text makes parseInt throw
     * NumberFormatException to the caller.
     */
    public int getRssiFilter() {
        String rssiFilterStr = getString("rtk_list_bt_scan_filter_rssi", null);
        if (TextUtils.isEmpty(rssiFilterStr)) {
            int rssi = -1000;
            set("rtk_list_bt_scan_filter_rssi", String.valueOf(rssi));
            return rssi;
        } else {
            return Integer.parseInt(rssiFilterStr);
        }
    }

    public String getScanFilterUuid() {
        return getString("rtk_edittext_bt_scan_filter_uuid", null);
    }

    /**
     * A missing key reads as true but, unlike the debug switches, is not written back.
     */
    public boolean isConnectable() {
        return getBoolean("rtk_switch_bt_scan_filter_connectable", true);
    }

    /**
     * Checks contains rather than relying on the getBoolean default, so a missing key is written
     * as true on first read and later reads return the stored value.
     */
    public boolean isDebugEnabled() {
        if (!contains("rtk_switch_debug")) {
            set("rtk_switch_debug", true);
            return true;
        }
        return getBoolean("rtk_switch_debug", true);
    }

    public boolean isDumpHciEnabled() {
        if (!contains("rtk_switch_dump_hci")) {
            set("rtk_switch_dump_hci", true);
            return true;
        }
        return getBoolean("rtk_switch_dump_hci", true);
    }

    public boolean isHogpServiceEnabled() {
        return getBoolean("rtk_switch_bt_scan_filter_hogp_service", false);
    }

    public boolean isNameNullable() {
        return getBoolean("rtk_switch_bt_scan_filter_name_nullable", false);
    }

}
