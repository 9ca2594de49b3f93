/*
 * Hosts one settings screen chosen by the launching intent's action. It installs the toolbar as
 * the action bar with an up arrow, then swaps a preference fragment into the content container.
 * The scan filter action shows ScannerFilterPreferenceFragment and the developer options action
 * shows DevelopmentPreferenceFragment, each with its own toolbar title and an empty argument
 * bundle. Any other action, or none, leaves the container empty under the generic settings title.
 */
package com.realsil.sdk.support.settings;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.scanner.ScannerFilterPreferenceFragment;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import settings.BackClickListener;

public class SettingsActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.rtk_activity_settings);

        // A null intent leaves action null. Because equals is called on the string literal, a null
        // action simply matches neither branch below.
        Intent intent = getIntent();
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }

        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.toolbar_actionbar);
        toolbar.setTitle(StringRes.rtk_title_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new BackClickListener(this));

        // Setting the title after setSupportActionBar replaces the generic title set earlier with
        // one specific to the chosen screen.
        if ("rtk.action.settings.BT_SCAN_FILTER".equals(action)) {
            toolbar.setTitle(StringRes.rtk_title_bt_scan_filter);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ScannerFilterPreferenceFragment();
            fragment.setArguments(new Bundle());
            // replace removes any fragment already in fragment_content. This runs on every
            // onCreate, including recreation after a configuration change, so a fresh fragment
            // replaces any restored one. The tag lets it be looked up by name.
            transaction.replace(ResourceIds.fragment_content, fragment, "ScannerFilterPreferenceFragment").commit();
        } else if ("rtk.action.settings.DEVELOPER_OPTIONS".equals(action)) {
            toolbar.setTitle(StringRes.rtk_title_settigns_developer_optoins);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new DevelopmentPreferenceFragment();
            fragment.setArguments(new Bundle());
            int defaultFlag = DevelopmentPreferenceFragment.DEFAULT_FLAG;
            transaction.replace(ResourceIds.fragment_content, fragment, "DevelopmentPreferenceFragment").commit();
        }
    }
}
