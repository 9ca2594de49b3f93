/*
 * Drives the scanner activities under Robolectric and checks what their lists show and return.
 * Each test builds ScannerActivity or LegacyScannerActivity, which are the LE picker and the
 * BR/EDR picker. It then feeds devices in through one of three routes: the activity's own scanner
 * callback, the callbacks registered on the shadowed LE scanner, or an ACTION_FOUND broadcast.
 * Finally it reads the rows of deviceAdapter through row(). setUp first runs HidOtaActivityTest's
 * setup, and the device, bonding, click and idle helpers also come from that class. Started
 * activities and result intents are read back through Robolectric shadows.
 */
package com.realsil.sdk.support.scanner;

import static com.realsil.ota.function.HidOtaActivityTest.bondedDevice;
import static com.realsil.ota.function.HidOtaActivityTest.click;
import static com.realsil.ota.function.HidOtaActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;

import com.realsil.ota.R;
import com.realsil.ota.function.HidOtaActivityTest;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.support.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import settings.ScanSettingsPrefs;

/** The LE and BR/EDR pickers, their sort and filter rules, unbond-all and the Bluetooth-off prompt. */
@RunWith(RobolectricTestRunner.class)
public class ScannerPickerTest {
    /**
     * The default adapter is read after the shared setup has run; its shadow supplies the bonded
     * set, the enabled state and the LE scanner's registered callbacks.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Runs HidOtaActivityTest's setUp on a throwaway instance, so whatever environment it
        // prepares applies to these tests too.
        new HidOtaActivityTest().setUp();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Every test device gets the audio/video major class; only the address and the name vary.
     */
    private static BluetoothDevice device(String address, String name) {
        return HidOtaActivityTest.device(address, name, BluetoothClass.Device.Major.AUDIO_VIDEO);
    }

    /**
     * An adapter item is either an ExtendedBluetoothDevice, shown here by its name, or a String
     * section header; any other item type would make the cast throw ClassCastException.
     */
    private static String row(ScannerDeviceAdapter adapter, int position) {
        Object item = adapter.getItem(position);
        return item instanceof ExtendedBluetoothDevice ? ((ExtendedBluetoothDevice) item).name : (String) item;
    }

    @Test
    public void leBondedFirstThenByRssiAndPickReturnsDevice() {
        // Bonded before the activity is built, so it should appear in the bonded section rather
        // than among the scan results.
        bondedDevice("00:11:22:33:44:55", "Bonded", BluetoothClass.Device.Major.AUDIO_VIDEO);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        idle();
        // Weak (-80 dBm) is reported before Strong (-40 dBm), so seeing Strong first below shows
        // the list is ordered by RSSI, not by arrival.
        activity.scannerCallback.onNewDevice(new ExtendedBluetoothDevice(device("AA:00:00:00:00:01", "Weak"), "Weak", -80, false, null));
        activity.scannerCallback.onNewDevice(new ExtendedBluetoothDevice(device("AA:00:00:00:00:02", "Strong"), "Strong", -40, false, null));
        idle();

        ScannerDeviceAdapter list = activity.deviceAdapter;
        // Rows expected: bonded header at 0, Bonded at 1, available header at 2, then Strong (-40)
        // at 3 ahead of Weak (-80) at 4.
        assertEquals(Arrays.asList(activity.getString(R.string.rtksdk_scanner_subtitle_bonded_devices), "Bonded",
                activity.getString(R.string.rtksdk_scanner_subtitle_available_devices), "Strong", "Weak"),
                Arrays.asList(row(list, 0), row(list, 1), row(list, 2), row(list, 3), row(list, 4)));

        // Position 3 is Strong, so the finishing activity must hand back AA:00:00:00:00:02 under
        // the "device" extra.
        click(activity.findViewById(R.id.devices_list), 3);

        assertTrue(activity.isFinishing());
        BluetoothDevice picked = shadowOf(activity).getResultIntent().getParcelableExtra("device");
        assertEquals("AA:00:00:00:00:02", picked.getAddress());
    }

