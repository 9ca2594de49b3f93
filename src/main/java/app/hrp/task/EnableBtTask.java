/*
 * Runnable that turns Bluetooth on through the SDK's Bluetooth manager and answers over the HRP
 * service. The reply holds a result byte, 0x00 when enableBT returned true and 0x01 otherwise, and
 * the adapter state.
 */
package app.hrp.task;

import android.bluetooth.BluetoothAdapter;

import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.hrp.base.HrpService;
import app.util.HrpCommandBuilder;

public final class EnableBtTask implements Runnable {
    public final HrpService service;

    public EnableBtTask(HrpService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ZLogger.v("prepare to enable bt");
        boolean result = RtkBluetoothManager.getInstance().enableBT();
        // The state is read right after enableBT returns, and STATE_TURNING_ON is not STATE_ON, so
        // a successful call that has not finished sends buildBtResult(0x00, 0x00).
        byte state = (byte) (service.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ? 0x01 : 0x00);
        ZLogger.v(String.format("enableBT done:%b, state=%s", result, String.format("0x%02X", state)));
        if (result) {
            service.sendData(HrpCommandBuilder.buildBtResult((byte) 0x00, state));
        } else {
            service.sendData(HrpCommandBuilder.buildBtResult((byte) 0x01, state));
        }
    }
}
