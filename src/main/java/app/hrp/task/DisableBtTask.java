/*
 * Runnable that turns Bluetooth off through the SDK's Bluetooth manager and then reports the
 * outcome over the HRP service. The reply carries a result byte and a state byte: the result is
 * 0x00 when disableBT returned true and 0x01 otherwise, and the state is the adapter state read
 * right after the call.
 */
package app.hrp.task;

import android.bluetooth.BluetoothAdapter;

import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.hrp.base.HrpService;
import app.util.HrpCommandBuilder;

public final class DisableBtTask implements Runnable {
    public final HrpService service;

    public DisableBtTask(HrpService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ZLogger.v("prepare to disable bt");
        boolean result = RtkBluetoothManager.getInstance().disableBT();
        // Only STATE_ON maps to 0x01 and every other state maps to 0x00, so a true result with the
        // adapter still turning off sends buildBtResult(0x00, 0x00).
        byte state = (byte) (service.bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ? 0x01 : 0x00);
        ZLogger.v(String.format("disableBT done:%b, state=%s", result, String.format("0x%02X", state)));
        if (result) {
            service.sendData(HrpCommandBuilder.buildBtResult((byte) 0x00, state));
        } else {
            service.sendData(HrpCommandBuilder.buildBtResult((byte) 0x01, state));
        }
    }
}
