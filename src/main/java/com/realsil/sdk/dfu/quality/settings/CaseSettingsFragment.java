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
 * The type Case settings fragment.
 */
public final class CaseSettingsFragment extends BasePreferenceFragment {
    public static final String TAG = "PressureSettingsFragment";
    public static final Companion Companion = new Companion();
    public HashMap<Integer, View> findViewCache;

    /**
     * Validates a changed preference value before it is stored.
     *
     * @param preference the preference
     * @param newValue   the new value
     * @return true to store the new value
     */
    @Override
    public boolean handlePreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        ZLogger.v(String.format(">> %s: %s", key, newValue));

        // Only the test-times text field is checked here. Every other preference goes straight to
        // the base handler at the end.
        if (EditTextPreference.class.isInstance(preference) && "edittext_ota_automator_test_times".equals(key)) {
            int times;
            try {
                // An EditTextPreference supplies its value as a String. Empty text, non-digits or
                // a number beyond the int range all throw and are treated as 0.
                times = Integer.parseInt((String) newValue);
            } catch (NumberFormatException e) {
                times = 0;
            }
            // Zero and negatives are refused, so the smallest accepted count is 1. For example "5"
            // is passed on, while "0" or "" shows the toast. Returning false leaves the stored
            // value unchanged.
            if (times < 1) {
                showShortToast("参数无效");
                return false;
            }
        }
        return super.handlePreferenceChange(preference, newValue);
    }

    /**
     * Fragment initialization. Loads the case preferences, attaches
     * summary listeners and restricts input to digits.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        int i = R.xml.pref_quality_case;
        setPreferencesFromResource(i, str);

        // setup all the preferences
        new SummaryListener("edittext_ota_automator_test_times");

        // digital only
        EditTextPreference editTextPreference =
                (EditTextPreference) findPreference("edittext_ota_automator_test_times");
        if (editTextPreference != null) {
            editTextPreference.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public final void onBindEditText(EditText editText) {
                            // The number keyboard offers digits without a sign, which keeps most
                            // bad input out. Empty text still reaches the check in
                            // handlePreferenceChange.
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                    }
            );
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
        // A failed lookup is stored as null, and the next call treats that as uncached and
        // searches again.
        View view = findViewCache.get(id);
        if (view == null) {
            View root = getView();
            // Before the view is created or after it is destroyed there is no root, so nothing is
            // found or cached.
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
        // Clearing the cache here stops a recreated view from receiving views of the destroyed
        // hierarchy.
        clearFindViewByIdCache();
    }

    /**
     * The type Companion.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * New instance case settings fragment.
         *
         * @return the case settings fragment
         */
        public final CaseSettingsFragment newInstance() {
            CaseSettingsFragment fragment = new CaseSettingsFragment();
            Bundle bundle = new Bundle();
            // Arguments are set even though empty, because the system recreates the fragment
            // through its no-argument constructor.
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
