/*
 * Exposes the settings and scan-filter title string ids from R.
 */
package resources;

import com.realsil.ota.R;

public final class ScannerStrings {
    public static final int rtk_title_bt_scan_filter = R.string.rtk_title_bt_scan_filter;
    public static final int rtk_title_settings = R.string.rtk_title_settings;
}
