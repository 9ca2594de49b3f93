/*
 * Holds string-resource identifiers as int compile-time constants. javac copies each value into
 * referencing classes, so an edit here needs those classes recompiled, and the constants can serve
 * as switch case labels. Source order follows ascending value throughout, with gaps where numbers
 * are skipped.
 */
package app.res;

public final class StringRes {
    /**
     * The abc_ constants run from 2131820544 to 2131820570 with no gap, twenty-seven values in
     * all.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;

    /**
     * app_name follows the last abc_ value directly at 2131820571.
     */
    public static final int app_name = 2131820571;
    public static final int appbar_scrolling_view_behavior = 2131820572;
    /**
     * Numbering skips 2131820573 here, so 2131820572 plus one is not a declared id.
     */
    public static final int bottom_sheet_behavior = 2131820574;
    public static final int bottomsheet_action_expand_halfway = 2131820575;

    /**
     * cancel jumps to 2131820579, past three undeclared numbers; rtk_cancel and
     * rtksdk_action_cancel below are separate ids, not aliases of this one.
     */
    public static final int cancel = 2131820579;

    public static final int character_counter_content_description = 2131820580;
    public static final int character_counter_overflowed_content_description = 2131820581;
    public static final int character_counter_pattern = 2131820582;
    public static final int chip_text = 2131820583;

    public static final int clear_text_end_icon_content_description = 2131820584;
    /**
     * copy at 2131820586 skips 2131820585, which sits between it and the constant above.
     */
    public static final int copy = 2131820586;

    public static final int error_icon_content_description = 2131820587;
    public static final int expand_button_title = 2131820588;
    public static final int exposed_dropdown_menu_content_description = 2131820589;

    /**
     * The two fab_ constants are adjacent, 2131820590 and 2131820591.
     */
    public static final int fab_transformation_scrim_behavior = 2131820590;
    public static final int fab_transformation_sheet_behavior = 2131820591;

    /**
     * 2131820592 is not declared, so this run starts at 2131820593.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 2131820593;

    public static final int icon_content_description = 2131820594;
    public static final int item_view_role_description = 2131820595;

    /**
     * The material_ constants form an unbroken run of fifteen, from 2131820596 to 2131820610.
     */
    public static final int material_clock_display_divider = 2131820596;
    public static final int material_clock_toggle_content_description = 2131820597;
    public static final int material_hour_selection = 2131820598;
    public static final int material_hour_suffix = 2131820599;
    public static final int material_minute_selection = 2131820600;
    public static final int material_minute_suffix = 2131820601;
    public static final int material_slider_range_end = 2131820602;
    public static final int material_slider_range_start = 2131820603;
    public static final int material_timepicker_am = 2131820604;
    public static final int material_timepicker_clock_mode_description = 2131820605;
    public static final int material_timepicker_hour = 2131820606;
    public static final int material_timepicker_minute = 2131820607;
    public static final int material_timepicker_pm = 2131820608;
    public static final int material_timepicker_select_time = 2131820609;
    public static final int material_timepicker_text_input_mode_description = 2131820610;

    /**
     * menu_scan and menu_stop are adjacent ids 2131820611 and 2131820612; 2131820613 after them is
     * undeclared.
     */
    public static final int menu_scan = 2131820611;
    public static final int menu_stop = 2131820612;

    /**
     * The mtrl_ ids resume at 2131820614 and run without a break to 2131820648, thirty-five
     * values.
     */
    public static final int mtrl_badge_numberless_content_description = 2131820614;
    public static final int mtrl_chip_close_icon_content_description = 2131820615;
    public static final int mtrl_exceed_max_badge_number_content_description = 2131820616;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131820617;
    public static final int mtrl_picker_a11y_next_month = 2131820618;
    public static final int mtrl_picker_a11y_prev_month = 2131820619;

    public static final int mtrl_picker_announce_current_selection = 2131820620;
    public static final int mtrl_picker_cancel = 2131820621;

    public static final int mtrl_picker_confirm = 2131820622;
    public static final int mtrl_picker_date_header_selected = 2131820623;
    public static final int mtrl_picker_date_header_title = 2131820624;
    public static final int mtrl_picker_date_header_unselected = 2131820625;
    public static final int mtrl_picker_day_of_week_column_header = 2131820626;
    public static final int mtrl_picker_invalid_format = 2131820627;
    public static final int mtrl_picker_invalid_format_example = 2131820628;
    public static final int mtrl_picker_invalid_format_use = 2131820629;
    public static final int mtrl_picker_invalid_range = 2131820630;
    public static final int mtrl_picker_navigate_to_year_description = 2131820631;
    public static final int mtrl_picker_out_of_range = 2131820632;
    public static final int mtrl_picker_range_header_only_end_selected = 2131820633;
    public static final int mtrl_picker_range_header_only_start_selected = 2131820634;
    public static final int mtrl_picker_range_header_selected = 2131820635;
    public static final int mtrl_picker_range_header_title = 2131820636;
    public static final int mtrl_picker_range_header_unselected = 2131820637;
    public static final int mtrl_picker_save = 2131820638;
    public static final int mtrl_picker_text_input_date_hint = 2131820639;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131820640;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131820641;
    public static final int mtrl_picker_text_input_day_abbr = 2131820642;
    public static final int mtrl_picker_text_input_month_abbr = 2131820643;
    public static final int mtrl_picker_text_input_year_abbr = 2131820644;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131820645;
    public static final int mtrl_picker_toggle_to_day_selection = 2131820646;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131820647;
    public static final int mtrl_picker_toggle_to_year_selection = 2131820648;

