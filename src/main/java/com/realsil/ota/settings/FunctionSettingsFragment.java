/*
 * Shows a preference screen inflated from the pref_function XML resource, leaving preference
 * handling to the base fragment; changes to stored preferences are received here but trigger no
 * action.
 */
package com.realsil.ota.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.realsil.ota.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

public final class FunctionSettingsFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_function, rootKey);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
