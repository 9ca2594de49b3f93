/*
 * Re-exports view and menu item ids from the app's generated R class as int constants. Code in
 * this package can then use them without importing R.
 */
package common;

import com.realsil.ota.R;

public final class ResourceIds {
    public static final int action_pressure_settings = R.id.action_pressure_settings;
    public static final int checkbox = R.id.checkbox;
    public static final int progressBar = R.id.progressBar;
    public static final int rssi = R.id.rssi;
    public static final int textview_address = R.id.textview_address;
    public static final int textview_name = R.id.textview_name;
    public static final int tvProgress = R.id.tvProgress;
}