    /**
     * not_set at 2131820651 skips 2131820649 and 2131820650.
     */
    public static final int not_set = 2131820651;

    /**
     * ok begins a run ending at 2131820657; rtk_ok and rtksdk_permission_ok are other, distinct
     * ids.
     */
    public static final int ok = 2131820652;
    public static final int password_toggle_content_description = 2131820653;
    public static final int path_password_eye = 2131820654;
    public static final int path_password_eye_mask_strike_through = 2131820655;
    public static final int path_password_eye_mask_visible = 2131820656;
    public static final int path_password_strike_through = 2131820657;

    /**
     * Numbering jumps by 125 from 2131820657, leaving 124 numbers undeclared before this value.
     */
    public static final int preference_copied = 2131820782;

    /**
     * The rtk_ constants run from 2131820783 to 2131820788, then jump to 2131820994 for
     * rtk_message_exit_app.
     */
    public static final int rtk_action_bt_scan_filter = 2131820783;
    public static final int rtk_action_bt_unbond_alldevices = 2131820784;
    public static final int rtk_alert_no_download_view_find_please_download_one = 2131820785;
    public static final int rtk_alert_no_filebrowser_message = 2131820786;
    public static final int rtk_alert_no_filebrowser_title = 2131820787;
    public static final int rtk_cancel = 2131820788;
    /**
     * The 205 numbers from 2131820789 through 2131820993 are undeclared before this value.
     */
    public static final int rtk_message_exit_app = 2131820994;
    public static final int rtk_ok = 2131820995;
    /**
     * After rtk_ok at 2131820995 numbering resumes at 2131821014, and the pref constants continue
     * through 2131821043 without gaps, thirty values.
     */
    public static final int rtk_pref_category_title_log = 2131821014;
    public static final int rtk_pref_title_background_run = 2131821015;
    public static final int rtk_pref_title_bt_scan_filter_addr = 2131821016;
    public static final int rtk_pref_title_bt_scan_filter_connectable = 2131821017;
    public static final int rtk_pref_title_bt_scan_filter_name = 2131821018;
    public static final int rtk_pref_title_bt_scan_filter_name_nullable = 2131821019;
    public static final int rtk_pref_title_bt_scan_filter_rssi = 2131821020;
    public static final int rtk_pref_title_bt_scan_filter_service_uuid = 2131821021;
    public static final int rtk_pref_title_bt_scan_filter_service_uuid_hogp = 2131821022;
    public static final int rtk_pref_title_bt_scan_filter_service_uuid_hogp_summary = 2131821023;
    public static final int rtk_pref_title_bt_scan_mechanism = 2131821024;
    public static final int rtk_pref_title_bt_scan_mode = 2131821025;
    public static final int rtk_pref_title_category_sys_settings = 2131821026;
    public static final int rtk_pref_title_debug = 2131821027;
    public static final int rtk_pref_title_debug_level = 2131821028;
    public static final int rtk_pref_title_debug_summary_off = 2131821029;
    public static final int rtk_pref_title_debug_summary_on = 2131821030;
    public static final int rtk_pref_title_developer_options_summary = 2131821031;
    public static final int rtk_pref_title_developer_optoins = 2131821032;
    public static final int rtk_pref_title_device_info = 2131821033;
    public static final int rtk_pref_title_device_info_summary = 2131821034;
    public static final int rtk_pref_title_dump_hci = 2131821035;
    public static final int rtk_pref_title_dump_hci_summary = 2131821036;
    public static final int rtk_pref_title_log = 2131821037;
    public static final int rtk_pref_title_log_level = 2131821038;
    public static final int rtk_pref_title_sys_settings_bluetooth = 2131821039;
    public static final int rtk_pref_title_sys_settings_bluetooth_summary = 2131821040;
    public static final int rtk_pref_title_sys_settings_location = 2131821041;
    public static final int rtk_pref_title_sys_settings_location_summary = 2131821042;
    public static final int rtk_pref_title_upgrade = 2131821043;
    /**
     * 2131821044 is skipped; from here to rtk_text_help the twenty-two values 2131821045 through
     * 2131821066 are consecutive.
     */
    public static final int rtk_summaryOff = 2131821045;
    public static final int rtk_summaryOn = 2131821046;
    public static final int rtk_summaryOn_log = 2131821047;
    public static final int rtk_summaryOn_upgrade = 2131821048;
    public static final int rtk_support_formated_log_time = 2131821049;
    public static final int rtk_support_location_off_tip = 2131821050;
    public static final int rtk_support_permission_button_set = 2131821051;
    public static final int rtk_support_permission_subtitle_background_running = 2131821052;
    public static final int rtk_support_permission_subtitle_battery_optimize = 2131821053;
    public static final int rtk_support_permission_subtitle_location = 2131821054;
    public static final int rtk_support_permission_subtitle_notiifcation = 2131821055;
    public static final int rtk_support_permission_title_background_running = 2131821056;
    public static final int rtk_support_permission_title_battery_optimize = 2131821057;
    public static final int rtk_support_permission_title_location = 2131821058;
    public static final int rtk_support_permission_title_notification = 2131821059;
    public static final int rtk_support_title_permission = 2131821060;
    public static final int rtk_switchTextOff = 2131821061;
    public static final int rtk_switchTextOn = 2131821062;
    public static final int rtk_td_dependence_lib_item = 2131821063;
    public static final int rtk_td_device_info_item = 2131821064;
    public static final int rtk_td_device_info_item_warn = 2131821065;
    public static final int rtk_text_help = 2131821066;
    /**
     * rtk_text_version at 2131821069 skips two numbers; the titles then run unbroken to
     * 2131821078.
     */
    public static final int rtk_text_version = 2131821069;
    public static final int rtk_title_about = 2131821070;
    public static final int rtk_title_bt_scan_filter = 2131821071;
    public static final int rtk_title_dependences_library = 2131821072;
    public static final int rtk_title_device_info = 2131821073;
    public static final int rtk_title_help = 2131821074;
    public static final int rtk_title_loading = 2131821075;
    public static final int rtk_title_settigns_developer_optoins = 2131821076;
    public static final int rtk_title_settings = 2131821077;
    public static final int rtk_title_support = 2131821078;
    /**
     * The rtksdk_ constants start at 2131821157, seventy-eight numbers after rtk_title_support,
     * and continue without a gap to 2131821179.
     */
    public static final int rtksdk_action_cancel = 2131821157;
    public static final int rtksdk_action_scan = 2131821158;

