/*
 * Supplies one shared DeviceInfoDialogFragment listener whose disconnect callback changes no state
 * anywhere.
 */
package app.dump;

import com.realsil.sdk.dfu.quality.dump.BaseDumpActivity;
import com.realsil.sdk.dfu.support.device.DeviceInfoDialogFragment;

public final class DeviceInfoDisconnectListener implements DeviceInfoDialogFragment.OnFragmentListener {
    /**
     * The class has no fields, so this single object can be shared freely.
     */
    public static final DeviceInfoDisconnectListener instance = new DeviceInfoDisconnectListener();

    @Override
    public final void onClickDisconnect() {
        // Only reads the timeout; the value is not used.
        int i = BaseDumpActivity.CONNECT_TIME_OUT;
    }
}