    @Test
    public void nameFilterFromSettingsHidesOtherDevices() {
        // Stored before the activity is built, so the name filter is already set when the first
        // scan result arrives.
        ScanSettingsPrefs.instance.set("rtk_edittext_bt_scan_filter_name", "Keep");
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class,
                new Intent().putExtra("SCAN_FILTER", true)).setup().get();
        idle();
        // Every callback the activity registered on the shadowed scanner gets both results,
        // whichever of them does the filtering.
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        for (ScanCallback callback : callbacks) {
            // The argument order is device, event type, primary PHY, secondary PHY, advertising
            // SID 255, tx power 127, RSSI, periodic interval 0, no scan record and timestamp.
            callback.onScanResult(1, new ScanResult(device("CC:00:00:00:00:01", "Keep"), 1, 1, 0, 255, 127, -60, 0, null, 0L));
            callback.onScanResult(1, new ScanResult(device("CC:00:00:00:00:02", "Other"), 1, 1, 0, 255, 127, -50, 0, null, 0L));
        }
        idle();
        // Keep sits at row 1 and the count is 2, which leaves no row for Other, even though its
        // -50 dBm would rank it above Keep's -60.
        assertEquals(2, activity.deviceAdapter.getItemCount());
        assertEquals("Keep", row(activity.deviceAdapter, 1));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan_filter));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals("rtk.action.settings.BT_SCAN_FILTER", settings.intent.getAction());
        assertEquals(37, settings.requestCode);
    }

    @Test
    public void hogpFilterFromSettingsShowsOnlyHidDevices() {
        ScanSettingsPrefs.instance.set("rtk_switch_bt_scan_filter_hogp_service", true);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class,
                new Intent().putExtra("SCAN_FILTER", true)).setup().get();
        idle();
        // a complete list of 16-bit service UUIDs holding 0x1812, HID over GATT
        ScanRecord hid = ScanRecord.parseFromBytes(new byte[]{3, 3, 0x12, 0x18});
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(1, new ScanResult(device("CC:00:00:00:00:03", "Remote"), 1, 1, 0, 255, 127, -60, 0, hid, 0L));
            // Other carries no scan record and so advertises no HID service; it must be dropped
            // despite its stronger RSSI.
            callback.onScanResult(1, new ScanResult(device("CC:00:00:00:00:04", "Other"), 1, 1, 0, 255, 127, -50, 0, null, 0L));
        }
        idle();
        assertEquals(2, activity.deviceAdapter.getItemCount());
        assertEquals("Remote", row(activity.deviceAdapter, 1));
    }

    @Test
    public void unbondAllLeavesNoBondedDevice() throws Exception {
        BluetoothDevice bonded = device("00:11:22:33:44:66", "Bonded");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(bonded).setCreatedBond(true);
        // Bond state is set both on the device and in the adapter's bonded set; the assertion
        // below reads only the device's own state.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(bonded)));
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_scan_unbond_alldevices));
        // Polls every 20 ms for at most 50 tries, about one second, so the unbond can finish off
        // the test thread; the loop stops early once the state leaves BOND_BONDED.
        for (int i = 0; i < 50 && bonded.getBondState() == BluetoothDevice.BOND_BONDED; i++) {
            Thread.sleep(20);
        }
        assertEquals(BluetoothDevice.BOND_NONE, bonded.getBondState());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        // Bluetooth is switched off before setup, so the first activity started for result should
        // be the system enable prompt with request code 35.
        shadowOf(adapter).setEnabled(false);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertEquals(35, prompt.requestCode);
    }

    @Test
    public void brEdrPickerListsDevicesFoundByDiscovery() {
        LegacyScannerActivity activity = Robolectric.buildActivity(LegacyScannerActivity.class).setup().get();
        // Each pair is an address and an RSSI string. The string goes into the name, and it is
        // also parsed to a short for EXTRA_RSSI, which ACTION_FOUND carries as a short.
        String[][] found = {{"BB:00:00:00:00:01", "-70"}, {"BB:00:00:00:00:02", "-50"}};
        for (String[] d : found) {
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device(d[0], "Speaker " + d[1]))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, Short.parseShort(d[1])));
        }
        idle();
        // The count of 3 allows one row besides the two speakers. Speaker -50 at row 1 ahead of
        // Speaker -70 at row 2, though -70 was broadcast first, shows discovery results are sorted
        // by RSSI too.
        assertEquals(3, activity.deviceAdapter.getItemCount());
        assertEquals("Speaker -50", row(activity.deviceAdapter, 1));
        assertEquals("Speaker -70", row(activity.deviceAdapter, 2));
    }
}
