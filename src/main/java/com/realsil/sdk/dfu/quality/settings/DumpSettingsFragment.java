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
 * The type Dump settings fragment.
 */
public final class DumpSettingsFragment extends BasePreferenceFragment {

    public static final String TAG = "DumpSettingsFragment";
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

        // Only the dump interval is checked here. Other keys, including the bitmask, go straight
        // to the base handler at the end.
        if (EditTextPreference.class.isInstance(preference) && "rtk_dfu_dump_interval".equals(key)) {
            int interval;
            try {
                // The value arrives as a String. Empty text, non-digits or an out-of-range number
                // throw and are treated as 0.
                interval = Integer.parseInt((String) newValue);
            } catch (NumberFormatException e) {
                interval = 0;
            }
            // The smallest accepted interval is 1. For example "10" is passed on, while "0" or ""
            // shows the toast. Returning false keeps the previously stored interval.
            if (interval < 1) {
                showShortToast("参数无效");
                return false;
            }
        }
        return super.handlePreferenceChange(preference, newValue);
    }

    /**
     * Fragment initialization. Loads the dump preferences, attaches
     * summary listeners and restricts input to digits.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        setPreferencesFromResource(R.xml.pref_quality_dump, str);

        // setup all the preferences
        new SummaryListener("rtk_dfu_dump_interval");
        // The bitmask key gets a summary listener but, unlike the interval, no digits-only
        // binding.
        new SummaryListener("rtk_dfu_dump_bitmask_2");

        // digital only
        EditTextPreference editTextPreference =
                (EditTextPreference) findPreference("rtk_dfu_dump_interval");
        if (editTextPreference != null) {
            editTextPreference.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public final void onBindEditText(EditText editText) {
                            // The number keyboard accepts only digits, so a sign cannot be typed.
                            // An empty entry is still caught by the check above.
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
        // A failed lookup is cached as null and is therefore searched again on the next call.
        View view = findViewCache.get(id);
        if (view == null) {
            View root = getView();
            // No root exists before the view is created or after it is destroyed, so null is
            // returned and nothing is cached.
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
        // Clearing the cache here prevents views from a destroyed hierarchy from being returned
        // after the view is recreated.
        clearFindViewByIdCache();
    }

    /**
     * The type Companion.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * New instance dump settings fragment.
         *
         * @return the dump settings fragment
         */
        public final DumpSettingsFragment newInstance() {
            DumpSettingsFragment fragment = new DumpSettingsFragment();
            Bundle bundle = new Bundle();
            // An empty Bundle is still attached, and the system recreates the fragment through its
            // no-argument constructor.
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
