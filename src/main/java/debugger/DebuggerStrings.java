/*
 * Mirrors debugger string ids from R as int constants. The storage, permission and SDK version and
 * codename infos come first, then the development settings titles. Each constant's name matches
 * its R field exactly.
 */
package debugger;

import com.realsil.ota.R;

/** Strings of the debugger screens. */
public final class DebuggerStrings {
    public static final int rtk_support_debugger_legacy_storage_info = R.string.rtk_support_debugger_legacy_storage_info;
    public static final int rtk_support_debugger_permission_granted_info = R.string.rtk_support_debugger_permission_granted_info;
    public static final int rtk_support_debugger_permission_used_info = R.string.rtk_support_debugger_permission_used_info;
    public static final int rtk_support_debugger_sdk_codename_info = R.string.rtk_support_debugger_sdk_codename_info;
    public static final int rtk_support_debugger_sdk_version_info = R.string.rtk_support_debugger_sdk_version_info;
    public static final int rtk_support_debugger_title_development_settings = R.string.rtk_support_debugger_title_development_settings;
    public static final int rtk_title_settigns_developer_optoins = R.string.rtk_title_settigns_developer_optoins;
}
