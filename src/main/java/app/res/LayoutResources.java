/*
 * Mirrors layout ids from com.realsil.ota.R as static int fields. Each field takes the name and
 * the value of its R.layout entry, so code can reach these layouts through this class.
 */
package app.res;

import com.realsil.ota.R;

/**
 * The layout resources of the support screens, as generated in R.layout.
 */
public final class LayoutResources {
    /**
     * Each field is read from R when this class initialises. Resource ids are generated per build,
     * so anything that outlives the process should keep layout names rather than these numbers.
     */
    public static final int actionbar_indeterminate_progress = R.layout.actionbar_indeterminate_progress;
    public static final int rtk_activity_asset_html = R.layout.rtk_activity_asset_html;
    public static final int rtk_activity_fragment = R.layout.rtk_activity_fragment;
    public static final int rtk_activity_settings = R.layout.rtk_activity_settings;
    public static final int rtk_file_explorer_item = R.layout.rtk_file_explorer_item;
    public static final int rtk_file_explorer_view = R.layout.rtk_file_explorer_view;
    public static final int rtk_fragment_scanner = R.layout.rtk_fragment_scanner;
    public static final int rtk_fragment_static_web = R.layout.rtk_fragment_static_web;
    public static final int rtk_horizontal_progress_dialog = R.layout.rtk_horizontal_progress_dialog;
    public static final int rtk_support_activity_permission = R.layout.rtk_support_activity_permission;
    public static final int rtk_support_activity_scanner = R.layout.rtk_support_activity_scanner;
    public static final int rtk_support_itemview_menu = R.layout.rtk_support_itemview_menu;
    public static final int rtk_support_itemview_single_choice = R.layout.rtk_support_itemview_single_choice;
    public static final int rtk_support_itemview_usb_device = R.layout.rtk_support_itemview_usb_device;
    public static final int rtk_support_ragment_single_choice = R.layout.rtk_support_ragment_single_choice;
    public static final int rtk_timeout_dialog = R.layout.rtk_timeout_dialog;
    /**
     * Fields with the rtksdk_ prefix come from the same R.layout class as the rtk_ ones; the
     * prefix is part of the resource name.
     */
    public static final int rtksdk_dialog_scanner = R.layout.rtksdk_dialog_scanner;
    public static final int rtksdk_file_item = R.layout.rtksdk_file_item;
    public static final int rtksdk_fragment_select_file = R.layout.rtksdk_fragment_select_file;
    public static final int rtksdk_scanner_category = R.layout.rtksdk_scanner_category;
    public static final int rtksdk_scanner_device = R.layout.rtksdk_scanner_device;
    public static final int rtksdk_scanner_empty = R.layout.rtksdk_scanner_empty;
}
