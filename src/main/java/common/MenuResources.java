/*
 * Exposes the batch screen's menu resource id as a constant.
 */
package common;

import com.realsil.ota.R;

public final class MenuResources {
    public static final int menu_batch = R.menu.menu_batch;
}
