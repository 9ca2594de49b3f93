/*
 * Shows DeviceInfoFragment under a toolbar that has an up arrow and the device info title. The
 * device-info action and any other action both build the same transaction, so the device info
 * screen is always the one shown.
 */
package com.realsil.sdk.support.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.realsil.sdk.support.base.BaseActivity;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import app.ui.listeners.BackPressClickListener;

public final class LocalActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutResources.rtk_activity_fragment);
        Intent intent = getIntent();
        // getAction may return null. Calling equals on the literal below sends a null action to
        // the else branch.
        String action = intent.getAction();

        Toolbar toolbar = (Toolbar) findViewById(ResourceIds.toolbar_actionbar);
        toolbar.setTitle(StringRes.rtk_title_device_info);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation arrow gets a listener built with this activity.
        toolbar.setNavigationOnClickListener(new BackPressClickListener(this));

        // Both branches perform an identical replace, so the action only decides whether the title
        // is set a second time.
        if ("rtk.action.local.DEVICE_INFO".equals(action)) {
            toolbar.setTitle(StringRes.rtk_title_device_info);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new DeviceInfoFragment();
            fragment.setArguments(new Bundle());
            // replace runs again on every onCreate, so a recreated activity gets a new fragment in
            // place of any restored one.
            transaction.replace(ResourceIds.fragment_content, fragment,
                    "DeviceInfoFragment").commit();

        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new DeviceInfoFragment();
            fragment.setArguments(new Bundle());
            transaction.replace(ResourceIds.fragment_content, fragment,
                    "DeviceInfoFragment").commit();
        }
    }
}
