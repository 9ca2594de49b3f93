/*
 * Preference screen for batch OTA settings, loaded from pref_batch. onCreatePreferences creates a
 * SummaryListener for each of the four edit-text keys and attaches a separate binder to each edit
 * field that exists. onSharedPreferenceChanged keeps the power-on, pair and power-off time fields
 * enabled or disabled together with the key-assistant flag. setPreferenceEnabled is the shared
 * helper for this and skips keys the screen lacks.
 */
package com.realsil.ota.batch;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import common.PairTimeBinder;
import common.PowerOffTimeBinder;
import common.PowerOnTimeBinder;
import common.PressureTimesBinder;
import common.XmlResources;

/**
 * 批量升级设置界面
 */
public final class BatchSettingsFragment extends BasePreferenceFragment {

    public static final int DEFAULT_MODE = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(XmlResources.pref_batch, rootKey);

        // The four SummaryListener objects are not stored; the fragment keeps no reference to
        // them.
        new SummaryListener("edittext_pressure_test_times");
        new SummaryListener("edittext_key_assist_poweron_time");
        new SummaryListener("edittext_key_assist_pair_time");
        new SummaryListener("edittext_key_assist_poweroff_time");

        // 绑定监听器
        EditTextPreference pressureTestTimesPreference =
                findPreference("edittext_pressure_test_times");
        // findPreference returns null when the key is missing from the inflated XML, so that
        // binding is skipped instead of failing.
        if (pressureTestTimesPreference != null) {
            // Each of the four keys gets its own binder object from common, and none is shared
            // between fields.
            pressureTestTimesPreference.setOnBindEditTextListener(PressureTimesBinder.INSTANCE);
        }

        EditTextPreference keyAssistedPowerOnTimePreference =
                findPreference("edittext_key_assist_poweron_time");
        if (keyAssistedPowerOnTimePreference != null) {
            keyAssistedPowerOnTimePreference.setOnBindEditTextListener(PowerOnTimeBinder.INSTANCE);
        }

        EditTextPreference keyAssistedPairTimePreference =
                findPreference("edittext_key_assist_pair_time");
        if (keyAssistedPairTimePreference != null) {
            keyAssistedPairTimePreference.setOnBindEditTextListener(PairTimeBinder.INSTANCE);
        }

        EditTextPreference keyAssistedPowerOffTimePreference =
                findPreference("edittext_key_assist_poweroff_time");
        if (keyAssistedPowerOffTimePreference != null) {
            keyAssistedPowerOffTimePreference.setOnBindEditTextListener(PowerOffTimeBinder.INSTANCE);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        ZLogger.v("onSharedPreferenceChanged:" + key);
        // Only the key assistant switch is handled. Its state is read from QualityPrefHelper rather
        // than the passed preferences, and it enables or disables the power-on, pair and power-off
        // time fields together.
        if ("switch_ota_auto_test_key_assistant".equals(key)) {
            // Relies on QualityPrefHelper.instance having been created, as
            // BaseBatchActivity.onCreate does.
            if (QualityPrefHelper.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            QualityPrefHelper instance = QualityPrefHelper.instance;
            // All three calls read the same helper flag, so the three time fields end up in the
            // same enabled state.
            setPreferenceEnabled("edittext_key_assist_poweron_time",
                    instance.isAutoTestKeyAssistantEnabled());

            if (QualityPrefHelper.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            instance = QualityPrefHelper.instance;
            setPreferenceEnabled("edittext_key_assist_pair_time",
                    instance.isAutoTestKeyAssistantEnabled());

            if (QualityPrefHelper.instance == null) {
                ZLogger.w("not initialized, please call initialize(Context context) first");
            }
            instance = QualityPrefHelper.instance;
            setPreferenceEnabled("edittext_key_assist_poweroff_time",
                    instance.isAutoTestKeyAssistantEnabled());
        }
    }

    /**
     * A key that is not on the screen is ignored, so callers need not check first.
     */
    public final void setPreferenceEnabled(String key, boolean enabled) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(enabled);
        }
    }
}
