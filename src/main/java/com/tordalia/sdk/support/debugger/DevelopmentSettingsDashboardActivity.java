/*
 * Opens the developer options screen. It sets the layout and makes the toolbar the action bar,
 * with an up arrow and a navigation listener. It then places a DevelopmentPreferenceFragment in
 * the content container, tagged with the fragment's simple class name.
 */
package com.tordalia.sdk.support.debugger;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.realsil.sdk.support.base.BaseActivity;

import debugger.DashboardNavigationClickListener;
import debugger.DebuggerIds;
import debugger.DebuggerLayouts;
import debugger.DebuggerStrings;

public class DevelopmentSettingsDashboardActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DebuggerLayouts.rtk_debugger_activity_development_settings);
        Intent intent = getIntent();
        if (intent != null) {
            intent.getAction();
        }

        Toolbar toolbar = findViewById(DebuggerIds.toolbar_actionbar);
        toolbar.setTitle(DebuggerStrings.rtk_support_debugger_title_development_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new DashboardNavigationClickListener(this));

        // This title replaces the one set on the toolbar before setSupportActionBar.
        toolbar.setTitle(DebuggerStrings.rtk_title_settigns_developer_optoins);
        Fragment fragment = new DevelopmentPreferenceFragment();
        fragment.setArguments(new Bundle());
        // replace removes any fragment already in the container, so after the activity is
        // recreated the container holds one fragment, not two.
        getSupportFragmentManager().beginTransaction()
                .replace(DebuggerIds.fragment_content,
                        fragment,
                        DevelopmentPreferenceFragment.class.getSimpleName())
                .commit();
    }
}
