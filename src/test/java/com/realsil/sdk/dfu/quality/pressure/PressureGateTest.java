/*
 * Runs the same certification check on six pressure screens in one loop. Each screen is built by
 * intent and its dialog is found by tag; a wrong code is submitted and then Cancel is pressed.
 * Every assert carries the screen's simple name, so a failure names the screen. The toast shadow
 * is reset at the top of each pass, so the toast checked belongs to that screen.
 */
package com.realsil.sdk.dfu.quality.pressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.pressure.usbgatt.UsbGattPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.BBProGattPresureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.BBproSppPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.GattPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.HeadsetPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.HidPressureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;

/** Each pressure screen opened by intent asks for the certification code, refuses a wrong one and leaves on Cancel. */
@RunWith(RobolectricTestRunner.class)
public class PressureGateTest {

    @Test
    public void pressureScreensAreGated() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        for (Class<? extends FragmentActivity> screen : java.util.Arrays.asList(HidPressureActivity.class,
                GattPressureActivity.class, BBProGattPresureActivity.class, HeadsetPressureActivity.class,
                BBproSppPressureActivity.class, UsbGattPressureActivity.class)) {
            // Without this reset, a toast from the previous screen would satisfy the wrong-code
            // check below.
            ShadowToast.reset();
            FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("CertificationDialogFragment")).getDialog();
            String name = screen.getSimpleName();
            assertTrue(name, dialog.isShowing());
            // Submit starts disabled while the code field is empty.
            assertFalse(name, dialog.findViewById(R.id.btnSubmit).isEnabled());

            ((EditText) dialog.findViewById(R.id.etCertificationCode)).setText("0000");
            dialog.findViewById(R.id.btnSubmit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, "Wrong certification code", ShadowToast.getTextOfLatestToast());
            assertTrue(name, dialog.isShowing());
            assertFalse(name, activity.isFinishing());

            // Cancel must finish this screen before the next one is built.
            dialog.findViewById(R.id.btnCancel).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(name, activity.isFinishing());
        }
    }
}
