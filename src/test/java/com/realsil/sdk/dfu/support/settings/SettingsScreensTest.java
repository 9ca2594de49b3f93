/*
 * Exercises the settings screens: the DFU settings activity, whose tabs follow an indicator mask
 * in its intent, and the preferences behind those tabs, read back through SettingsHelper and
 * ScanSettingsPrefs. Setup rebinds both singletons to the current test's application before each
 * test. openDfuSettings, tabs, page, clickForDialog and ok are small shared steps: open a screen
 * for a mask, join its tab titles, fetch one pager page, open a preference's dialog by the
 * preference library's dialog tag, and press its positive button. Other tests cover the support
 * settings actions, the settings sheet and the debugger screens.
 */
package com.realsil.sdk.dfu.support.settings;

import static com.realsil.ota.function.HidOtaActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.ota.R;
import com.realsil.sdk.support.settings.DevelopmentPreferenceFragment;
import com.realsil.sdk.support.settings.RtkListPreference;
import com.tordalia.sdk.support.debugger.DebuggerSettingsActivity;
import com.tordalia.sdk.support.debugger.DevelopmentSettingsDashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import settings.ScanSettingsPrefs;

/**
 * The DFU settings tabs, values read back through SettingsHelper, the AES key dialog,
 * developer options, the scan-filter screen and the debugger screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Tag under which the preference fragments' dialogs are looked up in the activity's fragment
     * manager.
     */
    private static final String DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    @Before
    public void bindPrefsToThisApplication() {
        // the singletons outlive one test's application
        ScanSettingsPrefs.instance = new ScanSettingsPrefs(RuntimeEnvironment.getApplication(), false);
        // The instance is cleared before initialize, so the helper read by the tests belongs to
        // this test's application.
        SettingsHelper.instance = null;
        SettingsHelper.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the DFU settings activity with the given mask in EXTRA_KEY_PREFERENCES_INDICATOR and
     * resumes it, then calls idle() before any page is looked up.
     */
    private static SettingsActivity openDfuSettings(int indicator) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_KEY_PREFERENCES_INDICATOR, indicator);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Joins tab titles with "|": three tabs give "DFU|DFU advanced|GATT", and no tabs give "".
     */
    private static String tabs(SettingsActivity activity) {
        TabLayout tabLayout = activity.findViewById(R.id.mTabLayout);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            sb.append(i == 0 ? "" : "|").append(tabLayout.getTabAt(i).getText());
        }
        return sb.toString();
    }

    private static PreferenceFragmentCompat page(SettingsActivity activity, int index) {
        // Takes the page straight from the activity's pager adapter, indexed in tab order.
        return (PreferenceFragmentCompat) activity.pagerAdapter.getItem(index);
    }

    /**
     * Clicks the preference, then requires a dialog fragment under DIALOG_TAG and returns its
     * AlertDialog; fails at once if none is found.
     */
    private static AlertDialog clickForDialog(FragmentActivity activity, Preference preference) {
        preference.performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        assertNotNull(dialog);
        return (AlertDialog) dialog.getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void drawerMaskShowsTheDeveloperTab() {
        // Mask 256 shows only the developer tab, so that page sits at index 0.
        SettingsActivity activity = openDfuSettings(256);
        assertEquals("Developer options", tabs(activity));
        DevelopmentPreferenceFragment developer = (DevelopmentPreferenceFragment) page(activity, 0);
        // Debug starts on; turning it off must reach ScanSettingsPrefs and disable the log-level
        // choice.
        SwitchPreference debug = developer.findPreference("rtk_switch_debug");
        assertTrue(debug.isChecked());
        debug.performClick();
        idle();
        assertFalse(ScanSettingsPrefs.instance.isDebugEnabled());
        assertFalse(developer.findPreference("rtk_debug_log_level").isEnabled());
        // the dump helper app is not installed: its switch stays off
        assertFalse(developer.findPreference("rtk_switch_dump_hci").isEnabled());
    }

    @Test
    public void otaScreenMasksShowTheirTabs() {
        // a new install: the empty uuid and key mean "none", show as empty and raise no toast
        SettingsActivity gatt = openDfuSettings(7);
        // Mask 7 gives three tabs; per the asserts below, 3 gives only the first two, while 11 and
        // 19 add SPP or USB GATT in place of GATT.
        assertEquals("DFU|DFU advanced|GATT", tabs(gatt));
        ((ViewPager) gatt.findViewById(R.id.mViewPager)).setCurrentItem(2);
        // The GATT page is brought up first, so that the no-toast check also covers the UUID field
        // on that page.
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", page(gatt, 1).findPreference("rtk_dfu_ota_service_uuid").getSummary().toString());
        assertEquals("", page(gatt, 1).findPreference("rtk_dfu_aes_key").getSummary().toString());
        // The UUID key exists on both the advanced page at index 1 and the GATT page at index 2,
        // and each shows an empty summary.
        EditTextPreference uuid = page(gatt, 2).findPreference("rtk_dfu_ota_service_uuid");
        assertEquals("", uuid.getSummary().toString());
        // a wrong uuid is refused; a set one can go back to none
        assertFalse(uuid.callChangeListener("not-a-uuid"));
        assertEquals("非法的uuid", ShadowToast.getTextOfLatestToast());
        assertTrue(uuid.callChangeListener("0000d0ff-3c17-d293-8e48-14fe2e4da212"));
        assertTrue(uuid.callChangeListener(""));

        assertEquals("DFU|DFU advanced", tabs(openDfuSettings(3)));
        assertEquals("DFU|DFU advanced|SPP", tabs(openDfuSettings(11)));
        assertEquals("DFU|DFU advanced|USB GATT", tabs(openDfuSettings(19)));
    }

    @Test
    public void switchListAndEditTextAreReadBackThroughSettingsHelper() {
        // Mask 1 shows only the DFU page, at index 0.
        SettingsActivity activity = openDfuSettings(1);
        PreferenceFragmentCompat dfu = page(activity, 0);
        SettingsHelper helper = SettingsHelper.getInstance();

        assertTrue(helper.isDfuVersionCheckEnabled());
        ((SwitchPreference) dfu.findPreference("switch_dfu_version_check")).performClick();
        idle();
        // The switch starts on; one click turns it off in SettingsHelper and disables the mode
        // list that depends on it.
        assertFalse(helper.isDfuVersionCheckEnabled());
        assertFalse(dfu.findPreference("dfu_version_check_mode").isEnabled());

        RtkListPreference mode = dfu.findPreference("dfu_version_check_mode");
        // List value "1" must read back as mode 1, with the summary "Any version".
        mode.setValue("1");
        assertEquals(1, helper.getDfuVersionCheckMode());
        assertEquals("Any version", mode.getSummary().toString());

        EditTextPreference suffix = dfu.findPreference("rtk_dfu_file_suffix");
        assertEquals("bin", helper.getFileSuffix());
        // The default suffix is "bin"; typing "zip" in the dialog's edit field and pressing OK
        // stores it and shows it as the summary.
        AlertDialog dialog = clickForDialog(activity, suffix);
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("zip");
        ok(dialog);
        assertEquals("zip", helper.getFileSuffix());
        assertEquals("zip", suffix.getSummary().toString());
        // an empty suffix is refused
        assertFalse(suffix.callChangeListener(""));
    }

    @Test
    public void aesKeyDialogKeepsA32ByteKeyAndRefusesAWrongOne() {
        // Mask 2 puts the advanced page first, at index 0.
        SettingsActivity activity = openDfuSettings(2);
        PreferenceFragmentCompat advanced = page(activity, 0);
        EncryptPreference key = advanced.findPreference("rtk_dfu_aes_key");

        AlertDialog dialog = clickForDialog(activity, key);
        StringBuilder expected = new StringBuilder();
        // Fills fields key0 to key31 with i*7 as two hex digits: i=1 gives "07" and i=31 gives
        // 217, "D9". The 32 pairs make a 64-character key that must come back from SettingsHelper,
        // from the preference value and from the summary.
        for (int i = 0; i < 32; i++) {
            String b = String.format("%02X", i * 7);
            expected.append(b);
            ((EditText) dialog.findViewById(getKeyId(i))).setText(b);
        }
        ok(dialog);
        assertEquals(expected.toString(), SettingsHelper.getInstance().getDfuAesKey());
        assertEquals(expected.toString(), key.getValue());
        assertEquals(expected.toString(), key.getSummary().toString());

        // 31 bytes: refused, the kept key stays
        dialog = clickForDialog(activity, key);
        ((EditText) dialog.findViewById(getKeyId(31))).setText("");
        // Pressing OK with one field empty must raise the refusal toast and leave the 64-character
        // key stored.
        ok(dialog);
        assertEquals("非法的key", ShadowToast.getTextOfLatestToast());
        assertEquals(expected.toString(), SettingsHelper.getInstance().getDfuAesKey());

        // the dialog opens again filled with the kept key
        dialog = clickForDialog(activity, key);
        // The last field is refilled with the kept key's last two characters, "D9".
        assertEquals(expected.substring(62), ((EditText) dialog.findViewById(getKeyId(31))).getText().toString());
    }

    /**
     * Resolves the view id named "key" plus the index through the application's resources; returns
     * 0 if no such id exists.
     */
    private static int getKeyId(int i) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("key" + i, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void supportSettingsActionsOpenTheirScreens() {
        // Each action selects a page of the support SettingsActivity: DEVELOPER_OPTIONS must add a
        // DevelopmentPreferenceFragment and BT_SCAN_FILTER the scan-filter fragment, each under
        // its class name as tag.
        Intent intent = new Intent("rtk.action.settings.DEVELOPER_OPTIONS").setClass(RuntimeEnvironment.getApplication(),
                com.realsil.sdk.support.settings.SettingsActivity.class);
        FragmentActivity developer = Robolectric.buildActivity(com.realsil.sdk.support.settings.SettingsActivity.class, intent)
                .setup().get();
        idle();
        assertTrue(developer.getSupportFragmentManager().findFragmentByTag("DevelopmentPreferenceFragment")
                instanceof DevelopmentPreferenceFragment);

        intent = new Intent("rtk.action.settings.BT_SCAN_FILTER").setClass(RuntimeEnvironment.getApplication(),
                com.realsil.sdk.support.settings.SettingsActivity.class);
        FragmentActivity filter = Robolectric.buildActivity(com.realsil.sdk.support.settings.SettingsActivity.class, intent)
                .setup().get();
        idle();
        Fragment fragment = filter.getSupportFragmentManager().findFragmentByTag("ScannerFilterPreferenceFragment");
        assertNotNull(((PreferenceFragmentCompat) fragment).findPreference("rtk_edittext_bt_scan_filter_name"));
    }

    @Test
    public void settingsSheetShowsTestParametersForBbproDevices() {
        // A resumed support SettingsActivity hosts the sheet shown below.
        FragmentActivity host = Robolectric.buildActivity(com.realsil.sdk.support.settings.SettingsActivity.class).setup().get();
        OtaDeviceInfo info = new OtaDeviceInfo();
        // With protocol type 17 and spec version 6, the sheet's first page must be "Test
        // parameters".
        info.protocolType = 17;
        info.specVersion = 6;
        SettingsDialogFragment sheet = SettingsDialogFragment.getInstance(null, "Pressure", "device", info);
        sheet.show(host.getSupportFragmentManager(), "SettingsDialogFragment");
        idle();
        assertEquals("Test parameters", sheet.pagerAdapter.getPageTitle(0));
        TestParamsSettingsFragment params = (TestParamsSettingsFragment) sheet.pagerAdapter.getItem(0);
        // The stress-test switch starts off and reads back as on right after the click, with no
        // idle in between.
        assertFalse(SettingsHelper.getInstance().isTestParamsStressTestEnabled());
        ((SwitchPreference) params.findPreference("switch_test_params_stress_test")).performClick();
        assertTrue(SettingsHelper.getInstance().isTestParamsStressTestEnabled());
    }

    @Test
    public void debuggerScreensOpen() {
        // The info list must hold five entries, the first starting with "SDK codename", and the
        // button must start the system's application details settings.
        DebuggerSettingsActivity info = Robolectric.buildActivity(DebuggerSettingsActivity.class).setup().get();
        ListView list = info.findViewById(R.id.infoList);
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("SDK codename"));
        info.findViewById(R.id.openSettingsButton).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(info).getNextStartedActivity().getAction());

        DevelopmentSettingsDashboardActivity dashboard =
                Robolectric.buildActivity(DevelopmentSettingsDashboardActivity.class).setup().get();
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) dashboard.getSupportFragmentManager()
                .findFragmentByTag("DevelopmentPreferenceFragment");
        SwitchPreference debug = fragment.findPreference("rtk_switch_debug");
        // One click on the dashboard's debug switch; whatever state the switch ends in must match
        // ScanSettingsPrefs.
        debug.performClick();
        idle();
        assertEquals(debug.isChecked(), ScanSettingsPrefs.instance.isDebugEnabled());
    }
}
