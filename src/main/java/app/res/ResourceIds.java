/*
 * Copies ids from com.realsil.ota.R.id into static int fields with the same names and values, so
 * code in other packages can look views and menu items up through this class.
 */
package app.res;

import com.realsil.ota.R;

/**
 * The id resources of the support screens, as generated in R.id.
 */
public final class ResourceIds {
    /**
     * Values are copied when the class initialises and follow the generated R, so they can change
     * between builds and should not be stored.
     */
    public static final int action_scan = R.id.action_scan;
    public static final int backgroundRunningCardView = R.id.backgroundRunningCardView;
    public static final int batteryOptimizationCardView = R.id.batteryOptimizationCardView;
    public static final int btnSetBackgroundRunning = R.id.btnSetBackgroundRunning;
    public static final int btnSetBatteryOptimize = R.id.btnSetBatteryOptimize;
    public static final int btnSetLocation = R.id.btnSetLocation;
    public static final int btnSetNotification = R.id.btnSetNotification;
    public static final int button_positive = R.id.button_positive;
    public static final int devices_list = R.id.devices_list;
    public static final int file_name = R.id.file_name;
    public static final int file_size = R.id.file_size;
    public static final int fragment_content = R.id.fragment_content;
    public static final int help_contents = R.id.help_contents;
    public static final int ivDeviceType = R.id.ivDeviceType;
    public static final int ivHeader = R.id.ivHeader;
    public static final int listview = R.id.listview;
    /**
     * Each field references its R.id entry directly, so renaming or removing a resource breaks
     * compilation here first, which points to every place that used the old name.
     */
    public static final int menu_refresh = R.id.menu_refresh;
    public static final int menu_scan = R.id.menu_scan;
    public static final int menu_scan_filter = R.id.menu_scan_filter;
    public static final int menu_scan_unbond_alldevices = R.id.menu_scan_unbond_alldevices;
    public static final int menu_stop = R.id.menu_stop;
    public static final int message = R.id.message;
    public static final int name = R.id.name;
    public static final int progress = R.id.progress;
    public static final int progress_number = R.id.progress_number;
    public static final int rssi = R.id.rssi;
    public static final int swipe_refresh_layout = R.id.swipe_refresh_layout;
    /**
     * textview_name and tvName, like the other look-alike pairs, are distinct resources with
     * distinct values; use the one the layout declares.
     */
    public static final int textview_address = R.id.textview_address;
    public static final int textview_device_class = R.id.textview_device_class;
    public static final int textview_manufacturer_name = R.id.textview_manufacturer_name;
    public static final int textview_name = R.id.textview_name;
    public static final int textview_type = R.id.textview_type;
    public static final int toolbar_actionbar = R.id.toolbar_actionbar;
    public static final int tvDesc = R.id.tvDesc;
    public static final int tvLocationTip = R.id.tvLocationTip;
    public static final int tvName = R.id.tvName;
    public static final int tv_device_bluetooth_address = R.id.tv_device_bluetooth_address;
    public static final int tv_title = R.id.tv_title;
    public static final int webview = R.id.webview;
}
