/*
 * Re-exports string resource ids from the app's R class as int constants. Each value is only an
 * id; its text must still be resolved through a Context.
 */
package common;

import com.realsil.ota.R;

public final class StringResources {
    public static final int rtk_dfu_state_ota_send_file = R.string.rtk_dfu_state_ota_send_file;
    public static final int rtk_dfu_toast_bt_enabled = R.string.rtk_dfu_toast_bt_enabled;
    public static final int rtk_dfu_toast_bt_not_enabled = R.string.rtk_dfu_toast_bt_not_enabled;
    public static final int rtk_dfu_toast_ota_is_processing = R.string.rtk_dfu_toast_ota_is_processing;
    public static final int rtk_ok = R.string.rtk_ok;
    public static final int unknown_device = R.string.unknown_device;
}
