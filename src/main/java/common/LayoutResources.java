/*
 * Exposes the batch device row layout's resource id as a constant.
 */
package common;

import com.realsil.ota.R;

public final class LayoutResources {
    public static final int rtk_ota_batch_device = R.layout.rtk_ota_batch_device;
}
