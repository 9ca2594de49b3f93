/*
 * Preference screen for the advanced DFU options, loaded from pref_dfu_dev. onCreatePreferences
 * creates a SummaryListener for five keys. Each listener saves that entry's summary as a template,
 * writes the current value into its {v} placeholder, and then registers itself so that every
 * accepted change rewrites the summary. The service UUID and the AES key are first checked by
 * SettingsHelper, and a failing value is turned down with a toast. The latency timeout entry is
 * enabled according to SettingsHelper, and three text entries get a numeric keyboard.
 * onDisplayPreferenceDialog shows a custom dialog for EncryptPreference, and
 * onSharedPreferenceChanged handles the battery switch.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import app.util2.LogUtil;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;


public final class DfuConfigureAdvSettingsFragment extends BasePreferenceFragment {
    public static final String TAG = "DfuConfigureAdvSettingsFragment";
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Companion() {
        }

        /**
         * Attaches an empty Bundle so that getArguments is non-null.
         */
        public final DfuConfigureAdvSettingsFragment newInstance() {
            DfuConfigureAdvSettingsFragment dfuConfigSettingsFragment = new DfuConfigureAdvSettingsFragment();
            Bundle bundle = new Bundle();
            dfuConfigSettingsFragment.setArguments(bundle);
            return dfuConfigSettingsFragment;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_dfu_dev, rootKey);
        // These constructors call findPreference, so they must run after
        // setPreferencesFromResource. A key that is not in the XML makes its listener do nothing.
        new DfuConfigureAdvSettingsFragment.SummaryListener("rtk_dfu_ota_service_uuid");
        new DfuConfigureAdvSettingsFragment.SummaryListener("rtk_dfu_aes_key");
        new DfuConfigureAdvSettingsFragment.SummaryListener("edittext_max_reconnect_times");
        new DfuConfigureAdvSettingsFragment.SummaryListener("switch_dfu_config_handover_timeout");
        new DfuConfigureAdvSettingsFragment.SummaryListener("et_dfu_connection_params_latency_timeout");
        // The cast assumes the XML declares this key as an EditTextPreference; any other type
        // throws a ClassCastException.
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("et_dfu_connection_params_latency_timeout");
        if (editTextPreference != null) {
            ZLogger.v("find:et_dfu_connection_params_latency_timeout");
            SettingsHelper instance = SettingsHelper.Companion.getInstance();
            Intrinsics.checkNotNull(instance);
            // The enabled state is read once here, when the screen is built.
            editTextPreference.setEnabled(instance.isDfuConnectionParameterLatencyEnabled());
            // The bind listener runs each time the edit dialog binds its EditText, so every
            // opening restricts input to the number class.
            editTextPreference.setOnBindEditTextListener(editText -> {
                Intrinsics.checkNotNullParameter(editText, "editText");
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            });
        } else {
            ZLogger.d("not find : et_dfu_connection_params_latency_timeout");
        }
        EditTextPreference handoverTimeoutPreference = (EditTextPreference) findPreference("switch_dfu_config_handover_timeout");
        if (handoverTimeoutPreference != null) {
            handoverTimeoutPreference.setOnBindEditTextListener(editText -> {
                Intrinsics.checkNotNullParameter(editText, "editText");
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            });
        }
        EditTextPreference maxReconnectTimesPreference = (EditTextPreference) findPreference("edittext_max_reconnect_times");
        if (maxReconnectTimesPreference != null) {
            maxReconnectTimesPreference.setOnBindEditTextListener(editText -> {
                Intrinsics.checkNotNullParameter(editText, "editText");
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            });
        }
    }

    /**
     * PreferenceFragmentCompat has no dialog for the AES key entry, so its 32-field dialog is
     * shown here; the other entries keep the standard dialogs.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof EncryptPreference) {
            // If a dialog with the androidx preference tag is already showing, it returns so that
            // a second dialog is not stacked on top, for example after a quick double tap.
            if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
                return;
            }
            EncryptPreference.EncryptPreferenceDialogFragmentCompat dialog =
                    EncryptPreference.EncryptPreferenceDialogFragmentCompat.Companion.newInstance(preference.getKey());
            // The target fragment ties the dialog to this screen, as the androidx preference
            // dialogs are tied to their owning fragment.
            dialog.setTargetFragment(this, 0);
            // Using the same tag as androidx means the check above sees both custom and standard
            // dialogs.
            dialog.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * Only the battery switch is handled. The threshold entry may be absent from this XML, and
     * then only a debug log is written.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ZLogger.v("onSharedPreferenceChanged:" + key);
        if (Intrinsics.areEqual("switch_dfu_battery_check", key)) {
            Preference findPreference = findPreference("dfu_battery_low_threshold");
            if (findPreference != null) {
                ZLogger.v("find:dfu_battery_low_threshold");
                SettingsHelper instance = SettingsHelper.Companion.getInstance();
                Intrinsics.checkNotNull(instance);
                findPreference.setEnabled(instance.isDfuBatteryCheckEnabled());
                // Return so that the "not find" log runs only when the entry is missing.
                return;
            }
            ZLogger.d("not find : dfu_battery_low_threshold");
        }
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * A miss calls findViewById and caches the result. With no root view, it returns null
     * uncached.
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
        // Clears the cached views, which belong to the destroyed hierarchy.
        clearFindViewByIdCache();
    }

    /**
     * The constructor does all the setup; the created object is kept alive only because its
     * preference holds it as a change listener.
     */
    public final class SummaryListener implements Preference.OnPreferenceChangeListener {
        /**
         * The summary text as declared in the XML. Every update replaces its {v} with the new
         * value, so the template is never lost.
         */
        public String originalSummary;

        /**
         * The current value is passed through onPreferenceChange once, and its result is ignored.
         * If the stored UUID or key fails validation, a toast appears while the screen opens, and
         * the summary keeps its raw template.
         */
        public SummaryListener(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            Preference findPreference = findPreference(key);
            if (findPreference != null) {
                this.originalSummary = findPreference.getSummary().toString();
                if (EditTextPreference.class.isInstance(findPreference)) {
                    onPreferenceChange(findPreference, ((EditTextPreference) findPreference).getText());
                } else if (ListPreference.class.isInstance(findPreference)) {
                    onPreferenceChange(findPreference, ((ListPreference) findPreference).getValue());
                } else if (EncryptPreference.class.isInstance(findPreference)) {
                    onPreferenceChange(findPreference, ((EncryptPreference) findPreference).getValue());
                } else if (MultiSelectListPreference.class.isInstance(findPreference)) {
                    // The values, entries and entry values are only logged. The summary then shows
                    // the Set's toString, such as "[a, b]".
                    MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) findPreference;
                    Set<String> values = multiSelectListPreference.getValues();
                    Iterator it = values.iterator();
                    while (it.hasNext()) {
                        LogUtil.verboseLog("v1:", (String) it.next());
                    }
                    for (CharSequence charSequence : multiSelectListPreference.getEntries()) {
                        ZLogger.v("v2:" + charSequence);
                    }
                    for (CharSequence charSequence : multiSelectListPreference.getEntryValues()) {
                        ZLogger.v("v3:" + charSequence);
                    }
                    onPreferenceChange(findPreference, values);
                } else {
                    // Logs that this preference type is unsupported. The listener is still
                    // registered, so later changes update the summary.
                    ZLogger.e("不支持的Preference类型");
                }
                // Registered after the first fill, so that call was made directly rather than by a
                // user change.
                findPreference.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object obj) {
            Intrinsics.checkNotNullParameter(preference, "preference");
            String key = preference.getKey();
            String format = String.format(">> %s: %s", Arrays.copyOf(new Object[]{key, String.valueOf(obj)}, 2));
            Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
            ZLogger.v(format);
            if (EditTextPreference.class.isInstance(preference)) {
                // The value is cast to String, so a null value fails checkNotNull and throws.
                if (Intrinsics.areEqual("rtk_dfu_ota_service_uuid", key)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    String value = (String) obj;
                    Intrinsics.checkNotNull(value);
                    if (!companion.checkUuid(value)) {
                        DfuConfigureAdvSettingsFragment.this.showShortToast("非法的uuid");
                        return false;
                    }
                } else if (Intrinsics.areEqual("rtk_dfu_aes_key", key)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    String value = (String) obj;
                    Intrinsics.checkNotNull(value);
                    if (!companion.checkAesKey(value)) {
                        DfuConfigureAdvSettingsFragment.this.showShortToast("非法的key");
                        return false;
                    }
                }
            } else if (EncryptPreference.class.isInstance(preference) && Intrinsics.areEqual("rtk_dfu_aes_key", key)) {
                SettingsHelper.Companion companion = SettingsHelper.Companion;
                String value = (String) obj;
                Intrinsics.checkNotNull(value);
                if (!companion.checkAesKey(value)) {
                    DfuConfigureAdvSettingsFragment.this.showShortToast("非法的key");
                    return false;
                }
            }
            String summary = this.originalSummary;
            Intrinsics.checkNotNull(summary);
            // A null value is written as an empty string, so the placeholder is removed instead of
            // showing "null".
            String newValue = obj == null ? null : obj.toString();
            if (newValue == null) {
                newValue = "";
            }
            preference.setSummary(summary.replace("{v}", newValue));
            return true;
        }
    }

}
