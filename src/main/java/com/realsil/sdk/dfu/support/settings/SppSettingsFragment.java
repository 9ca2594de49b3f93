/*
 * Builds the SPP preference screen from pref_dfu_spp and offers SummaryListener to keep a
 * preference's summary showing its value. A SummaryListener is made for one key. It reads that
 * preference's summary as a template holding "{v}", renders the current value once, then registers
 * itself so each later edit is logged, checked and rendered. Edits to the OTA service UUID or the
 * AES key are checked through SettingsHelper and refused with a toast when invalid. The fragment
 * itself ignores shared-preference change callbacks.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;


import app.util2.LogUtil;

public final class SppSettingsFragment
        extends BasePreferenceFragment {

    public static final String TAG = "GattSettingsFragment";

    public static final Companion Companion = new Companion();
    public HashMap viewCache;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_dfu_spp, rootKey);
    }

    public final class SummaryListener
            implements Preference.OnPreferenceChangeListener {
        /**
         * Summary text captured before any update; the "{v}" in it is replaced with each accepted
         * value.
         */
        public String summaryTemplate;

        /**
         * Does nothing when no preference has this key: no template is read and no listener is
         * attached.
         */
        public SummaryListener(String key) {
            Intrinsics.checkNotNullParameter(key, "key");
            Preference preference = findPreference(key);
            if (preference != null) {
                // Read before the first onPreferenceChange call below, because that call
                // overwrites the summary and the "{v}" marker would be lost.
                summaryTemplate = preference.getSummary().toString();
                if (EditTextPreference.class.isInstance(preference)) {
                    // Passing the current value through onPreferenceChange renders the first
                    // summary. If the stored value fails validation, the toast appears and the
                    // summary keeps its template text.
                    onPreferenceChange(preference, ((EditTextPreference) preference).getText());
                } else if (ListPreference.class.isInstance(preference)) {
                    onPreferenceChange(preference, ((ListPreference) preference).getValue());
                } else if (EncryptPreference.class.isInstance(preference)) {
                    onPreferenceChange(preference, ((EncryptPreference) preference).getValue());
                } else if (MultiSelectListPreference.class.isInstance(preference)) {
                    // Logs the chosen values, entries and entry values, then renders the selected
                    // set, whose toString puts text such as "[a, b]" into the summary.
                    MultiSelectListPreference multiPreference = (MultiSelectListPreference) preference;
                    Set<String> values = multiPreference.getValues();
                    String message = "";
                    for (String tt : values) {
                        LogUtil.verboseLog("v1:", tt);
                    }

                    CharSequence[] entries = multiPreference.getEntries();
                    for (CharSequence entry : entries) {
                        message = "v2:" + entry;
                        ZLogger.v(message);
                    }
                    CharSequence[] entryValues = multiPreference.getEntryValues();
                    for (CharSequence entryValue : entryValues) {
                        message = "v3:" + entryValue;
                        ZLogger.v(message);
                    }
                    onPreferenceChange(preference, multiPreference.getValues());
                } else {
                    // Other preference types are logged as unsupported, but they still get the
                    // template and the listener.
                    ZLogger.e("不支持的Preference类型");
                }
                // From here on, each user edit passes through onPreferenceChange before it is
                // stored.
                preference.setOnPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object obj) {
            Intrinsics.checkNotNullParameter(preference, "preference");

            String key = preference.getKey();
            // For key rtk_dfu_aes_key and value abc, this logs ">> rtk_dfu_aes_key: abc".
            String str = String.format(">> %s: %s", Arrays.copyOf(new Object[]{key, String.valueOf(obj)}, 2));
            Intrinsics.checkNotNullExpressionValue(str, "java.lang.String.format(format, *args)");
            ZLogger.v(str);

            if (EditTextPreference.class.isInstance(preference)) {
                EditTextPreference etPreference = (EditTextPreference) preference;
                if (Intrinsics.areEqual("rtk_dfu_ota_service_uuid", key)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    // A null value for this key throws here rather than being passed to the UUID
                    // check.
                    Intrinsics.checkNotNull(obj);
                    if (!companion.checkUuid((String) obj)) {
                        showShortToast("非法的uuid");
                        return false;
                    }
                } else if (Intrinsics.areEqual("rtk_dfu_aes_key", key)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    Intrinsics.checkNotNull(obj);
                    if (!companion.checkAesKey((String) obj)) {
                        showShortToast("非法的key");
                        return false;
                    }
                }
            } else if (EncryptPreference.class.isInstance(preference)) {
                EncryptPreference encryptPreference = (EncryptPreference) preference;
                if (Intrinsics.areEqual("rtk_dfu_aes_key", key)) {
                    SettingsHelper.Companion companion = SettingsHelper.Companion;
                    Intrinsics.checkNotNull(obj);
                    if (!companion.checkAesKey((String) obj)) {
                        showShortToast("非法的key");
                        return false;
                    }
                }
            }

            // 根据模板更新sumary
            String template = summaryTemplate;
            // Throws when no template was read. With template "Key: {v}" and value "abc", the
            // summary becomes "Key: abc", and a null value gives "Key: ".
            Intrinsics.checkNotNull(template);
            String value = obj == null ? "" : obj.toString();
            preference.setSummary(template.replace("{v}", value));
            return true;
        }
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns the cached view or looks it up under getView() and caches it; returns null before
     * the view exists. The cache is emptied in onDestroyView.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    public static final class Companion {
        public Companion() {
        }

        // 此中是获取一个实例的方式, 要初始化必要的Bundle, 可能需要的参数等变量
        public final SppSettingsFragment newInstance() {
            SppSettingsFragment sppSettingsFragment = new SppSettingsFragment();
            sppSettingsFragment.setArguments(new Bundle());
            return sppSettingsFragment;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
    }
}
