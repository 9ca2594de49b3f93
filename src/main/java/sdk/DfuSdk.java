package sdk;

import android.content.Context;
import android.text.TextUtils;

import com.realsil.sdk.core.preference.BaseSharedPrefes;

/**
 * The app's OTA preferences (default shared preferences, so the function settings screen writes
 * them). OtaApplication creates the one instance.
 */
public class DfuSdk extends BaseSharedPrefes {
    public static final String KEY_FILE_LOCATION = "rtk_dfu_file_location";
    public static final String KEY_FILE_TYPE = "rtk_dfu_file_type";
    public static final String KEY_PROGRESS_TYPE = "rtk_dfu_progress_type";
    public static final String KEY_BANK_LINK = "switch_dfu_bank_link";
    public static final String KEY_ACTIVE_IMAGE = "switch_dfu_active_image";
    public static final String KEY_FILE_CONTENT_SELECTION = "switch_dfu_file_content_selection";
    public static final String KEY_WORK_MODE_PROMPT = "switch_dfu_work_mode_prompt";

    public static volatile DfuSdk instance = null;

    public DfuSdk(Context context) {
        super(context);
    }

    public static DfuSdk getInstance() {
        return instance;
    }

    private int getIntString(String key, int defValue) {
        String value = getString(key, null);
        if (TextUtils.isEmpty(value)) {
            set(key, String.valueOf(defValue));
            return defValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * 1 picks the image from the bundled assets, anything else from the system file picker.
     */
    public int getFileLocation() {
        return getIntString(KEY_FILE_LOCATION, 0);
    }

    /**
     * MIME type handed to the system file picker.
     */
    public String getFileType() {
        String type = getString(KEY_FILE_TYPE, null);
        return TextUtils.isEmpty(type) ? "*/*" : type;
    }

    public int getProgressType() {
        return getIntString(KEY_PROGRESS_TYPE, 0);
    }

    public boolean isBankLinkEnabled() {
        return getBoolean(KEY_BANK_LINK, false);
    }

    /**
     * True: after a successful OTA the new image is active at once and a success dialog shows.
     */
    public boolean isActiveImageEnabled() {
        return getBoolean(KEY_ACTIVE_IMAGE, true);
    }

    public boolean isActiveImageNeeded() {
        return isActiveImageEnabled();
    }

    public boolean isAutomaticActive() {
        return isActiveImageEnabled();
    }

    public boolean shouldShowSuccessDialog() {
        return isActiveImageEnabled();
    }

    /**
     * False: the whole file is sent (file indicator -1) without asking which contents.
     */
    public boolean isFileContentSelectionEnabled() {
        return getBoolean(KEY_FILE_CONTENT_SELECTION, false);
    }

    public boolean isFileIndicatorEnabled() {
        return isFileContentSelectionEnabled();
    }

    /**
     * True skips looking up the device's priority work mode.
     */
    public boolean isPriorityWorkModeDisabled() {
        return getBoolean(KEY_WORK_MODE_PROMPT, false);
    }

    public boolean isWorkModeSelectionEnabled() {
        return isPriorityWorkModeDisabled();
    }
}
