/*
 * Base activity gathering helpers its subclasses share: one reusable toast, a progress dialog that
 * closes itself after a timeout, a reusable alert, location and display checks, and a permission
 * flow. requestPermissions asks only for the entries of getRequestPermissions not yet granted.
 * onRequestPermissionsResult then calls onPermissionsGranted or onPermissionsInsufficient. The
 * latter can open the app settings page, and returning from it re-runs requestPermissions. The
 * services used by isLocationEnabled, hasActiveDisplay and closeInputMethod are fetched in
 * onCreate, so those methods need onCreate to have run first.
 */
package com.realsil.sdk.support.base;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;

import app.res.StringRes;

import app.dialog.ExitClickListener;

import app.util2.LogUtil;

import java.util.ArrayList;

/**
 * This Activity can implement :
 * 1.Try to show a toast;
 * 2.Try to toast alert message or toast.
 * 3.Try to show Hint progressBar.
 *
 */
public class BaseActivity extends AppCompatActivity {
    public static final boolean D = false;
    /**
     * Gates the verbose log calls in this class and follows RtkCore.VDBG.
     */
    public static final boolean VERBOSE = RtkCore.VDBG;

    /**
     * Request codes told apart in onActivityResult; only 32 (details settings) and 36 (scanner)
     * get handling there, the rest only reach super.
     */
    public static final int REQUEST_CODE_ANDROID_DETAILS_SETTINGS = 32;
    public static final int REQUEST_CODE_ANDROID_BLUETOOTH_SETTINGS = 33;
    public static final int REQUEST_CODE_PERMISSIONS = 34;
    public static final int REQUEST_CODE_ENABLE_BT = 35;
    public static final int REQUEST_CODE_BT_SCANNER = 36;
    public static final int REQUEST_CODE_BT_SCANNER_FILTER = 37;

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public static final int REQUEST_CODE_ANDROID_SETTINGS = REQUEST_CODE_ANDROID_DETAILS_SETTINGS;
    public LocationManager locationManager;

    public DisplayManager displayManager;

    public InputMethodManager inputMethodManager;
    public AlertDialog alertDialog;
    public ProgressDialog progressDialog = null;
    /**
     * One Toast is shared by all four show*Toast methods, and the call that creates it fixes its
     * duration: after showShortToast runs first, a later showLongToast still shows a short toast
     * with the new text.
     */
    public Toast toast;

    /**
     * Built with no Looper argument, so it posts to the thread that constructs the activity,
     * normally the main thread, where the timeout can touch the dialog.
     */
    public Handler handler = new Handler();

