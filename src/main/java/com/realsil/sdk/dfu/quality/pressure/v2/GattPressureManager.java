/*
 * Lazily created, process-wide PressureManager singleton built from the application context;
 * initialize uses double-checked locking on the volatile field, getInstance returns null with a
 * warning until then, and onDestroy clears the field so the next initialize builds a fresh
 * instance.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

/**
 * @brief GATT pressure test manager.
 *        Inherit from {@link PressureManager}.
 */
public class GattPressureManager extends PressureManager {
    public volatile static GattPressureManager instance = null;

    public static GattPressureManager getInstance() {
        if (instance == null)
            ZLogger.w("not initialized, please call initialize(Context context) first");
        return instance;
    }

    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (GattPressureManager.class) {
                if (instance == null) {
                    instance = new GattPressureManager(context.getApplicationContext());
                }
            }
        }
    }

    public GattPressureManager(Context context) {
        super(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
