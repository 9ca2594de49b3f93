package com.realsil.sdk.dfu.support;

import android.content.Context;

import java.util.Locale;

/**
 * Turns the DFU adapter's numbers (link states, process states, work modes, error codes, image
 * check status) into text for the screens.
 */
public final class DfuHelperImpl {

    /**
     * Link state reported by DfuHelperCallback.onStateChanged.
     */
    public static int getStateResId(int state) {
        switch (state) {
            case 257:
                return R.string.rtk_dfu_state_connecting;
            case 258:
            case 512:
                return R.string.rtk_dfu_state_connected;
            case 527:
                return R.string.rtk_dfu_state_ready;
            case 2061:
                return R.string.rtk_dfu_state_check_result_failed;
            case 2062:
                return R.string.rtk_dfu_state_connect_back_failed;
            case 2063:
                return R.string.rtk_dfu_state_connect_back_done;
            case 4097:
            case 4098:
                return R.string.rtk_dfu_state_disconnected;
            default:
                return R.string.rtk_dfu_state_unknown;
        }
    }

    /**
     * Process state reported by DfuHelperCallback.onProcessStateChanged.
     */
    public static int getProgressStateResId(int state) {
        switch (state) {
            case 258:
                return R.string.rtk_dfu_state_ota_success;
            case 514:
                return R.string.rtk_dfu_state_ota_start;
            case 521:
                return R.string.rtk_dfu_state_ota_sending;
            case 523:
                return R.string.rtk_dfu_state_pending_active_image;
            case 524:
                return R.string.rtk_dfu_state_active_image_reset;
            case 526:
                return R.string.rtk_dfu_state_ota_sending;
            default:
                return R.string.rtk_dfu_state_ota_processing;
        }
    }

    /**
     * Work mode 0 updates the normal way; 16 (0x10) is the silent mode, in which the device keeps
     * working while the image is sent.
     */
    public static int getWorkModeNameResId(int workMode) {
        switch (workMode) {
            case 0:
                return R.string.rtk_dfu_work_mode_normal;
            case 16:
                return R.string.rtk_dfu_work_mode_silence;
            default:
                return R.string.rtk_dfu_work_mode_unknown;
        }
    }

    /**
     * An error reported by DfuHelperCallback.onError(type, code).
     */
    public static String parseError(Context context, int type, int code) {
        return context.getString(R.string.rtk_dfu_error_format, parseErrorCode(context, code), type, code);
    }

    /**
     * Codes 256 and 265 mean the link to the device was lost.
     */
    public static String parseErrorCode(Context context, int code) {
        switch (code) {
            case 0:
                return context.getString(R.string.rtk_dfu_error_none);
            case 256:
            case 265:
                return context.getString(R.string.rtk_dfu_error_connection_lost);
            default:
                return context.getString(R.string.rtk_dfu_error_code, code);
        }
    }

    /**
     * Status of a loaded image: 4096 means the image can be sent.
     */
    public static String parseBinInfoError(Context context, int status) {
        if (status == 4096) {
            return context.getString(R.string.rtk_dfu_file_status_ok);
        }
        return context.getString(R.string.rtk_dfu_bin_info_error, status);
    }

    /**
     * Image version indicator as the device reports it, in hex.
     */
    public static String parseImageVersionIndicator(int indicator) {
        return String.format(Locale.US, "0x%02X", indicator);
    }

    /**
     * Update mechanism number as the device reports it.
     */
    public static String parseUpdateMechanism(int mechanism) {
        return String.format(Locale.US, "0x%02X", mechanism);
    }
}
