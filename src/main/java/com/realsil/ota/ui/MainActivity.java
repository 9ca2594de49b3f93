/*
 * Builds the app's main screen: a toolbar, a navigation drawer and a list of test entries split
 * into three channels, with a floating menu to change the channel. onCreate fills the GATT, SPP
 * and USB entry lists and creates one shared ComnMenuAdapter. It then restores the channel saved
 * in the DfuSdk.instance preferences through switchChannel, which also runs for each channel
 * button click through ChannelClickListener. Drawer items open device info, language-specific HTML
 * help pages, about or settings screens. findCachedViewById keeps each view it finds in a map, and
 * ChannelClickListener uses it too.
 */
package com.realsil.ota.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.realsil.ota.R;
import com.realsil.ota.function.GattDfuActivity;
import com.realsil.ota.function.HeadsetOtaActivity;
import com.realsil.ota.function.HidOtaActivity;
import com.realsil.ota.function.SppDfuActivity;
import com.realsil.ota.function.UsbDfuActivity;
import com.realsil.ota.function.UsbGattDfuActivity;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.preference.BaseSharedPrefes;
import com.realsil.sdk.dfu.quality.dump.SppDumpActivity;
import com.realsil.sdk.dfu.quality.hrp.gatt.GattHrpActivity;
import com.realsil.sdk.dfu.quality.hrp.spp.SppHrpActivity;
import com.realsil.sdk.dfu.quality.pressure.usbgatt.UsbGattPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.BBProGattPresureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.BBproSppPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.GattPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.HeadsetPressureActivity;
import com.realsil.sdk.dfu.quality.pressure.v1.HidPressureActivity;
import com.realsil.sdk.dfu.support.settings.SettingsActivity;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.menu.ComnMenuAdapter;
import com.realsil.sdk.support.ui.LocalActivity;
import com.realsil.sdk.support.ui.LocalAssetHtmlActivity;
import com.realsil.sdk.support.view.LineItemDecoration;

