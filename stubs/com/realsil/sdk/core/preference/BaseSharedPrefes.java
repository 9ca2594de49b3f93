// Stand-in for the vendor SDK class com.realsil.sdk.core.preference.BaseSharedPrefes (absent), written from its
// callers: typed access to one SharedPreferences file.
package com.realsil.sdk.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class BaseSharedPrefes {
    private final SharedPreferences prefs;

    /** The app's default preferences (the file the settings screens write). */
    public BaseSharedPrefes(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public BaseSharedPrefes(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void set(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void set(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void set(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
