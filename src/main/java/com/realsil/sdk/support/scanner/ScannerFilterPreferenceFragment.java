/*
 * Shows the scanner filter preferences stored in "rtk_preference". The name, address and UUID
 * edit-text entries each get a SummaryListener, so their summaries show the current values.
 * handlePreferenceChange runs before each summary update. It rejects a non-empty address that
 * fails BluetoothAdapter.checkBluetoothAddress, showing a toast; every other value is accepted.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.realsil.sdk.support.settings.BasePreferenceFragment;

import app.res.StyleRes;

public class ScannerFilterPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        getPreferenceManager().setSharedPreferencesName("rtk_preference");
        addPreferencesFromResource(StyleRes.rtk_support_pref_bt_scanner);

        // The constructor attaches itself to the preference and fills in its first summary, so the
        // instances need not be stored.
        new SummaryListener("rtk_edittext_bt_scan_filter_name");
        new SummaryListener("rtk_edittext_bt_scan_filter_address");
        new SummaryListener("rtk_edittext_bt_scan_filter_uuid");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
    }

    @Override
    public boolean handlePreferenceChange(final Preference preference, Object newValue) {
        if (EditTextPreference.class.isInstance(preference)) {
            if ("rtk_edittext_bt_scan_filter_address".equals(preference.getKey())) {
                if (newValue != null) {
                    String deviceAddress = (String) newValue;
                    // checkBluetoothAddress accepts only uppercase hex, so "aa:bb:cc:dd:ee:ff"
                    // passes once converted. Returning true still saves newValue as it was typed.
                    deviceAddress = deviceAddress.toUpperCase();

                    // An empty address is accepted, and so is a null value, through the final
                    // return.
                    if (!TextUtils.isEmpty(deviceAddress)
                            && !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                        showShortToast("invalid device address " + deviceAddress);
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        return true;
    }
}
