/*
 * Hosts a tabbed settings screen whose pages are chosen by a bit mask passed in the starting
 * Intent. onCreate reads the mask, sets up the toolbar with an up arrow that acts as back, and
 * builds paired lists of page fragments and titles, one pair for each set bit. It hands these
 * lists to MyPagerAdapter, which feeds a ViewPager that the TabLayout follows. onStop copies the
 * stored debug setting into the DFU library's static debug flag, and views are looked up through a
 * small id-to-View cache.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.realsil.sdk.dfu.RtkDfu;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.settings.DevelopmentPreferenceFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import settings.ScanSettingsPrefs;

/**
 * Activity that displays all of the application's preferences
 */
public final class SettingsActivity extends BaseActivity {
    /**
     * Intent extra key carrying the page mask; onCreate reads it back with a default of 0.
     */
    public final static String EXTRA_KEY_PREFERENCES_INDICATOR = "preferencesIndicator";

    public final static Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Starts the activity with the given page mask. For example, indicator 5 (1 | 4) opens a
         * screen with the DfuConfigSettingsFragment and GattSettingsFragment pages.
         */
        public final void newInstance(Context context, int indicator) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.putExtra(EXTRA_KEY_PREFERENCES_INDICATOR, indicator);
            context.startActivity(intent);
        }
    }

    /**
     * Static shortcut that behaves the same as Companion.newInstance.
     */
    public static void newInstance(Context context, int indicator) {
        Companion.newInstance(context, indicator);
    }

    // Bit flags choosing which settings pages are shown.
    public int indicator;

    public MyPagerAdapter pagerAdapter;

    @Override // androidx.fragment.app.FragmentActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rtk_dfu_activity_settings);
        Intent intent = getIntent();
        // With no Intent, or no extra, the mask stays 0 and no pages are added, leaving an empty
        // pager.
        if (intent != null) {
            indicator = intent.getIntExtra(EXTRA_KEY_PREFERENCES_INDICATOR, 0);
        }

        int mToolbar = R.id.mToolbar;
        ((Toolbar) findCachedViewById(mToolbar)).setTitle(R.string.rtk_dfu_title_settings);
        setSupportActionBar((Toolbar) findCachedViewById(mToolbar));
        if (getSupportActionBar() != null) {
            ActionBar supportActionBar = getSupportActionBar();
            Intrinsics.checkNotNull(supportActionBar);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((Toolbar) findCachedViewById(mToolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                onBackPressed();
            }
        });
        // Bits 1, 2, 4, 8, 16 and 256 add the DFU config, advanced DFU, GATT, SPP, USB GATT and
        // development pages, and other bits are ignored. Titles and fragments are added in pairs,
        // so index i matches in both lists, and the tab order follows bit order, not the order in
        // which flags were combined.
        ArrayList mFragments = new ArrayList();
        ArrayList mTitles = new ArrayList();
        if ((indicator & 1) == 1) {
            mFragments.add(DfuConfigSettingsFragment.Companion.newInstance());
            mTitles.add(getString(R.string.pref_title_dfu));
        }
        if ((indicator & 2) == 2) {
            mFragments.add(DfuConfigureAdvSettingsFragment.Companion.newInstance());
            mTitles.add(getString(R.string.pref_title_dfu_dev));
        }
        if ((indicator & 4) == 4) {
            mFragments.add(GattSettingsFragment.Companion.newInstance());
            mTitles.add(getString(R.string.pref_title_dfu_config_gatt));
        }
        if ((indicator & 8) == 8) {
            mFragments.add(SppSettingsFragment.Companion.newInstance());
            mTitles.add(getString(R.string.pref_title_dfu_config_spp));
        }
        if ((indicator & 16) == 16) {
            mFragments.add(UsbGattSettingsFragment.Companion.newInstance());
            mTitles.add(getString(R.string.pref_title_dfu_usb_gatt));
        }
        if ((indicator & 256) == 256) {
            DevelopmentPreferenceFragment mFragment = new DevelopmentPreferenceFragment();
            Bundle bundle = new Bundle();
            mFragment.setArguments(bundle);
            mFragments.add(mFragment);
            mTitles.add(getString(R.string.rtk_title_settigns_developer_optoins));
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(supportFragmentManager, "supportFragmentManager");
        pagerAdapter = new MyPagerAdapter(supportFragmentManager, mTitles, mFragments);
        ViewPager mViewPager = (ViewPager) findCachedViewById(R.id.mViewPager);
        Intrinsics.checkNotNullExpressionValue(mViewPager, "mViewPager");
        mViewPager.setAdapter(pagerAdapter);
        ((TabLayout) findCachedViewById(R.id.mTabLayout)).setupWithViewPager(mViewPager, true);
    }

    public final class MyPagerAdapter extends FragmentPagerAdapter {
        public final List<String> titles;
        public final List<Fragment> fragments;

        public MyPagerAdapter(FragmentManager fragmentManager, List<String> mTitles, List<? extends Fragment> mFragments) {
            // Mode 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
            // visible page is resumed.
            super(fragmentManager, 1);
            Intrinsics.checkNotNullParameter(fragmentManager, "fm");
            Intrinsics.checkNotNullParameter(mTitles, "mTitles");
            Intrinsics.checkNotNullParameter(mFragments, "mFragments");
            titles = mTitles;
            fragments = (List<Fragment>) mFragments;
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public int getCount() {
            return fragments.size();
        }

        @Override // androidx.fragment.app.FragmentPagerAdapter
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override // androidx.viewpager.widget.PagerAdapter
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside titles; with the paired lists built in onCreate it
            // simply equals position.
            return titles.get(position % titles.size());
        }
    }

    /**
     * Runs each time the screen stops, so RtkDfu.DEBUG_ENABLE matches the debug setting saved
     * through ScanSettingsPrefs once the user leaves; a null shared instance throws.
     */
    @Override // androidx.fragment.app.FragmentActivity
    public void onStop() {
        super.onStop();
        ScanSettingsPrefs scanSettingsPrefs = ScanSettingsPrefs.instance;
        Intrinsics.checkNotNull(scanSettingsPrefs);
        RtkDfu.DEBUG_ENABLE = scanSettingsPrefs.isDebugEnabled();
    }

    public HashMap findViewCache;

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Looks up through the activity's findViewById, so it must be called after setContentView,
     * which onCreate does first. A view looked up earlier would come back null.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.findViewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }
}
