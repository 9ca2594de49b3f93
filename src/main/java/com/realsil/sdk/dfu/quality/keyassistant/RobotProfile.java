/*
 * Holds the advertised-name filter used by the scanner. It also holds the GATT UUIDs: the client
 * configuration descriptor, the robot service, and two characteristics built from 16-bit short
 * values.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import com.realsil.sdk.core.bluetooth.utils.BluetoothUuid;

import java.util.UUID;

public class RobotProfile {

    public static final String NAME_FILTER = "BLE_PERIPHERAL";

    public final static UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID ROBOT_SERVICE = UUID.fromString("0000a00a-0000-1000-8000-00805f9b34fb");

    public static final UUID ROBOT_TX_CTRL = BluetoothUuid.fromShortValue(0xB002);
    public static final UUID ROBOT_RX_CTRL = BluetoothUuid.fromShortValue(0xB003);

}
