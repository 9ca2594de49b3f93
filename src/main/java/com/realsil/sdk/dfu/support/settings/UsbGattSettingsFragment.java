/*
 * Shows the USB GATT preferences from pref_dfu_usb_gatt. Preference edits go to
 * handlePreferenceChange, which passes them to the base class, while shared-preference change
 * callbacks are ignored. Views under the fragment root are found through a cache that is created
 * on first lookup and emptied by onDestroyView.
 */
package com.realsil.sdk.dfu.support.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class UsbGattSettingsFragment
        extends BasePreferenceFragment {

    public static final String TAG = "UsbGattSettingsFragment";

    public static final Companion Companion = new Companion();
    public HashMap viewCache;

    @Override
    public boolean handlePreferenceChange(Preference preference, Object obj) {
        Intrinsics.checkNotNullParameter(preference, "preference");
        preference.getKey();
        return super.handlePreferenceChange(preference, obj);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        setPreferencesFromResource(R.xml.pref_dfu_usb_gatt, str);
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * Returns the cached view for id or looks it up under getView() and caches it. Before the view
     * exists it returns null and caches nothing, and a cached null is searched again on the next
     * call.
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
        // Emptying the cache after super drops references to the destroyed view hierarchy, so the
        // next view is searched fresh.
        clearFindViewByIdCache();
    }

    public static final class Companion {
        public Companion() {
        }

        // 此中是获取一个实例的方式, 要初始化必要的Bundle, 可能需要的参数等变量
        public final UsbGattSettingsFragment newInstance() {
            UsbGattSettingsFragment usbGattSettingsFragment = new UsbGattSettingsFragment();
            usbGattSettingsFragment.setArguments(new Bundle());
            return usbGattSettingsFragment;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
    }
}
