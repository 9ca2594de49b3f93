/*
 * Three tests cover the background update path. The first picks a bonded device through the
 * scanner and a file, presses Upload, reads back the service start that Robolectric only records,
 * then builds and starts RtkUpdateService from that intent itself while polling the screen's
 * message view for progress and the final state. The others check that Stop records a stopService
 * for the same service, and that a service given a file that does not exist shows the
 * file-not-found error on the screen.
 */
package com.realsil.ota.function;

import static com.realsil.ota.function.HidOtaActivityTest.click;
import static com.realsil.ota.function.HidOtaActivityTest.firmware;
import static com.realsil.ota.function.HidOtaActivityTest.idle;
import static com.realsil.ota.function.HidOtaActivityTest.pickFile;
import static com.realsil.ota.function.HidOtaActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.content.Intent;

import com.realsil.ota.R;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.view.MessageView;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Background OTA: the screen's start broadcast, RtkOtaReceiver, RtkUpdateService and its progress broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDfuActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:88";

    @Before
    public void setUp() throws Exception {
        // Runs HidOtaActivityTest's preparation on a fresh instance so all three tests start from
        // it.
        new HidOtaActivityTest().setUp();
    }

    @Test
    public void backgroundUpdateReportsProgressAndSuccessToTheScreen() throws Exception {
        HidOtaActivityTest.bondedDevice(ADDRESS, "Board", BluetoothClass.Device.Major.MISC);
        BackgroundDfuActivity activity = Robolectric.buildActivity(BackgroundDfuActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BackgroundDfuActivity.class)).setup().get();

        activity.findViewById(R.id.mDeviceView).performClick();
        // Tapping the device row starts the scanner for a result; the scanner is built from that
        // exact intent so its result matches the request.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        idle();
        click(scanner.findViewById(R.id.devices_list), 1);
        // Hands the scanner's result intent back as if it had finished with RESULT_OK.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        idle();
        assertEquals("Board", ((SettingsItem) activity.findViewById(R.id.mDeviceView)).getSubTitle().toString());
        File file = firmware("board.bin", 60000);
        pickFile(activity, file);
        assertEquals(file.getPath(), ((SettingsItem) activity.findViewById(R.id.mFilePathView)).getSubTitle().toString());

        activity.findViewById(R.id.btnUpload).performClick();
        idle();
        // Robolectric records started services without running them, so the intent is read back
        // and checked for the chosen address and file.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RtkUpdateService.class.getName(), started.getComponent().getClassName());
        DfuConfig config = started.getParcelableExtra("DFU_CONFIG");
        assertEquals(ADDRESS, config.getAddress());
        assertEquals(file.getPath(), config.getFilePath());

        ServiceController<RtkUpdateService> service = Robolectric.buildService(RtkUpdateService.class, started);
        // The service is created and started by hand, with flags 0 and start id 1; the screen must
        // pick up what it reports.
        service.create().startCommand(0, 1);
        MessageView message = activity.findViewById(R.id.mMessageView);
        List<Integer> progress = new ArrayList<>();
        // Each poll adds the message view's current progress if it is non-zero and new, e.g. 12,
        // 47, 100; polling stops once otaState is 2049.
        assertTrue(waitFor(() -> {
            int p = message.getProgress();
            if (p > 0 && !progress.contains(p)) progress.add(p);
            return activity.otaState == 2049;
        }));
        // More than two distinct values shows intermediate reports arrived, not just the start and
        // end; the list doubles as the failure message.
        assertTrue(progress.toString(), progress.size() > 2);
        assertEquals(activity.getString(R.string.rtk_dfu_state_ota_success), message.getMessage().toString());
        assertFalse(activity.isFinishing());
        service.destroy();
    }

    @Test
    public void stopEndsTheUpdateService() {
        BackgroundDfuActivity activity = Robolectric.buildActivity(BackgroundDfuActivity.class).setup().get();
        activity.findViewById(R.id.btnStop).performClick();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(RtkUpdateService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void serviceErrorIsShownOnTheScreen() throws Exception {
        BackgroundDfuActivity activity = Robolectric.buildActivity(BackgroundDfuActivity.class).setup().get();
        DfuConfig config = new DfuConfig();
        config.setAddress(ADDRESS);
        // gone.bin is never written to the cache directory, so the path names a missing file.
        config.setFilePath(new File(activity.getCacheDir(), "gone.bin").getPath());
        ServiceController<RtkUpdateService> service = Robolectric.buildService(RtkUpdateService.class,
                new Intent("rtk_ACTION_START_OTA").putExtra("DFU_CONFIG", config));
        service.create().startCommand(0, 1);
        // The expected text is built by DfuHelperImpl.parseError for ERROR_FILE_NOT_FOUND, so the
        // test does not hard-code its wording.
        String error = DfuHelperImpl.parseError(activity, 1, DfuException.ERROR_FILE_NOT_FOUND);
        MessageView message = activity.findViewById(R.id.mMessageView);
        assertTrue(waitFor(() -> error.equals(message.getMessage().toString())));
        service.destroy();
    }
}
