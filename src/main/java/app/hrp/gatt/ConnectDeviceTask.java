package app.hrp.gatt;

import com.realsil.sdk.dfu.quality.hrp.gatt.HrpManager$1;

public final class ConnectDeviceTask implements Runnable {
    public final HrpManager$1 manager;

    public ConnectDeviceTask(HrpManager$1 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // btAddr is read when the task runs, not when it is built.
        manager.this$0.getDfuAdapter().connectDevice(manager.this$0.btAddr, false);
    }
}
