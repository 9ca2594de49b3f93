/*
 * Shows the GATT-related DFU preferences from an XML resource, keeps each listed preference's
 * summary showing its current value, and enables or disables dependent fields when their switch
 * changes. onCreatePreferences inflates the screen, attaches a SummaryListener to seven keys and
 * forces a digits-only keyboard on the numeric fields. Each SummaryListener stores the summary
 * template, fills it once with the stored value, and then validates and refreshes it on every
 * edit. onSharedPreferenceChanged reads switch states through SettingsHelper and flips the enabled
 * flag of the matching field, while a small id-to-View map caches lookups in the fragment's view
 * and is emptied when that view is destroyed.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;


import app.util2.LogUtil;

public final class GattSettingsFragment extends BasePreferenceFragment {

    public static final String TAG = "GattSettingsFragment";

    /**
     * Static holder for the factory method, so callers write
     * GattSettingsFragment.Companion.newInstance(), as SettingsActivity does.
     */
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }

        /**
         * Creates the fragment with an empty argument Bundle, so every instance built this way
         * starts from the same state.
         */
        public final GattSettingsFragment newInstance() {
            final GattSettingsFragment fragment = new GattSettingsFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            return fragment;
        }
    }

    @Override // androidx.preference.PreferenceFragmentCompat
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run before any findPreference call below; until the hierarchy is inflated from the
        // XML, each lookup returns null and the listeners and input types would be skipped without
        // notice.
        setPreferencesFromResource(R.xml.pref_dfu_gatt, rootKey);

        Preference preference;

        // Each SummaryListener registers itself on its preference inside its constructor, so the
        // object need not be kept; a key absent from the XML just yields a listener that does
        // nothing.
        new SummaryListener("rtk_dfu_ota_service_uuid");
        new SummaryListener("et_dfu_connection_params_latency_timeout");
        new SummaryListener("et_dfu_flow_control_interval");
        new SummaryListener("et_dfu_connection_parameter_max_interval");
        new SummaryListener("et_dfu_connection_parameter_min_interval");
        new SummaryListener("et_dfu_connection_parameter_latency");
        new SummaryListener("et_dfu_connection_parameter_timeout");
        // The latency/timeout field is usable only while its switch is on; this sets the starting
        // state, and onSharedPreferenceChanged keeps it in step afterwards.
        preference = findPreference("et_dfu_connection_params_latency_timeout");
        if (preference != null) {
            ZLogger.v("find:et_dfu_connection_params_latency_timeout");

            EditTextPreference editTextPreference = (EditTextPreference) preference;

            SettingsHelper settingsHelper = SettingsHelper.Companion.getInstance();
            // Fails at once with a NullPointerException if the shared SettingsHelper has not been
            // created.
            Intrinsics.checkNotNull(settingsHelper);
            editTextPreference.setEnabled(settingsHelper.isDfuConnectionParameterLatencyEnabled());

            // The bind listener runs whenever the edit dialog binds its EditText, so the input
            // type has to be applied here rather than once on the preference.
            editTextPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override // androidx.preference.EditTextPreference.OnBindEditTextListener
                public final void onBindEditText(EditText editText) {
                    Intrinsics.checkNotNullParameter(editText, "editText");
                    // The keyboard offers digits only, with no sign or decimal point.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        } else {
            ZLogger.v("not find : et_dfu_connection_params_latency_timeout");
        }

        // The same digits-only keyboard is applied to the handover timeout, the reconnect count
        // and four connection-parameter fields; each lookup is null-checked, so a key absent from
        // the XML is skipped.
        EditTextPreference handoverTimeoutPreference = (EditTextPreference) findPreference("switch_dfu_config_handover_timeout");
        if (handoverTimeoutPreference != null) {
            handoverTimeoutPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override // androidx.preference.EditTextPreference.OnBindEditTextListener
                public final void onBindEditText(EditText editText) {
                    Intrinsics.checkNotNullParameter(editText, "editText");
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        }

        EditTextPreference maxReconnectTimesPreference = (EditTextPreference) findPreference("edittext_max_reconnect_times");
        if (maxReconnectTimesPreference != null) {
            maxReconnectTimesPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override // androidx.preference.EditTextPreference.OnBindEditTextListener
                public final void onBindEditText(EditText editText) {
                    Intrinsics.checkNotNullParameter(editText, "editText");
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        }

        EditTextPreference maxIntervalPreference = (EditTextPreference) findPreference("et_dfu_connection_parameter_max_interval");
        if (maxIntervalPreference != null) {
            maxIntervalPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override // androidx.preference.EditTextPreference.OnBindEditTextListener
                public final void onBindEditText(EditText editText) {
                    Intrinsics.checkNotNullParameter(editText, "editText");
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        }

        EditTextPreference minIntervalPreference = (EditTextPreference) findPreference("et_dfu_connection_parameter_min_interval");
        if (minIntervalPreference != null) {
            minIntervalPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override // androidx.preference.EditTextPreference.OnBindEditTextListener
                public final void onBindEditText(EditText editText) {
                    Intrinsics.checkNotNullParameter(editText, "editText");
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        }

        EditTextPreference latencyPreference = (EditTextPreference) findPreference("et_dfu_connection_parameter_latency");
        if (latencyPreference != null) {
            latencyPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override // androidx.preference.EditTextPreference.OnBindEditTextListener
                public final void onBindEditText(EditText editText) {
                    Intrinsics.checkNotNullParameter(editText, "editText");
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        }

        EditTextPreference timeoutPreference = (EditTextPreference) findPreference("et_dfu_connection_parameter_timeout");
        if (timeoutPreference != null) {
            timeoutPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override // androidx.preference.EditTextPreference.OnBindEditTextListener
                public final void onBindEditText(EditText editText) {
                    Intrinsics.checkNotNullParameter(editText, "editText");
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            });
        }
    }

    /**
     * Handles only three switch keys; any other key is logged and ignored. The new state is read
     * back through SettingsHelper rather than from the sharedPreferences argument and applied to
     * the enabled flag of the dependent field. For example, turning switch_dfu_flow_control off
     * greys out et_dfu_flow_control_interval.
     */
    @Override // android.content.SharedPreferences.OnSharedPreferenceChangeListener
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference;

        ZLogger.v("onSharedPreferenceChanged:" + key);
        if (Intrinsics.areEqual("switch_dfu_battery_check", key)) {
            preference = findPreference("dfu_battery_low_threshold");
            if (preference != null) {
                ZLogger.v("find:dfu_battery_low_threshold");
                SettingsHelper settingsHelper = SettingsHelper.Companion.getInstance();
                Intrinsics.checkNotNull(settingsHelper);
                preference.setEnabled(settingsHelper.isDfuBatteryCheckEnabled());
            } else {
                ZLogger.d("not find : dfu_battery_low_threshold");
            }
        } else if (Intrinsics.areEqual("switch_dfu_connection_params_latency", key)) {
            preference = findPreference("et_dfu_connection_params_latency_timeout");
            if (preference != null) {
                ZLogger.v("find:et_dfu_connection_params_latency_timeout");

                SettingsHelper settingsHelper = SettingsHelper.Companion.getInstance();
                Intrinsics.checkNotNull(settingsHelper);
                preference.setEnabled(settingsHelper.isDfuConnectionParameterLatencyEnabled());
            } else {
                ZLogger.v("not find : et_dfu_connection_params_latency_timeout");
            }
        } else if (Intrinsics.areEqual("switch_dfu_flow_control", key)) {
            preference = findPreference("et_dfu_flow_control_interval");
            if (preference != null) {
                ZLogger.v("find:et_dfu_flow_control_interval");

                SettingsHelper settingsHelper = SettingsHelper.Companion.getInstance();
                Intrinsics.checkNotNull(settingsHelper);
                preference.setEnabled(settingsHelper.isDfuFlowControlEnabled());
            } else {
                ZLogger.v("not find : et_dfu_flow_control_interval");
            }
        }
    }

    /**
     * Treats a preference's summary as a template containing {v} and substitutes the current value
     * into it. The constructor captures the template before anything rewrites it, because each
     * refresh replaces {v} and the placeholder would otherwise be lost.
     */
    public final class SummaryListener implements Preference.OnPreferenceChangeListener {
        /**
         * Template taken from the summary at construction; every refresh starts from this copy,
         * not from the already-filled summary.
         */
        public String originalSummary;

        public SummaryListener(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            Preference preference = findPreference(key);
            if (preference != null) {
                // Must be stored before the onPreferenceChange calls below, because they read it.
                originalSummary = preference.getSummary().toString();
                // The current value is read according to the preference type and passed once
                // through onPreferenceChange, so the summary shows the stored value when the
                // screen opens. Other types only log an error and keep the unfilled template until
                // the first edit.
                if (EditTextPreference.class.isInstance(preference)) {
                    EditTextPreference editTextPreference = (EditTextPreference) preference;
                    onPreferenceChange(preference, editTextPreference.getText());
                } else if (ListPreference.class.isInstance(preference)) {
                    ListPreference listPreference = (ListPreference) preference;
                    onPreferenceChange(preference, listPreference.getValue());
                } else if (EncryptPreference.class.isInstance(preference)) {
                    EncryptPreference encryptPreference = (EncryptPreference) preference;
                    onPreferenceChange(preference, encryptPreference.getValue());
                } else if (MultiSelectListPreference.class.isInstance(preference)) {
                    MultiSelectListPreference listPreference = (MultiSelectListPreference) preference;

                    // The selected values, entries and entry values are only logged here. The Set
                    // itself is what gets passed on, so the summary shows the set's toString form,
                    // such as [a, b].
                    Set<String> set = listPreference.getValues();
                    for (String obj : set) {
                        LogUtil.verboseLog("v1:", obj);
                    }
                    CharSequence[] entries = listPreference.getEntries();
                    for (CharSequence charSequence : entries) {
                        ZLogger.v("v2:" + charSequence);
                    }
                    CharSequence[] entryValues = listPreference.getEntryValues();
                    for (CharSequence charSequence : entryValues) {
                        ZLogger.v("v3:" + charSequence);
                    }

                    onPreferenceChange(preference, listPreference.getValues());
                } else {
                    ZLogger.e("不支持的Preference类型");
                }
                // Registered after the initial fill, so later edits run onPreferenceChange before
                // the new value is stored.
                preference.setOnPreferenceChangeListener(this);
            }
        }

        /**
         * Returning false rejects the edit, so the value is not saved and the summary stays as it
         * was; returning true lets the preference store newValue.
         */
        @Override // androidx.preference.Preference.OnPreferenceChangeListener
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intrinsics.checkNotNullParameter(preference, "preference");
            String preferenceKey = preference.getKey();
            String log = String.format(">> %s: %s", Arrays.copyOf(new Object[]{preferenceKey, String.valueOf(newValue)}, 2));
            Intrinsics.checkNotNullExpressionValue(log, "java.lang.String.format(format, *args)");
            ZLogger.v(log);
            if (EditTextPreference.class.isInstance(preference)) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                // The service UUID and the AES key are validated through SettingsHelper.Companion;
                // an invalid string shows a short toast and stops here. Any other
                // EditTextPreference key is accepted as typed.
                if (Intrinsics.areEqual("rtk_dfu_ota_service_uuid", preferenceKey)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    Intrinsics.checkNotNull((String) newValue);
                    if (!companion.checkUuid((String) newValue)) {
                        GattSettingsFragment.this.showShortToast("非法的uuid");
                        return false;
                    }
                } else if (Intrinsics.areEqual("rtk_dfu_aes_key", preferenceKey)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    Intrinsics.checkNotNull((String) newValue);
                    if (!companion.checkAesKey((String) newValue)) {
                        GattSettingsFragment.this.showShortToast("非法的key");
                        return false;
                    }
                }
            } else if (EncryptPreference.class.isInstance(preference)) {
                EncryptPreference encryptPreference = (EncryptPreference) preference;
                if (Intrinsics.areEqual("rtk_dfu_aes_key", preferenceKey)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    Intrinsics.checkNotNull((String) newValue);
                    if (!companion.checkAesKey((String) newValue)) {
                        GattSettingsFragment.this.showShortToast("非法的key");
                        return false;
                    }
                }
            }
            String str = this.originalSummary;
            Intrinsics.checkNotNull(str);
            String varValue;
            // A null value fills the placeholder with an empty string. For example, the template
            // "Interval: {v}" with newValue 20 becomes "Interval: 20", and with null it becomes
            // "Interval: ".
            if (newValue == null || (varValue = newValue.toString()) == null) {
                varValue = "";
            }
            // The summary template shows the current value in place of "{v}".
            preference.setSummary(str.replace("{v}", varValue));
            return true;
        }
    }

    /**
     * Maps a view id to the View found under the fragment's root view; the map is created lazily
     * on the first lookup.
     */
    public HashMap findViewCache;

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns the cached view for id, or looks it up under getView(). Before the view exists, or
     * after it is gone, it returns null without caching. A null lookup result is stored, but
     * because get then returns null again, the next call searches anew.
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

    /**
     * Empties the cache when the view hierarchy is destroyed, so a recreated view is not served
     * stale View objects from the old one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearFindViewByIdCache();
    }
}
