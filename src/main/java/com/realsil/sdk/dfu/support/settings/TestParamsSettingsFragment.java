/*
 * Shows the test-parameter preferences from pref_dfu_test_params; the settings dialog creates it
 * through Companion.newInstance when the device qualifies. It keeps an id-to-view cache, built on
 * first lookup and emptied in onDestroyView, and ignores shared-preference change callbacks.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import java.util.HashMap;

public final class TestParamsSettingsFragment
        extends BasePreferenceFragment {

    public static final String TAG = "TestParamsSettingsFragment";

    public static final Companion Companion = new Companion();
    public HashMap viewCache;

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        setPreferencesFromResource(R.xml.pref_dfu_test_params, str);
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns the cached view or looks it up under getView() and caches the result; returns null,
     * caching nothing, when the view has not been created.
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
        public final TestParamsSettingsFragment newInstance() {
            TestParamsSettingsFragment testParamsSettingsFragment = new TestParamsSettingsFragment();
            testParamsSettingsFragment.setArguments(new Bundle());
            return testParamsSettingsFragment;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
    }
}
