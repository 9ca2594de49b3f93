/*
 * Builds the pressure test settings screen from a preference resource, limits four text entries to
 * numeric input, and enables or disables three key-assistant timing entries when the key assistant
 * switch key is reported as changed. onCreatePreferences has to load the hierarchy first, because
 * both the input-type listeners and the enabling logic find their preferences by key in it, and a
 * key that is absent is skipped. A lazily created map caches view lookups under the fragment's
 * root view and is emptied when that view is destroyed. The nested Companion builds instances with
 * an empty argument bundle.
 */
package com.realsil.sdk.dfu.quality.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import java.util.HashMap;

/**
 * The type Pressure settings fragment.
 */
public final class PressureSettingsFragment extends BasePreferenceFragment {

    public static final String TAG = "PressureSettingsFragment";
    public static final Companion Companion = new Companion();
    /**
     * Maps a view id to the view found under the root view; it stays null until the first lookup
     * and can hold null values for ids that were not found.
     */
    public HashMap<Integer, View> findViewCache;

    /**
     * Fragment initialization. Loads the pressure test preferences, attaches
     * summary listeners and restricts input to digits.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before the findPreference calls below, which return null for keys not present
        // in the loaded hierarchy.
        setPreferencesFromResource(R.xml.pref_quality_pressure, rootKey);

        // setup all the preferences
        new SummaryListener("edittext_pressure_test_times");
        new SummaryListener("edittext_key_assist_poweron_time");
        new SummaryListener("edittext_key_assist_pair_time");
        new SummaryListener("edittext_key_assist_poweroff_time");

        // digital only
        EditTextPreference testTimesPreference =
                (EditTextPreference) findPreference("edittext_pressure_test_times");
        // The null check means a resource without this key is skipped rather than crashing. The
        // listener runs each time the dialog binds its EditText, so every opening of the dialog
        // gets the numeric keyboard.
        if (testTimesPreference != null) {
            testTimesPreference.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public final void onBindEditText(EditText editText) {
                            // TYPE_CLASS_NUMBER with no variation flags allows digits only, with
                            // no sign or decimal point, so negative or fractional values cannot be
                            // typed.
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    });
        }

        // digital only
        EditTextPreference powerOnTimePreference =
                (EditTextPreference) findPreference("edittext_key_assist_poweron_time");
        if (powerOnTimePreference != null) {
            powerOnTimePreference.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public final void onBindEditText(EditText editText) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    });
        }

        // digital only
        EditTextPreference pairTimePreference =
                (EditTextPreference) findPreference("edittext_key_assist_pair_time");
        if (pairTimePreference != null) {
            pairTimePreference.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public final void onBindEditText(EditText editText) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    });
        }

        // digital only
        EditTextPreference powerOffTimePreference =
                (EditTextPreference) findPreference("edittext_key_assist_poweroff_time");
        if (powerOffTimePreference != null) {
            powerOffTimePreference.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public final void onBindEditText(EditText editText) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    });
        }
    }

    /**
     * On shared preference changed.
     *
     * @param sharedPreferences the shared preferences
     * @param key               the key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ZLogger.v("onSharedPreferenceChanged:" + key);
        // Only this switch key has an effect; every other key is just logged. The enabled flag is
        // read from QualityPrefHelper, not from the SharedPreferences passed in.
        if ("switch_ota_auto_test_key_assistant".equals(key)) {
            QualityPrefHelper.Companion companion = QualityPrefHelper.Companion;
            // All three timing fields get the same flag, so turning the switch off disables all
            // three and turning it on enables all three.
            setPreferenceEnabled("edittext_key_assist_poweron_time",
                    companion.getInstance().isAutoTestKeyAssistantEnabled());
            setPreferenceEnabled("edittext_key_assist_pair_time",
                    companion.getInstance().isAutoTestKeyAssistantEnabled());
            setPreferenceEnabled("edittext_key_assist_poweroff_time",
                    companion.getInstance().isAutoTestKeyAssistantEnabled());
        }
    }

    /**
     * Finds the preference by key and sets whether it is enabled; an unknown key does nothing.
     */
    public final void setPreferenceEnabled(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }

    public void clearFindViewByIdCache() {
        HashMap<Integer, View> cache = this.findViewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    // Looks up a view by id under the fragment's root view and caches the result.
    public View findCachedViewById(int id) {
        if (findViewCache == null) {
            findViewCache = new HashMap<>();
        }
        // A cached null is treated as a miss, so an id that was not found is searched again on the
        // next call.
        View view = findViewCache.get(id);
        if (view == null) {
            View root = getView();
            // There is no root view before the view is created or after it is destroyed, so the
            // method returns null and caches nothing.
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            findViewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing after super drops references to views of the destroyed hierarchy, so lookups on
        // a later view start fresh.
        clearFindViewByIdCache();
    }

    /**
     * The type Companion.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * New instance pressure settings fragment.
         *
         * @return the pressure settings fragment
         */
        public final PressureSettingsFragment newInstance() {
            PressureSettingsFragment fragment = new PressureSettingsFragment();
            // The fragment reads no arguments here, but setting an empty bundle means getArguments
            // returns a non-null bundle.
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
