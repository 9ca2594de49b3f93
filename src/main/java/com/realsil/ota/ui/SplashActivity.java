/*
 * Shows a splash screen that asks for location, phone state, storage, Wi-Fi, network and internet
 * permissions through BaseActivity as soon as it is created. When BaseActivity calls
 * onPermissionsGranted, it waits one second and then opens MainActivity. Back presses are ignored
 * while the splash is shown.
 */
package com.realsil.ota.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.realsil.ota.R;
import com.realsil.sdk.support.base.BaseActivity;

import java.util.ArrayList;

public final class SplashActivity extends BaseActivity {
    @Override
    public ArrayList<String> getRequestPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);

        return permissions;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // MainActivity is opened only from onPermissionsGranted, so if permissions are not granted
        // the app stays on this screen.
        requestPermissions();
    }

    @Override
    public void onPermissionsGranted() {
        super.onPermissionsGranted();

        // The 1000 ms delay keeps the splash visible for one second after the grant.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                // Skips the transition animation when MainActivity appears.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                // Finishing after startActivity keeps the splash off the back stack, so back from
                // MainActivity does not return here.
                finish();
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the splash screen is shown
    }
}
