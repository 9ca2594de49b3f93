/*
 * Runnable that asks the manager's DFU adapter to connect to the address stored in manager.btAddr,
 * passing false as the second argument.
 */
package app.hrp.gatt;

import com.realsil.sdk.dfu.quality.hrp.gatt.HrpManager;

public final class ConnectDeviceTask implements Runnable {
    public final HrpManager manager;

    public ConnectDeviceTask(HrpManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.getDfuAdapter().connectDevice(manager.btAddr, false);
    }
}