    public static final int rtksdk_button_checkupdate = 2131821159;
    public static final int rtksdk_button_clear = 2131821160;
    public static final int rtksdk_button_submit = 2131821161;
    public static final int rtksdk_copyright = 2131821162;
    public static final int rtksdk_device_bluetooth_address = 2131821163;

    /**
     * Same name as MenuRes.rtksdk_menu_scan_mode but a different value; statically importing both
     * makes the simple name ambiguous wherever it is used.
     */
    public static final int rtksdk_menu_scan_mode = 2131821164;
    public static final int rtksdk_permission_cancel = 2131821165;
    public static final int rtksdk_permission_denied = 2131821166;

    public static final int rtksdk_permission_ok = 2131821167;
    /**
     * The five scan_mode ids occupy 2131821168 to 2131821172 in the order dual, gatt, gatt_strict,
     * spp, spp_strict.
     */
    public static final int rtksdk_scan_mode_dual = 2131821168;
    public static final int rtksdk_scan_mode_gatt = 2131821169;

    public static final int rtksdk_scan_mode_gatt_strict = 2131821170;

    public static final int rtksdk_scan_mode_spp = 2131821171;
    public static final int rtksdk_scan_mode_spp_strict = 2131821172;
    public static final int rtksdk_scanner_empty = 2131821173;
    public static final int rtksdk_scanner_subtitle_available_devices = 2131821174;
    public static final int rtksdk_scanner_subtitle_bonded_devices = 2131821175;
    public static final int rtksdk_title_scanner = 2131821176;
    public static final int rtksdk_title_select_file = 2131821177;
    public static final int rtksdk_toast_bt_enable = 2131821178;
    public static final int rtksdk_toast_bt_not_enable = 2131821179;

    /**
     * search_menu_title continues at 2131821180, directly after the last rtksdk_ value.
     */
    public static final int search_menu_title = 2131821180;
    public static final int status_bar_notification_info_overflow = 2131821181;
    public static final int summary_collapsed_preference_list = 2131821182;

    /**
     * The final three values start at 2131821261, seventy-eight numbers past
     * summary_collapsed_preference_list at 2131821182.
     */
    public static final int unknown_device = 2131821261;
    public static final int v7_preference_off = 2131821262;
    public static final int v7_preference_on = 2131821263;
}
