/*
 * Sorts scanned devices so the strongest signal, the highest RSSI, comes first in the scanner's
 * lists.
 */
package com.realsil.sdk.support.scanner;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;

import java.util.Comparator;

public class RssiComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        ExtendedBluetoothDevice leftDevice = (ExtendedBluetoothDevice) lhs;
        ExtendedBluetoothDevice rightDevice = (ExtendedBluetoothDevice) rhs;
        // Right minus left gives descending order: left -40 and right -70 return -30, so left
        // sorts first.
        return rightDevice.getRssi() - leftDevice.getRssi();
    }
}
