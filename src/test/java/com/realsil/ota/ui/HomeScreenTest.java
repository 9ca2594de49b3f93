/*
 * Exercises the home screen and the screens it starts. freshPrefs binds the prefs singleton to
 * this test's application with channel 0 saved, so every launch starts on the GATT list. Each test
 * launches MainActivity and drives one part through views, direct menu calls or the shadow's
 * started intents. Covered parts are channel switching and its persistence, list entries, drawer
 * pages, Back with the drawer open, the splash permission flow and the permission cards.
 */
package com.realsil.ota.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.realsil.ota.R;
import com.realsil.ota.function.HidOtaActivity;
import com.realsil.ota.function.HidOtaActivityTest;
import com.realsil.sdk.support.permission.PermissionActivity;
import com.realsil.sdk.support.ui.LocalActivity;
import com.realsil.sdk.support.ui.LocalAssetHtmlActivity;
import com.realsil.sdk.support.view.SettingsItem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import entity.MenuEntity;
import sdk.DfuSdk;

import static org.robolectric.Shadows.shadowOf;

/**
 * The home list and its channel switch, list entries, toolbar menu, drawer pages, Back and
 * the start-up permission flow.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void freshPrefs() {
        // the prefs singleton outlives one test's application: bind it to this one, GATT saved
        DfuSdk.instance = new DfuSdk(RuntimeEnvironment.getApplication());
        DfuSdk.instance.set("rtk_last_ota_channel", 0);
    }

    private static MainActivity launchMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during launch fill the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getTitle().toString();
    }

    private static String entry(MainActivity activity, int index) {
        // The adapter's entities must be MenuEntity, or this cast throws.
        return ((MenuEntity) activity.mAdapter.getEntity(index)).title;
    }

    @Test
    public void channelSwitchShowsEachListAndIsRememberedOnRelaunch() {
        MainActivity activity = launchMain();
        assertEquals(activity.getString(R.string.text_function_test_gatt), title(activity));
        // The GATT list has two entries, and the first is HID.
        assertEquals(2, activity.mAdapter.getItemCount());
        assertEquals("HID", entry(activity, 0));

        // Each channel button swaps the toolbar title and the list in place.
        activity.findViewById(R.id.fabSpp).performClick();
        assertEquals(activity.getString(R.string.text_function_test_spp), title(activity));
        assertEquals("Headset", entry(activity, 0));

        activity.findViewById(R.id.fabUsb).performClick();
        assertEquals(activity.getString(R.string.text_function_test_usb), title(activity));
        assertEquals(2, activity.mAdapter.getItemCount());
        // Switching channels saves it: the last switch, USB, leaves 2 stored.
        assertEquals(2, DfuSdk.instance.getInt("rtk_last_ota_channel", 0));

        // A new MainActivity reads the saved channel and opens on USB.
        MainActivity relaunched = launchMain();
        assertEquals(activity.getString(R.string.text_function_test_usb), title(relaunched));
    }

    @Test
    public void tappingAnEntryOpensItsScreenWithTitle() {
        MainActivity activity = launchMain();
        RecyclerView list = activity.findViewById(R.id.mRecyclerView);
        // Taps row 0 with the HID test's layout-and-click helper.
        HidOtaActivityTest.click(list, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HidOtaActivity.class.getName(), started.getComponent().getClassName());
        // The entry passes its title and the channel's title as extras.
        assertEquals("HID", started.getStringExtra("title"));
        assertEquals(activity.getString(R.string.text_function_test_gatt), started.getStringExtra("subTitle"));
    }

    private static Intent openDrawerPage(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        // Calls the drawer callback directly instead of opening the drawer and tapping the item.
        activity.onNavigationItemSelected(navigationView.getMenu().findItem(itemId));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerHtmlPagesOpenTheirAssets() throws Exception {
        MainActivity activity = launchMain();
        // Each asset file is paired by index with a word its HTML must contain and with the drawer
        // item that opens it.
        String[][] pages = {{"faq.html", "FAQ"}, {"chip.html", "RTL8763B"}, {"user_guide.html", "Upload"}};
        int[] ids = {R.id.nav_faq, R.id.nav_chip, R.id.nav_help};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = openDrawerPage(activity, ids[i]);
            assertEquals(LocalAssetHtmlActivity.class.getName(), intent.getComponent().getClassName());
            String url = intent.getStringExtra("url");
            assertEquals("file:///android_asset/html-en/" + pages[i][0], url);
            // Strips the asset URL prefix to open the same file through AssetManager.
            try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(pages[i][1]));
            }
            LocalAssetHtmlActivity page = Robolectric.buildActivity(LocalAssetHtmlActivity.class, intent).setup().get();
            // The page must load exactly the URL it was given.
            assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        }
    }

    @Test
    public void drawerDeviceInfoShowsTheDeviceTable() {
        MainActivity activity = launchMain();
        Intent intent = openDrawerPage(activity, R.id.nav_device_info);
        assertEquals("rtk.action.local.DEVICE_INFO", intent.getAction());
        LocalActivity page = Robolectric.buildActivity(LocalActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = page.findViewById(R.id.webview);
        // The device table is loaded as data, not as a URL, so getLastLoadData holds the HTML.
        String html = shadowOf(webView).getLastLoadData().data;
        assertTrue(html.contains("Android Version"));
        assertTrue(html.contains("Bluetooth Low Energy"));
    }

    @Test
    public void drawerAboutShowsVersionAndItsRowsAct() {
        MainActivity activity = launchMain();
        Intent intent = openDrawerPage(activity, R.id.nav_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The version row must show this exact version name.
        assertEquals("3.2.24-customer", ((SettingsItem) about.findViewById(R.id.itemVersion)).getSubTitle().toString());

        // Each row must start an intent with its own action: dependence info, chooser and app
        // settings.
        about.findViewById(R.id.itemLibrary).performClick();
        assertEquals("rtk.action.local.DEPENDENCE_INFO", shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.itemShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(about).getNextStartedActivity().getAction());
        about.findViewById(R.id.itemAppInfo).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void backClosesTheDrawerFirst() {
        MainActivity activity = launchMain();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer state changes at once.
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, Back only closes it and the activity stays.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        // Once the drawer is closed, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashAsksForPermissionsAndDenyOffersSettingsOrLeaves() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // The permission request made at start must include fine location.
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        int[] results = new int[asked.length];
        // Only the first result is denied; the rest stay 0, which equals PERMISSION_GRANTED.
        results[0] = PackageManager.PERMISSION_DENIED;
        splash.onRequestPermissionsResult(34, asked, results);
        // The deny must raise a dialog, whose negative button leaves.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        Button cancel = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        Intent started = shadowOf(splash).getNextStartedActivity();
        // Passes if nothing was started or the intent started has no explicit component; it fails
        // only if a specific screen was opened.
        assertTrue(started == null || started.getComponent() == null);
    }

    @Test
    public void splashGoesToMainOnceGranted() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(splash.getApplication()).grantPermissions(asked);
        // All results are 0, which equals PERMISSION_GRANTED, matching the grants just made.
        splash.onRequestPermissionsResult(34, asked, new int[asked.length]);
        // Moves the shadow clock 1 s so the delayed start of MainActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionActivityShowsItsCards() {
        // Indicator 3 must make both the background running card and the battery optimization card
        // visible.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PermissionActivity.class).putExtra("indicator", 3);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backgroundRunningCardView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.batteryOptimizationCardView).getVisibility());
        String location = ((Button) activity.findViewById(R.id.btnSetLocation)).getText().toString();
        // Either label passes, since the location switch text depends on the environment's state.
        assertTrue(location.equals(activity.getString(R.string.rtk_switchTextOn))
                || location.equals(activity.getString(R.string.rtk_switchTextOff)));
    }
}
