/*
 * Base class for the preference screens. It offers typed getters and setters over a lazily fetched
 * SharedPreferences, and a single reused toast. SummaryListener writes a preference's value into
 * its summary by replacing "{v}". The fragment registers itself for shared-preference changes of
 * its screen from onStart to onStop. Subclasses override handlePreferenceChange to veto a value
 * before it is saved and shown.
 */
package com.realsil.sdk.support.settings;

import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.realsil.sdk.core.logger.ZLogger;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled only by getEditor with the context's default shared preferences, not the screen's own
     * file. Until a setter or clear has run, each getter returns its default.
     */
    public SharedPreferences sharedPreferences;
    /**
     * One toast is shared by every show method, and its duration is fixed when it is first made.
     * If showLongToast runs first, a later showShortToast still shows for the long duration.
     */
    public Toast toast;

    public final SharedPreferences.Editor getEditor() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        return sharedPreferences.edit();
    }

    public void clear() {
        SharedPreferences.Editor setting = getEditor();
        setting.clear();
        setting.apply();
    }


    public boolean contains(String key) {
        return sharedPreferences != null && sharedPreferences.contains(key);
    }

    public boolean getBoolean(String key, boolean deft) {
        return sharedPreferences == null ? deft : sharedPreferences.getBoolean(key, deft);
    }

    public int getInt(String key, int deft) {
        return sharedPreferences == null ? deft : sharedPreferences.getInt(key, deft);
    }

    /**
     * Once preferences are loaded, a null deft is unboxed for getLong and throws a
     * NullPointerException.
     */
    public Long getLong(String key, Long deft) {
        return sharedPreferences == null ? deft : sharedPreferences.getLong(key, deft);
    }

    public String getString(String key, String deft) {
        return sharedPreferences == null ? deft : sharedPreferences.getString(key, deft);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registration is limited to the started state, so changes made while the fragment is
        // stopped are not delivered to onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    public void set(String key, boolean value) {
        SharedPreferences.Editor setting = getEditor();
        setting.putBoolean(key, value);
        setting.apply();
    }

    public void showLongToast(int id) {
        if (toast == null) {
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        }
        toast.setText(id);
        toast.show();
    }

    public void showShortToast(int resId) {
        if (toast == null) {
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(resId);
        toast.show();
    }

    public void showToast(String str) {

        if (toast == null) {
            toast = Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT);
        } else {
            toast.setText(str);
        }

        toast.show();
    }


    public void set(String key, String value) {
        SharedPreferences.Editor setting = getEditor();
        setting.putString(key, value);
        setting.apply();
    }

    public void showLongToast(String str) {
        if (toast == null) {
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
        }
        toast.setText(str);
        toast.show();
    }

    public void showShortToast(String str) {
        if (toast == null) {
            toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
        }
        toast.setText(str);
        toast.show();
    }

    public void showToast(int id) {

        if (toast == null) {
            toast = Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT);
        } else {
            toast.setText(id);
        }

        toast.show();
    }

    /**
     * Unlike the other setters, this one uses commit. It writes synchronously and returns only
     * after the write, while apply saves in the background.
     */
    public void set(String key, int value) {
        SharedPreferences.Editor setting = getEditor();
        setting.putInt(key, value);
        setting.commit();
    }

    public void set(String key, long value) {
        SharedPreferences.Editor setting = getEditor();
        setting.putLong(key, value);
        setting.apply();
    }

    /**
     * Return false to reject the value: SummaryListener then returns false, so the value is not
     * saved and the summary is left as it was.
     */
    public boolean handlePreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    public class SummaryListener implements Preference.OnPreferenceChangeListener {

        public String summaryTemplate = null;

        /**
         * Does nothing when the key is not on the screen: the template stays null and no listener
         * is attached. Otherwise it renders the current value once, through the same veto hook,
         * and then registers itself.
         */
        public SummaryListener(String preferenceKey) {
            Preference p = findPreference(preferenceKey);
            if (p == null) {
                return;
            }

            // The preference must declare a summary, or toString on null throws; that summary
            // becomes the "{v}" template for every later update.
            summaryTemplate = p.getSummary().toString();

            if (EditTextPreference.class.isInstance(p)) {
                this.onPreferenceChange(p, ((EditTextPreference) p).getText());
            } else if (ListPreference.class.isInstance(p)) {
                // For a list, the first render uses the visible entry label rather than the stored
                // value.
                this.onPreferenceChange(p, ((ListPreference) p).getEntry());
            } else {
                ZLogger.d("不支持的Preference类型");
            }
            p.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ZLogger.v("onPreferenceChange >>" + (newValue == null ? "" : newValue.toString()));
            // A veto leaves both the stored value and the summary unchanged.
            if (!handlePreferenceChange(preference, newValue)) {
                return false;
            }
            if (EditTextPreference.class.isInstance(preference)) {
                // With the template "Name: {v}", the value "abc" gives "Name: abc" and a null
                // value gives "Name: ".
                preference.setSummary(summaryTemplate.replace("{v}",
                        newValue == null ? "" : newValue.toString()));
            } else {
                preference.setSummary(summaryTemplate.replace("{v}",
                        newValue == null ? "" : newValue.toString()));
            }
            return true;
        }
    }

}
