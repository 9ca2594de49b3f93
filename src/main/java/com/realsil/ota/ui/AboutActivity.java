/*
 * Builds an about screen with a toolbar and four settings rows, and routes every click through a
 * ClickListener whose index picks the action, passing this activity as the target. The version row
 * shows a fixed version string as its subtitle.
 */
package com.realsil.ota.ui;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.realsil.ota.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.view.SettingsItem;

public final class AboutActivity extends BaseActivity {

    public static final int PLACEHOLDER = 0;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar_actionbar);
        toolbar.setTitle(R.string.rtk_title_about);
        setSupportActionBar(toolbar);

        //toolbar左上角返回键
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Index 0 makes the toolbar's navigation icon behave like the back button.
        toolbar.setNavigationOnClickListener(new ClickListener(0, this));

        SettingsItem itemVersion = findViewById(R.id.itemVersion);
        SettingsItem itemLibrary = findViewById(R.id.itemLibrary);
        SettingsItem itemShare = findViewById(R.id.itemShare);
        SettingsItem itemAppInfo = findViewById(R.id.itemAppInfo);

        //app版本号
        if ("customerVendorPhone".contains("customer")) {
            itemVersion.setSubTitle("3.2.24-customer");
        } else {
            itemVersion.setSubTitle("3.2.24-customer-366");
        }
        // Indices 1 to 4 must match the switch cases in ClickListener, which casts the target back
        // to AboutActivity in each case.
        itemVersion.setOnClickListener(new ClickListener(1, this));

        //三方库
        itemLibrary.setOnClickListener(new ClickListener(2, this));
        //分享app
        itemShare.setOnClickListener(new ClickListener(3, this));
        //跳转安卓系统设置
        itemAppInfo.setOnClickListener(new ClickListener(4, this));
    }
}
