/*
 * Holds int array-resource identifiers as compile-time constants, which javac copies into each
 * referencing class, so changing a value only takes effect once those classes are recompiled.
 */
package app.res;

public final class ArrayRes {
    public static final int rtk_app_file_browser = 2130903148;
    public static final int rtk_app_file_browser_action = 2130903149;

    public static final int rtk_debug_level_entries = 2130903150;
    public static final int rtk_debug_level_values = 2130903151;
    /**
     * Each entries/values pair has adjacent numbers, and numbering resumes here at 2130903156
     * after 2130903151.
     */
    public static final int rtk_pref_bt_scan_filter_rssi_entries = 2130903156;
    public static final int rtk_pref_bt_scan_filter_rssi_values = 2130903157;
    public static final int rtk_pref_bt_scan_mechanism_entries = 2130903158;
    public static final int rtk_pref_bt_scan_mechanism_values = 2130903159;
    public static final int rtk_pref_bt_scan_mode_entries = 2130903160;
    public static final int rtk_pref_bt_scan_mode_values = 2130903161;
}
