/*
 * Builds the scanner settings screen. It sets up a toolbar as the action bar, with an up arrow and
 * a navigation listener. Only when the launching intent carries the scan-filter action does it
 * retitle the toolbar and place the filter preference fragment into the content container.
 */
package com.realsil.sdk.support.scanner;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.realsil.sdk.support.base.BaseActivity;

import listeners.ScannerNavigationClickListener;

import resources.ScannerIds;
import resources.ScannerLayouts;
import resources.ScannerStrings;

public class ScannerSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ScannerLayouts.rtk_activity_settings);

        Intent intent = getIntent();
        // Stays null when there is no intent, so the literal-first equals check below is false and
        // no fragment is added.
        String action = null;
        if (null != intent) {
            action = intent.getAction();
        }

        final Toolbar toolbar = findViewById(ScannerIds.toolbar_actionbar);
        toolbar.setTitle(ScannerStrings.rtk_title_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new ScannerNavigationClickListener(this));

        // Any other action leaves the content container empty under the general settings title.
        if ("rtk.action.settings.BT_SCAN_FILTER".equals(action)) {
            toolbar.setTitle(ScannerStrings.rtk_title_bt_scan_filter);
            Fragment fragment = new ScannerFilterPreferenceFragment();
            fragment.setArguments(new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(ScannerIds.fragment_content, fragment, "ScannerFilterPreferenceFragment")
                    .commit();
        }
    }
}
