/*
 * Preference screen for the basic DFU options, loaded from pref_dfu. onCreatePreferences attaches
 * a summary listener to the file suffix. It also enables the battery threshold and version check
 * mode entries according to SettingsHelper's switches. onSharedPreferenceChanged applies the same
 * enable state again whenever either switch key changes. handlePreferenceChange rejects an empty
 * file suffix before deferring to the base class. A per-view lookup cache is emptied in
 * onDestroyView.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.preference.Preference;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class DfuConfigSettingsFragment extends BasePreferenceFragment {

    public static final String TAG = "DfuConfigSettingsFragment";
    public static final String EXTRA_KEY_PREFERENCES_INDICATOR = "preferencesIndicator";
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }

        /**
         * An empty Bundle is attached so that getArguments is non-null for the new fragment.
         */
        public final DfuConfigSettingsFragment newInstance() {
            DfuConfigSettingsFragment dfuConfigSettingsFragment = new DfuConfigSettingsFragment();
            Bundle bundle = new Bundle();
            dfuConfigSettingsFragment.setArguments(bundle);
            return dfuConfigSettingsFragment;
        }
    }

    /**
     * Only the suffix key is checked. Its value is cast to String, so a non-String value throws,
     * and a null one fails checkNotNull. For every other key, and for a non-empty suffix, the base
     * class decides the result.
     */
    public boolean handlePreferenceChange(Preference preference, Object obj) {
        Intrinsics.checkNotNullParameter(preference, "preference");
        if (Intrinsics.areEqual("rtk_dfu_file_suffix", preference.getKey())) {
            String string = (String) obj;
            Intrinsics.checkNotNull(string);
            if (TextUtils.isEmpty(string)) {
                // Shows a toast saying the suffix is invalid. Returning false turns down the empty
                // value.
                showShortToast("非法的后缀名");
                return false;
            }
        }
        return super.handlePreferenceChange(preference, obj);
    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must be loaded first, because the findPreference calls below return null until
        // it is.
        setPreferencesFromResource(R.xml.pref_dfu, rootKey);
        new BasePreferenceFragment.SummaryListener("rtk_dfu_file_suffix");
        Preference findPreference = findPreference("dfu_battery_low_threshold");
        if (findPreference != null) {
            ZLogger.v(false, "find:dfu_battery_low_threshold");
            SettingsHelper instance = SettingsHelper.Companion.getInstance();
            Intrinsics.checkNotNull(instance);
            // The threshold entry is enabled only while SettingsHelper reports the battery check
            // as on; later toggles are handled in onSharedPreferenceChanged.
            findPreference.setEnabled(instance.isDfuBatteryCheckEnabled());
        } else {
            ZLogger.v("not find : dfu_battery_low_threshold");
        }
        Preference findPreference2 = findPreference("dfu_version_check_mode");
        if (findPreference2 != null) {
            ZLogger.v(false, "find:dfu_version_check_mode");
            SettingsHelper instance = SettingsHelper.Companion.getInstance();
            Intrinsics.checkNotNull(instance);
            findPreference2.setEnabled(instance.isDfuVersionCheckEnabled());
            // Return early so that the "not find" log runs only when the version check mode entry
            // is missing.
            return;
        }
        ZLogger.v("not find : dfu_version_check_mode");
    }

    /**
     * Only the two switch keys are acted on, and each switch updates only the entry that depends
     * on it. Other keys are just logged.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ZLogger.v(false, "onSharedPreferenceChanged:" + key);
        if (Intrinsics.areEqual("switch_dfu_battery_check", key)) {
            Preference findPreference = findPreference("dfu_battery_low_threshold");
            if (findPreference != null) {
                SettingsHelper instance = SettingsHelper.Companion.getInstance();
                Intrinsics.checkNotNull(instance);
                findPreference.setEnabled(instance.isDfuBatteryCheckEnabled());
            }
        } else if (Intrinsics.areEqual("switch_dfu_version_check", key)) {
            Preference findPreference = findPreference("dfu_version_check_mode");
            if (findPreference != null) {
                SettingsHelper instance = SettingsHelper.Companion.getInstance();
                Intrinsics.checkNotNull(instance);
                findPreference.setEnabled(instance.isDfuVersionCheckEnabled());
            }
        }
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * A cache miss calls findViewById and stores the result. With no root view, it returns null
     * and stores nothing.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(Integer.valueOf(id));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.findViewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public HashMap findViewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops views from the destroyed hierarchy so that a later lookup never returns one of
        // them.
        clearFindViewByIdCache();
    }
}
