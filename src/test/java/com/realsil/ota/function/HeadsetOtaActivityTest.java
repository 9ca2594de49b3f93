package com.realsil.ota.function;

import static com.realsil.ota.function.HidOtaActivityTest.*;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothClass;

import com.realsil.ota.R;
import com.realsil.sdk.support.scanner.LegacyScannerActivity;
import com.realsil.sdk.support.view.SettingsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import sdk.DfuSdk;

/** Issue 6: Headset OTA from the SPP list: pick a bonded BR/EDR headset, a firmware file, upload, connect back. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetOtaActivityTest {
    private static final String ADDRESS = "00:11:22:33:44:88";

    @Before
    public void setUp() throws Exception {
        new HidOtaActivityTest().setUp();
    }

    @Test
    public void updatesPickedHeadsetAndConnectsBack() throws Exception {
        DfuSdk.instance.set("rtk_last_ota_channel", 1); // SPP
        DfuSdk.instance.set("switch_dfu_bank_link", true);
        bondedDevice(ADDRESS, "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO);
        HeadsetOtaActivity headset = (HeadsetOtaActivity) openRow(0);
        pickDevice(headset, LegacyScannerActivity.class);
        assertEquals("Headset/" + ADDRESS, ((SettingsItem) headset.findViewById(R.id.mDeviceView)).getSubTitle().toString());
        File image = firmware("headset.bin", 64 * 1024);
        pickFile(headset, image);
        uploadAndConnectBack(headset, image);
    }
}
