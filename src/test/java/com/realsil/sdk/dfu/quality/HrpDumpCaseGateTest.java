/*
 * Drives four screens and checks that each one, opened by a plain intent, shows the certification
 * dialog before anything else; a fifth test only checks that the HRS server screen inflates its
 * layout. Setup turns on Bluetooth LE and binds a real HrpService binder, and teardown destroys
 * that same service. checkGate runs one fixed sequence per screen: open, enter a wrong code,
 * submit, then cancel. It idles the main looper after each step so that posted dialog and toast
 * work has run before the asserts.
 */
package com.realsil.sdk.dfu.quality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.realsil.sdk.dfu.quality.CertificationDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.automator.CaseActivity;
import com.realsil.sdk.dfu.quality.dump.SppDumpActivity;
import com.realsil.sdk.dfu.quality.hrp.base.HrpService;
import com.realsil.sdk.dfu.quality.hrp.gatt.GattHrpActivity;
import com.realsil.sdk.dfu.quality.hrp.spp.SppHrpActivity;
import com.realsil.sdk.dfu.quality.hrs.HrsServerActivity;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * The HRP, dump and automator screens open by intent behind the certification
 * dialog, which refuses a wrong code and leaves on Cancel; the HRS screen shows its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class HrpDumpCaseGateTest {
    private ServiceController<HrpService> hrpService;

    @Before
    public void bluetoothOn() {
        // The LE feature flag and the enabled adapter are set here, before any screen is built in
        // the test methods.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric answers bindService with a null binder unless given one (the platform never does):
        // the HRP screens would then rebind forever. Bind the real HrpService, as Android would.
        hrpService = Robolectric.buildService(HrpService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HrpService.class),
                hrpService.get().onBind(null));
    }

    @After
    public void stopHrpService() {
        hrpService.destroy();
    }

    /**
     * Builds and resumes the given screen, then requires a dialog fragment under the tag
     * "CertificationDialogFragment"; the screen's simple name is the assert message, so a failure
     * names the screen.
     */
    private void checkGate(Class<? extends FragmentActivity> screen) {
        FragmentActivity activity = Robolectric.buildActivity(screen).setup().get();
        // Runs pending main-thread work so the dialog fragment's transaction is committed before
        // the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        CertificationDialogFragment gate = (CertificationDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("CertificationDialogFragment");
        assertNotNull(screen.getSimpleName(), gate);
        Dialog dialog = gate.getDialog();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.etCertificationCode)).setText("123456");
        dialog.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wrong certification code", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(QualityPrefHelper.getInstance().isCertified());

        // Cancel on the still-open dialog must finish the host screen.
        dialog.findViewById(R.id.btnCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gattHrpScreenIsGated() {
        checkGate(GattHrpActivity.class);
    }

    @Test
    public void sppHrpScreenIsGated() {
        checkGate(SppHrpActivity.class);
    }

    @Test
    public void dumpScreenIsGated() {
        checkGate(SppDumpActivity.class);
    }

    @Test
    public void automatorScreenIsGated() {
        checkGate(CaseActivity.class);
    }

    @Test
    public void hrsServerShowsItsLayout() {
        Activity activity = Robolectric.buildActivity(HrsServerActivity.class).setup().get();
        // Exactly one child under the content root shows that the screen set its content view.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }
}
