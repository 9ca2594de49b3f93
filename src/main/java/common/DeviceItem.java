package common;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.dfu.model.DfuProgressInfo;

/**
 * One row of the batch list: the scanned device, whether it is selected for the update, and the
 * state and progress of its update.
 */
public final class DeviceItem {
    /** state of a device whose update ended with an error */
    public static final int STATE_FAILED = -1;

    public String address;
    public int state;
    public ExtendedBluetoothDevice device;
    public boolean selected;
    public DfuProgressInfo progressInfo;

    public DeviceItem(ExtendedBluetoothDevice device) {
        this.device = device;
        this.address = device.getDevice().getAddress();
    }
}
