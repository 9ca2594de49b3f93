/*
 * Connects DumpManager to a device address, waits for STATE_PREPARED, then dumps the third flash
 * region that the support bitmask yields and checks the saved file. The manager reports only
 * through onStateChanged, which the test copies into a volatile field and polls with waitFor, so
 * every wait ends at a timeout. The dump runs twice, with stop() in between, to show that the
 * manager can start again after a finished dump.
 */
package com.realsil.sdk.dfu.quality.dump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.quality.dump.core.DumpHelper;
import com.realsil.sdk.dfu.quality.dump.core.FlashTypeInfo;
import com.realsil.sdk.dfu.utils.ConnectParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** A flash region chosen from the device's support mask is read over SPP into its file. */
@RunWith(RobolectricTestRunner.class)
public class DumpManagerTest {
    /**
     * Written on the callback's thread and read by the polling test thread, hence volatile.
     */
    private volatile int state;

    /**
     * Sleeps in 20 ms steps until state equals expected or the deadline passes, so a 5000 ms wait
     * checks about 250 times; the final assert prints the last state seen as four hex digits.
     */
    private void waitFor(int expected, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; state != expected && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(String.format("state 0x%04X", state), expected, state);
    }

    @Test
    public void chosenRegionIsWrittenToItsFile() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DumpManager manager = new DumpManager(RuntimeEnvironment.getApplication(), new DumpManagerCallback() {
            @Override
            public void onStateChanged(int s) {
                state = s;
            }
        });
        assertTrue(manager.connectDevice(new ConnectParams.Builder().address("00:11:22:33:44:66").build()));
        waitFor(DumpManager.STATE_PREPARED, 5000);
        // the chip row of the dump screen
        assertEquals("RTL8763BF", DumpHelper.parseIcInfo(manager.getDumpDeviceInfo().getIcId(),
                manager.getDumpDeviceInfo().getPackageId()));

        List<FlashTypeInfo> regions = DumpHelper.wrapperFlashTypeInfo(manager.getDumpDeviceInfo().getSupportBitmask());
        // Index 2 of the list built from the support bitmask must be the region named App.
        FlashTypeInfo app = regions.get(2);
        assertEquals("App", app.getName());
        String bdAddr = manager.getDumpDeviceInfo().getBdAddr();
        // an earlier dump's file of another region is removed when a dump starts
        File earlier = FileUtils.getSaveFile("OTA/dump", bdAddr.replace(":", "-") + "_SysConfig.bin");
        earlier.getParentFile().mkdirs();
        assertTrue(earlier.createNewFile());
        // Starting the dump must delete the SysConfig file made above; this is checked once the
        // dump completes.
        assertTrue(manager.start(app.getBitNumber(), 0, bdAddr));
        waitFor(DumpManager.STATE_DUMP_COMPLETED, 15000);
        assertFalse(earlier.exists());
        // Stop pressed after the dump ended leaves the manager free for the next dump
        manager.stop();
        assertTrue(manager.start(app.getBitNumber(), 0, bdAddr));
        waitFor(DumpManager.STATE_DUMP_COMPLETED, 15000);

        // The file name is the device address with colons turned into dashes plus "_App.bin"; for
        // example, 00:11:22 becomes 00-11-22_App.bin.
        File file = FileUtils.getSaveFile("OTA/dump", bdAddr.replace(":", "-") + "_App.bin");
        DumpProgressInfo progress = manager.getDumpProgressInfo();
        // For a complete dump, the received size equals the total and the file holds exactly that
        // many bytes, more than zero.
        assertEquals(progress.getCurDumpTotalSize(), progress.getCurDumpReceivedSize());
        assertEquals(progress.getCurDumpTotalSize(), file.length());
        assertTrue(file.length() > 0);
        manager.destroy();
    }
}
