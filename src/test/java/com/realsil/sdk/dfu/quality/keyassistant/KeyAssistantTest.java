/*
 * Runs the key assistant screen end to end against a shadowed GATT robot. The test binds a real
 * RobotService binder, opens the screen, presses the device row and answers the scanner request
 * with a device. The screen's connection is then taken from GlobalGatt by that device's address.
 * The robot's service, with a writable TX and a notifying RX, is made discoverable and the
 * connection is signalled. After that, the power-on button is enabled; a click writes the duration
 * to TX and disables the button, and an RX notification enables it again.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.scanner.ScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The key assistant connects a robot picked in the scanner and its keys reach the robot's TX characteristic. */
@RunWith(RobolectricTestRunner.class)
public class KeyAssistantTest {

    @Test
    public void keysReachTheRobot() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The real service's onBind result is registered as the binder that bindService hands to
        // the screen.
        RobotService service = Robolectric.buildService(RobotService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RobotService.class), service.onBind(null));

        KeyAssistantActivity activity = Robolectric.buildActivity(KeyAssistantActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.view_device).performClick();
        // The device row must start the scanner for a result; that request is answered below with
        // RESULT_OK.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        // the robot: TX takes key presses, RX notifies key up
        BluetoothGattService robot = new BluetoothGattService(RobotProfile.ROBOT_SERVICE, 0);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(RobotProfile.ROBOT_TX_CTRL,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // RX carries the client characteristic configuration descriptor, the standard descriptor a
        // client writes to turn on notifications.
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RobotProfile.ROBOT_RX_CTRL,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        rx.addDescriptor(new BluetoothGattDescriptor(RobotProfile.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        robot.addCharacteristic(tx);
        robot.addCharacteristic(rx);
        BluetoothDevice device = adapter.getRemoteDevice("0A:11:22:33:44:55");
        // The picked device goes back under the extra "device", as a scanner result carries it.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("device", device));

        // The connection is looked up by address in GlobalGatt, so the shadow below is the one the
        // screen writes through.
        BluetoothGatt gatt = GlobalGatt.getInstance().getBluetoothGatt(device.getAddress());
        ShadowBluetoothGatt robotGatt = shadowOf(gatt);
        robotGatt.addDiscoverableService(robot);
        // The service is added before the connection is signalled so that discovery finds it;
        // idling then lets the screen handle the callbacks.
        robotGatt.notifyConnection(device.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        Button powerOn = activity.findViewById(R.id.btn_power_on);
        assertTrue(powerOn.isEnabled());

        powerOn.performClick();
        // 4 s (the default power-on time) as 4000 ms, low byte first
        assertArrayEquals(new byte[]{(byte) 0xA0, 0x0F}, robotGatt.getLatestWrittenBytes());
        assertFalse(powerOn.isEnabled());
        // A notification on RX stands for key up and must enable the button again.
        robotGatt.getGattCallback().onCharacteristicChanged(gatt, rx);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(powerOn.isEnabled());
    }
}