import entity.MenuEntity;
import locale.LocaleUtil;
import menu.MenuClickListener;
import sdk.DfuSdk;
import ota.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate and used by switchChannel and onBackPressed, so neither may run before
     * onCreate.
     */
    public Toolbar mToolbar;
    public DrawerLayout mDrawerLayout;

    /**
     * One adapter serves all three channels; switchChannel only swaps the list it shows.
     */
    public ComnMenuAdapter mAdapter;
    /**
     * Entries for channel 0 (GATT); the next two lists hold channel 1 (SPP) and channel 2 (USB),
     * and onCreate fills all three before the first switchChannel call.
     */
    public ArrayList<MenuEntity> mGattEntities = new ArrayList<>();
    public ArrayList<MenuEntity> mSppEntities = new ArrayList<>();
    public ArrayList<MenuEntity> mUsbEntities = new ArrayList<>();
    /**
     * Accepts 0 for GATT, 1 for SPP and 2 for USB. Each branch sets the toolbar title, stores the
     * value under rtk_last_ota_channel and gives mAdapter the matching list. Any other value
     * matches no branch and changes nothing, so the title and list stay as they were.
     */
    public final void switchChannel(int channel){
        if(channel == 0){
            mToolbar.setTitle(R.string.text_function_test_gatt);
            // The null check only logs a warning and execution continues into the prefs call, so
            // DfuSdk must be initialized before a channel is switched.
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            BaseSharedPrefes prefs = DfuSdk.instance;
            // Saving the choice here is what lets onCreate reopen the last channel on the next
            // start, e.g. a user who picked SPP sees SPP again.
            prefs.set("rtk_last_ota_channel", 0);
            mAdapter.setEntityList(mGattEntities);
        }else if(channel == 1){
            mToolbar.setTitle(R.string.text_function_test_spp);
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            BaseSharedPrefes prefs = DfuSdk.instance;
            prefs.set("rtk_last_ota_channel", 1);
            mAdapter.setEntityList(mSppEntities);
        }else if(channel == 2){
            mToolbar.setTitle(R.string.text_function_test_usb);
            if (DfuSdk.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            BaseSharedPrefes prefs = DfuSdk.instance;
            prefs.set("rtk_last_ota_channel", 2);
            mAdapter.setEntityList(mUsbEntities);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; the default back handling runs only when the drawer is
        // already closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        mToolbar = findViewById(R.id.toolbar_actionbar);

        mToolbar.inflateMenu(R.menu.menu_main);

        // The shared listener returns false for every item, so toolbar menu clicks are not
        // consumed here.
        mToolbar.setOnMenuItemClickListener(MenuItemClickListener.INSTANCE);

        // Provisional title; the switchChannel call at the end of onCreate sets the title of the
        // restored channel.
        mToolbar.setTitle(R.string.text_function_test_gatt);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar so the toolbar shows the drawer toggle; syncState makes
        // the toggle icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item clicks go to onNavigationItemSelected below.
        navigationView.setNavigationItemSelectedListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        // Looked up through the cache, so later findCachedViewById calls with this id reuse the
        // same view.
        RecyclerView recyclerView = (RecyclerView) findCachedViewById(ViewIds.mRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter content changes do not change its own size, so it can
        // skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        recyclerView.addItemDecoration(new LineItemDecoration(this, 1,
                8, 0, R.drawable.divider_block));

        // Created without a list; the switchChannel call after the lists are built supplies the
        // first one.
        mAdapter = new ComnMenuAdapter(this, null);
        // Entry clicks are handled by MenuClickListener, which is given this activity.
        mAdapter.itemClickListener = new MenuClickListener(this);
        recyclerView.setAdapter(mAdapter);

        // gatt
        mGattEntities.add(new MenuEntity("HID",
                getString(R.string.text_function_test_gatt),
                getString(R.string.text_applicable_chip_format, "RTK8762D"),
                HidOtaActivity.class,
                new Bundle(),
                R.mipmap.device_type_remote_control));

        mGattEntities.add(new MenuEntity(getString(R.string.text_function_test),
                "8762A/8762C/8762D/8762E/8752C/8763B",
                getString(R.string.text_applicable_chip_format, "8762A/8762C/8762D/8762E/8752C/8763B"),
                GattDfuActivity.class,
                new Bundle(),
                -1));

        // spp
        mSppEntities.add(new MenuEntity("Headset",
                getString(R.string.text_function_test_spp),
                getString(R.string.text_function_test_spp),
                HeadsetOtaActivity.class, new Bundle(), R.mipmap.device_type_av));

        mSppEntities.add(new MenuEntity(getString(R.string.text_function_test), "8763B",
                getString(R.string.text_applicable_chip_format, "8763B"),
                SppDfuActivity.class, new Bundle(), -1));

        // usb
        mUsbEntities.add(new MenuEntity(getString(R.string.text_function_test), "RTL8763BO",
                getString(R.string.text_applicable_chip_format, "RTL8763BO"),
                UsbDfuActivity.class, new Bundle(), R.mipmap.device_type_usb));
        mUsbEntities.add(new MenuEntity(getString(R.string.text_function_test), "RTL8761BRU",
                getString(R.string.text_applicable_chip_format, "RTL8761BRU"),
                UsbGattDfuActivity.class, new Bundle(), R.mipmap.device_type_usb));

        // Quality test entries
        if ("qc".equals("customer")) {
            // gatt
            mGattEntities.add(new MenuEntity(getString(R.string.text_pressure_test_rcu), "RTK8762D",
                    getString(R.string.text_applicable_chip_format, "RTK8762D"),
                    HidPressureActivity.class, new Bundle(), R.mipmap.device_type_remote_control));

            mGattEntities.add(new MenuEntity(getString(R.string.text_pressure_test), "8762A/8762C/8762D/8762E/8752C",
                    getString(R.string.text_applicable_chip_format, "8762A/8762C/8762D/8762E/8752C"),
                    GattPressureActivity.class, new Bundle(), -1));

            mGattEntities.add(new MenuEntity(getString(R.string.text_pressure_test), "8763B",
                    getString(R.string.text_applicable_chip_format, "8763B"),
                    BBProGattPresureActivity.class, new Bundle(), -1));

            mGattEntities.add(new MenuEntity(getString(R.string.text_quality_hrp_test), "8762A/8762C/8762D/8762E/8752C/8763B",
                    getString(R.string.text_applicable_chip_format, "8762A/8762C/8762D/8762E/8752C/8763B"),
                    GattHrpActivity.class, new Bundle(), -1));

            //spp
            mSppEntities.add(new MenuEntity(getString(R.string.text_pressure_test), "8763B",
                    getString(R.string.text_applicable_chip_format, "8763B"),
                    HeadsetPressureActivity.class, new Bundle(), R.mipmap.device_type_av));

            mSppEntities.add(new MenuEntity(getString(R.string.text_pressure_test), "8763B",
                    getString(R.string.text_applicable_chip_format, "8763B"),
                    BBproSppPressureActivity.class, new Bundle(), -1));

            mSppEntities.add(new MenuEntity(getString(R.string.text_quality_hrp_test), "8762A/8762C/8752C/8763B",
                    getString(R.string.text_automator_test_applicable_chip),
                    SppHrpActivity.class, new Bundle(), -1));

            mSppEntities.add(new MenuEntity(getString(R.string.title_dump), "8763B",
                    getString(R.string.text_quality_spp_dump),
                    SppDumpActivity.class, new Bundle(), -1));


            //usb
            mUsbEntities.add(new MenuEntity(getString(R.string.text_pressure_test), "RTL8761BRU",
                    getString(R.string.text_applicable_chip_format, "RTL8761BRU"),
                    UsbGattPressureActivity.class, new Bundle(), R.mipmap.device_type_usb));
        }
        if (DfuSdk.instance == null) {
            ZLogger.w("not initialized, please call initialize(Context context) first");
        }
        BaseSharedPrefes prefs = DfuSdk.instance;
        // Reads the saved channel, defaulting to 0 so a first start opens on GATT, and applies it;
        // this must come after the three lists are filled and mAdapter exists. The channel buttons
        // are then wired with ChannelClickListener indexes 0, 1 and 2.
        switchChannel(prefs.getInt("rtk_last_ota_channel", 0));
        ((FloatingActionMenu) findCachedViewById(ViewIds.fabChannel)).setClosedOnTouchOutside(true);
        ((FloatingActionButton) findCachedViewById(ViewIds.fabUsb)).setOnClickListener(new ChannelClickListener(0, this));
        ((FloatingActionButton) findCachedViewById(ViewIds.fabGatt)).setOnClickListener(new ChannelClickListener(1, this));
        ((FloatingActionButton) findCachedViewById(ViewIds.fabSpp)).setOnClickListener(new ChannelClickListener(2, this));
    }

    /**
     * Starts the screen for the chosen drawer item, closes the drawer for every item and returns
     * true so the item is treated as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_device_info) {
            Intent intent = new Intent(this, LocalActivity.class);
            // This request to LocalActivity carries an action string and no extras.
            intent.setAction("rtk.action.local.DEVICE_INFO");
            startActivity(intent);
        } else if (id == R.id.nav_faq) {
            Intent intent = new Intent(this, LocalAssetHtmlActivity.class);
            intent.putExtra("url", "file:///android_asset/html-" + LocaleUtil.getLanguageCode() + "/faq.html");
            startActivity(intent);
        } else if (id == R.id.nav_chip) {
            Intent intent = new Intent(this, LocalAssetHtmlActivity.class);
            intent.putExtra("url", "file:///android_asset/html-" + LocaleUtil.getLanguageCode() + "/chip.html");
            startActivity(intent);
        } else if (id == R.id.nav_help) {
            Intent intent = new Intent(this, LocalAssetHtmlActivity.class);
            intent.putExtra("url", "file:///android_asset/html-" + LocaleUtil.getLanguageCode() + "/user_guide.html");
            startActivity(intent);
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_settings) {
            SettingsActivity.Companion.newInstance(this, 256);
        }

        // Runs for any item, including ids not matched above, so the drawer always closes after a
        // selection.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Maps a view id to the view found for it. It is created lazily by findCachedViewById.
     */
    public HashMap findViewCache;

    // Looks up a view by id once and caches it
    public View findCachedViewById(int id) {
        // The map is created on first use, so it stays null until some view is requested.
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        // Ids are boxed as Integer keys; a stored null counts as a miss, so an id with no view in
        // the layout is searched for again on every call.
        View view = (View)this.findViewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.findViewCache.put(id, view);
        }

        return view;
    }
}