    /**
     * Posted as the progress timeout and kept in a field so removeCallbacks can cancel the exact
     * instance that was posted.
     */
    public Runnable progressTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onProgressBarTimeout();
        }
    };

    public void showLongToast(String message) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_LONG);

        toast.setText(message);
        toast.show();
    }

    public void showShortToast(String message) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        toast.setText(message);
        toast.show();
    }

    public void showLongToast(int stringId) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        }

        toast.setText(stringId);
        toast.show();
    }

    public void showShortToast(int stringId) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        toast.setText(stringId);
        toast.show();
    }

    public void showProgressBar(int stringId) {
        String message = getResources().getString(stringId);
        showProgressBar(message);
    }

    public void showProgressBar(String message) {
        // The default timeout is 30000 ms, that is 30 seconds.
        showProgressBar(message, 30000);
    }

    /**
     * Creates the dialog on first use (indeterminate, not cancelable by the user) and afterwards
     * only swaps its message. Each call drops any pending timeout and posts a new one, so the
     * limit counts from the latest call: shown at 0 s and again at 10 s with 30000 ms, it closes
     * at 40 s. Any exception is logged, not thrown.
     */
    public void showProgressBar(String message, long timeout) {
        try {
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(this, null, message, true, false);
            } else {
                progressDialog.setMessage(message);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            if (handler != null) {
                handler.removeCallbacks(progressTimeoutRunnable);
                handler.postDelayed(progressTimeoutRunnable, timeout);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Removes the pending timeout even when the dialog is not showing, so a stale timeout cannot
     * fire later.
     */
    public void cancelProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        if (handler != null) {
            handler.removeCallbacks(progressTimeoutRunnable);
        }
    }

    public void onProgressBarTimeout() {
        ZLogger.v(VERBOSE, "Wait Progress Timeout");
        cancelProgressBar();
    }

    /**
     * Builds the dialog once with an OK button that dismisses it; later calls replace the message,
     * and if it is already on screen the new text shows in the same dialog.
     */
    public void showAlertMessage(String message) {

        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this)
                    .setPositiveButton(StringRes.rtk_ok, new DismissClickListener())
                    .create();
        }
        alertDialog.setMessage(message);
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    public boolean isLocationEnabled() {
        boolean enabled;
        // From API 28 one call covers location as a whole; before that, either the GPS or the
        // network provider being on counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            enabled = locationManager.isLocationEnabled();
        } else {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            enabled = gpsEnabled || networkEnabled;
        }

        return enabled;
    }

    public boolean hasActiveDisplay() {

        Display[] displays = displayManager.getDisplays();
        if (displays == null) {
            return false;
        }

        for (Display display : displays) {
            // Display.getState exists from API 20, so below that no display counts as on and the
            // method returns false; a null display array also gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                    display.getState() == Display.STATE_ON) {
                return true;
            }
        }
        return false;
    }

    public void closeInputMethod() {
        // close onscreen keyboard
        if (inputMethodManager != null && inputMethodManager.isActive() && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Subclasses override this to change the set; requestPermissions asks only for the entries not
     * already granted.
     */
    public ArrayList<String> getRequestPermissions() {
        ArrayList<String> needPermissions = new ArrayList<>();
        needPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        needPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        needPermissions.add(Manifest.permission.READ_PHONE_STATE);
        needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        needPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return needPermissions;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZLogger.v(VERBOSE, "onDestroy()");
        // Closes the dialog and removes its pending timeout so the runnable does not run against a
        // destroyed activity.
        cancelProgressBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the app details page opened by onPermissionsInsufficient checks
        // permissions again; this repeats until all are granted or the user cancels.
        if (requestCode == REQUEST_CODE_ANDROID_DETAILS_SETTINGS) {
            requestPermissions();
        } else if (requestCode == REQUEST_CODE_BT_SCANNER) {
            // The scanner result carries the device under "device" and the raw record under
            // "scanRecord"; the record is parsed first and the callback runs only when a device
            // came back.
            if (resultCode == Activity.RESULT_OK) {
                BluetoothDevice device = data.getParcelableExtra("device");
                byte[] scanRecord = data.getByteArrayExtra("scanRecord");
                SpecScanRecord record = SpecScanRecord.parseFromBytes(scanRecord);
                if (device != null) {
                    onBtScannerCallback(device, record);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Empty hook for subclasses, called from onActivityResult with the scanned device and its
     * parsed record.
     */
    public void onBtScannerCallback(BluetoothDevice device,
                                    SpecScanRecord record) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is taken over only when isBackpressInterrupted returns true, which is false
        // here so subclasses opt in. OK in the confirm dialog runs ExitClickListener and cancel
        // only closes it. Returning true stops the default back handling.
        if (isBackpressInterrupted() && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(StringRes.rtk_message_exit_app);

            alertDialog.setPositiveButton(StringRes.rtk_ok, new ExitClickListener(this));

            alertDialog.setNegativeButton(StringRes.rtk_cancel, null);

            alertDialog.create();

            alertDialog.show();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean isBackpressInterrupted() {
        return false;
    }

    /**
     * Every result must equal PERMISSION_GRANTED, and an empty array counts as failure, as an
     * interrupted request returns no results. Example: [GRANTED, DENIED] gives false.
     */
    public boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onPermissionsGranted() {

    }

    /**
     * OK opens the app details settings, whose result returns as code 32 and restarts
     * requestPermissions; cancel finishes the activity.
     */
    public void onPermissionsInsufficient() {
        new AlertDialog.Builder(this)
                .setMessage(getString(StringRes.rtksdk_permission_denied, ""))
                .setPositiveButton(StringRes.rtksdk_permission_ok, (dialog, which) -> {
                    dialog.dismiss();
                    redirect2AndroidDetailsSettings();
                })
                .setNegativeButton(StringRes.rtksdk_permission_cancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }).create().show();
    }

    public void requestPermissions() {
        ArrayList<String> permissions = getRequestPermissions();
        ArrayList<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) !=
                    PackageManager.PERMISSION_GRANTED) {

                ZLogger.v(VERBOSE, String.format("[%s] denied", permission));
                deniedPermissions.add(permission);
            }
        }

        int length = deniedPermissions.size();
        // Denied entries are requested together, and the answer arrives in
        // onRequestPermissionsResult with REQUEST_CODE_PERMISSIONS; with none denied, the grant
        // hook runs at once within this call.
        if (length > 0) {

            String[] permissionStrArray = new String[length];
            for (int i = 0; i < length; i++) {
                permissionStrArray[i] = deniedPermissions.get(i);
            }
            ActivityCompat.requestPermissions(this, permissionStrArray, REQUEST_CODE_PERMISSIONS);
        } else {
            onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Other request codes go to super unchanged.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Check if the permission has been granted
            if (verifyPermissions(grantResults)) {
                onPermissionsGranted();
            } else {
                onPermissionsInsufficient();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ZLogger.v(VERBOSE, "onPause()");
    }

    @Override
    public void onResume() {

        super.onResume();
        ZLogger.v(VERBOSE, "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
        ZLogger.v(VERBOSE, "onStop()");
    }

    /**
     * Opens the system page for the given package with code 32, so returning re-runs the
     * permission check; any exception, for example no activity for the intent, is logged instead
     * of thrown.
     */
    public void redirect2AndroidDetailsSettings(String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, REQUEST_CODE_ANDROID_DETAILS_SETTINGS);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    public void redirect2AndroidDetailsSettings() {
        redirect2AndroidDetailsSettings(getPackageName());
    }

    /**
     * The result comes back with code 33, which onActivityResult here only passes to super.
     */
    public void redirect2AndroidBluetoothSettings() {
        try {
            Intent mIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(mIntent, REQUEST_CODE_ANDROID_BLUETOOTH_SETTINGS);
        } catch (Exception e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * Asks the user to turn Bluetooth on; the answer arrives with code 35, which onActivityResult
     * here only passes to super.
     */
    public void redirect2EnableBT() {// make sure BT enable
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BT);

    }

}
