/*
 * Shows a screen that reports and links to system states an app relies on: location,
 * notifications, and optionally background running and battery optimization. onCreate reads an
 * "indicator" bit mask and a "title" from the launching intent and decides which cards are
 * visible. It wires each button to a SettingsClickListener with an action id, then creates the
 * main-thread MessageHandler and registers a receiver for location mode changes. onResume
 * refreshes the on/off text and colour of the location and notification buttons each time the
 * screen comes back from a settings page. The receiver pushes later location changes through the
 * handler as message 1 (on) or 2 (off), and onDestroy unregisters the receiver and clears the
 * handler.
 */
package com.realsil.sdk.support.permission;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;
import app.res.ColorResources;
import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;
import app.util2.LogUtil;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.base.BaseActivity;

import java.util.HashMap;

public final class PermissionActivity extends BaseActivity {
    public static final int defaultIndex = 0;
    // Bit 1 shows the background running card, bit 2 the battery optimization card
    public int indicatorFlags;
    public Toolbar toolbar;
    /**
     * Registered in onCreate without a handler, so onReceive runs on the main thread; only the
     * location mode change action is acted on.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(intent, "intent");
            if (Intrinsics.areEqual(LocationManager.MODE_CHANGED_ACTION, intent.getAction())) {
                PermissionActivity permissionActivity = PermissionActivity.this;
                int defaultIndex = PermissionActivity.defaultIndex;
                boolean isLocationEnabled = permissionActivity.isLocationEnabled();
                // Updates are posted only while hasActiveDisplay() is true; the handler then
                // rewrites the location button text.
                if (PermissionActivity.this.hasActiveDisplay()) {
                    if (isLocationEnabled) {
                        Handler handler = PermissionActivity.this.messageHandler;
                        Intrinsics.checkNotNull(handler);
                        handler.sendEmptyMessage(1);
                    } else {
                        Handler handler = PermissionActivity.this.messageHandler;
                        Intrinsics.checkNotNull(handler);
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }
    };
    /**
     * Volatile because onDestroy replaces it with null while the receiver reads it. It is created
     * before the receiver is registered, so the receiver never sees it unset before teardown.
     */
    public volatile MessageHandler messageHandler;
    /**
     * Created lazily by findCachedViewById; maps view ids to the views found for them.
     */
    public HashMap viewCache;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For REQUEST_CODE_ENABLE_BT, RESULT_OK shows a toast, and any other result shows a toast
        // and closes the activity. Other request codes only reach super.
        if (requestCode == REQUEST_CODE_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                showShortToast(StringRes.rtksdk_toast_bt_enable);
            } else {
                showShortToast(StringRes.rtksdk_toast_bt_not_enable);
                finish();
            }
        }
        // super runs after the branch, so it also sees the enable result even when finish() was
        // called.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        String stringExtra;
        super.onCreate(bundle);
        // The layout must be set before any findCachedViewById call, since the cache keeps
        // whatever findViewById returns.
        setContentView(LayoutResources.rtk_support_activity_permission);
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 0, which hides both optional cards. Example: indicator 3 sets
            // bits 1 and 2 and shows both cards; indicator 2 shows only the battery card, and only
            // on API 23 or later.
            this.indicatorFlags = intent.getIntExtra("indicator", 0);
            stringExtra = intent.getStringExtra("title");
        } else {
            // Without an intent the toolbar gets a null title and the flags keep their default of
            // 0.
            stringExtra = null;
        }
        this.toolbar = (Toolbar) findViewById(ResourceIds.toolbar_actionbar);
        if (this.toolbar != null) {
            this.toolbar.setTitle(stringExtra);
            setSupportActionBar(this.toolbar);
            if (getSupportActionBar() != null) {
                ActionBar supportActionBar = getSupportActionBar();
                Intrinsics.checkNotNull(supportActionBar);
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
            // Action 0 makes the navigation icon behave like back.
            this.toolbar.setNavigationOnClickListener(new SettingsClickListener(0, this));
        }
        // Only when the background card is shown does its button get a listener.
        if ((this.indicatorFlags & 1) == 1) {
            MaterialCardView materialCardView = (MaterialCardView) findCachedViewById(ResourceIds.backgroundRunningCardView);
            Intrinsics.checkExpressionValueIsNotNull(materialCardView, "backgroundRunningCardView");
            materialCardView.setVisibility(View.VISIBLE);
            ((MaterialButton) findCachedViewById(ResourceIds.btnSetBackgroundRunning)).setOnClickListener(new SettingsClickListener(1, this));
        } else {
            MaterialCardView materialCardView = (MaterialCardView) findCachedViewById(ResourceIds.backgroundRunningCardView);
            Intrinsics.checkExpressionValueIsNotNull(materialCardView, "backgroundRunningCardView");
            materialCardView.setVisibility(View.GONE);
        }
        // Battery optimization exemption exists only from API 23, so below that the card is always
        // hidden whatever bit 2 says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((this.indicatorFlags & 2) == 2) {
                MaterialCardView materialCardView = (MaterialCardView) findCachedViewById(ResourceIds.batteryOptimizationCardView);
                Intrinsics.checkExpressionValueIsNotNull(materialCardView, "batteryOptimizationCardView");
                materialCardView.setVisibility(View.VISIBLE);
            } else {
                MaterialCardView materialCardView = (MaterialCardView) findCachedViewById(ResourceIds.batteryOptimizationCardView);
                Intrinsics.checkExpressionValueIsNotNull(materialCardView, "batteryOptimizationCardView");
                materialCardView.setVisibility(View.GONE);
            }
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as not exempt, so the request button is shown.
            boolean isIgnoringBatteryOptimizations = powerManager != null ? powerManager.isIgnoringBatteryOptimizations(getPackageName()) : false;
            // Already exempt means there is nothing to request, so the button is hidden even
            // though the card may still be visible.
            if (isIgnoringBatteryOptimizations) {
                Button button = (MaterialButton) findCachedViewById(ResourceIds.btnSetBatteryOptimize);
                Intrinsics.checkExpressionValueIsNotNull(button, "btnSetBatteryOptimize");
                button.setVisibility(View.GONE);
            } else {
                Button button = (MaterialButton) findCachedViewById(ResourceIds.btnSetBatteryOptimize);
                Intrinsics.checkExpressionValueIsNotNull(button, "btnSetBatteryOptimize");
                button.setVisibility(View.VISIBLE);
                ((MaterialButton) findCachedViewById(ResourceIds.btnSetBatteryOptimize)).setOnClickListener(new SettingsClickListener(2, this));
            }
        } else {
            MaterialCardView materialCardView = (MaterialCardView) findCachedViewById(ResourceIds.batteryOptimizationCardView);
            Intrinsics.checkExpressionValueIsNotNull(materialCardView, "batteryOptimizationCardView");
            materialCardView.setVisibility(View.GONE);
        }
        // The location and notification buttons are wired on every launch; their labels are filled
        // in by onResume.
        Button locationButton = (MaterialButton) findCachedViewById(ResourceIds.btnSetLocation);
        Intrinsics.checkNotNull(locationButton);
        locationButton.setOnClickListener(new SettingsClickListener(3, this));
        Button notificationButton = (MaterialButton) findCachedViewById(ResourceIds.btnSetNotification);
        Intrinsics.checkNotNull(notificationButton);
        notificationButton.setOnClickListener(new SettingsClickListener(4, this));
        // Created before the receiver is registered, since onReceive dereferences it.
        this.messageHandler = new MessageHandler(getMainLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(this.locationReceiver, intentFilter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the error is logged so the rest of teardown still runs.
        try {
            unregisterReceiver(this.locationReceiver);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
        if (this.messageHandler != null) {
            Handler handler = this.messageHandler;
            Intrinsics.checkNotNull(handler);
            // A null token removes every pending message and callback, so none reaches the views
            // of a destroyed activity.
            handler.removeCallbacksAndMessages((Object) null);
            this.messageHandler = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkParameterIsNotNull(menuItem, "item");
        // Returns true for every item, so all menu selections are consumed here without any
        // action.
        menuItem.getItemId();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the buttons reflect changes made in the settings screens opened
        // from here.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = false;
        if (locationManager != null) {
            // From API 28 LocationManager reports the overall location switch. Before that,
            // location counts as on when either the GPS or the network provider is enabled. A null
            // LocationManager leaves it off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationEnabled = locationManager.isLocationEnabled();
            } else {
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (gpsEnabled) {
                    locationEnabled = true;
                } else if (networkEnabled) {
                    locationEnabled = true;
                }
            }
        }
        // On shows the on string in green and off shows the off string in red; the notification
        // button below follows the same scheme.
        if (locationEnabled) {
            ((MaterialButton) findCachedViewById(ResourceIds.btnSetLocation)).setText(StringRes.rtk_switchTextOn);
            ((MaterialButton) findCachedViewById(ResourceIds.btnSetLocation)).setTextColor(ContextCompat.getColor(this, ColorResources.material_green_500));
        } else {
            ((MaterialButton) findCachedViewById(ResourceIds.btnSetLocation)).setText(StringRes.rtk_switchTextOff);
            ((MaterialButton) findCachedViewById(ResourceIds.btnSetLocation)).setTextColor(ContextCompat.getColor(this, ColorResources.material_red_500));
        }
        // The notification state comes from NotificationManagerCompat, which also covers older API
        // levels; the early return skips the off branch.
        if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
            ((MaterialButton) findCachedViewById(ResourceIds.btnSetNotification)).setText(StringRes.rtk_switchTextOn);
            ((MaterialButton) findCachedViewById(ResourceIds.btnSetNotification)).setTextColor(ContextCompat.getColor(this, ColorResources.material_green_500));
            return;
        }
        ((MaterialButton) findCachedViewById(ResourceIds.btnSetNotification)).setText(StringRes.rtk_switchTextOff);
        ((MaterialButton) findCachedViewById(ResourceIds.btnSetNotification)).setTextColor(ContextCompat.getColor(this, ColorResources.material_red_500));
    }

    // Looks a view up once and caches it by id
    public View findCachedViewById(int id) {
        // Created on first use.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A cached null counts as a miss, so an id that was not found is looked up again on the
        // next call.
        if (view != null) {
            return view;
        }
        // Non-null results stay cached for the activity's life, so a view must not be replaced
        // after its first lookup.
        View findViewById = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }

    /**
     * Bound to the main looper in onCreate, so it may touch views.
     */
    public final class MessageHandler extends Handler {

        public MessageHandler(Looper looper) {
            super(looper);
            Intrinsics.checkNotNull(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Intrinsics.checkParameterIsNotNull(message, "msg");
            int i = message.what;
            // What 1 sets the location button to the on string and what 2 to the off string; any
            // other value is only logged.
            if (i != 1) {
                if (i != 2) {
                    Log.e("PermissionActivity", LogUtil.startBuilder("received an unkown message : ").append(message.what).toString());
                } else {
                    ((MaterialButton) PermissionActivity.this.findCachedViewById(ResourceIds.btnSetLocation)).setText(StringRes.rtk_switchTextOff);
                }
            } else {
                ((MaterialButton) PermissionActivity.this.findCachedViewById(ResourceIds.btnSetLocation)).setText(StringRes.rtk_switchTextOn);
            }
        }
    }
}
