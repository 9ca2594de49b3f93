/*
 * Exposes the settings activity layout id from R as a constant.
 */
package resources;

import com.realsil.ota.R;

public final class ScannerLayouts {
    public static final int rtk_activity_settings = R.layout.rtk_activity_settings;
}
