/*
 * Development settings screen backed by "rtk_preference". On creation it enables the log-level
 * item according to the debug setting, and the HCI dump switch only when the helper package is
 * installed. Clicking the auto-clear switch sets the WriteLog retention. Turning on the HCI dump
 * opens a download page if the helper is missing. Otherwise it searches the running services and
 * starts the helper's HciDumpService by explicit component if it is not found. Shared-preference
 * changes copy the debug flag into RtkCore.DEBUG, which enables or disables the dependent items,
 * and copy the log level into ZLogger.GLOBAL_LOG_LEVEL.
 */
package com.realsil.sdk.support.settings;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.realsil.sdk.core.RtkCore;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;

import app.res.StyleRes;

import java.util.List;

import app.util2.LogUtil;

import settings.ScanSettingsPrefs;

import utils.PackageUtils;

public final class DevelopmentPreferenceFragment extends BasePreferenceFragment {
    public final static int DEFAULT_FLAG = 0;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (getPreferenceManager() != null) {
            PreferenceManager preferenceManager = getPreferenceManager();
            preferenceManager.setSharedPreferencesName("rtk_preference");
        }

        addPreferencesFromResource(StyleRes.rtk_support_pref_development);

        Preference debugLogLevel = findPreference("rtk_debug_log_level");
        if (debugLogLevel != null) {
            ScanSettingsPrefs instance = ScanSettingsPrefs.instance;
            // The log-level item starts enabled only while debugging is on;
            // onSharedPreferenceChanged keeps it in step afterwards.
            debugLogLevel.setEnabled(instance.isDebugEnabled());
        } else {
            ZLogger.v("not find : rtk_debug_log_level");
        }
        Preference hciDumpSwitch = findPreference("rtk_switch_dump_hci");
        if (hciDumpSwitch != null) {
            // The HCI dump switch is enabled only when the helper package is installed.
            if (PackageUtils.isAppInstalled(getContext(), "com.realsil.devassistant")) {
                hciDumpSwitch.setEnabled(true);
            } else {
                hciDumpSwitch.setEnabled(false);
            }
        } else {
            ZLogger.v("not find : rtk_switch_dump_hci");
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The switch toggles itself before this callback, so isChecked already reflects the new
        // state.
        if ("rtk_switch_log_auto_clear".equals(preference.getKey())) {
            SwitchPreference autoClear = findPreference("rtk_switch_log_auto_clear");
            if (autoClear != null && WriteLog.getInstance() != null) {
                if (autoClear.isChecked()) {
                    // Checked sets a retention of 7 days and unchecked passes -1. Nothing happens
                    // when WriteLog has no instance.
                    WriteLog.getInstance().setRetentionDays(7);
                } else {
                    WriteLog.getInstance().setRetentionDays(-1);
                }
            }
        } else if ("rtk_switch_dump_hci".equals(preference.getKey())) {
            SwitchPreference itemDump = findPreference("rtk_switch_dump_hci");
            // Only turning the switch on does any work; turning it off falls through to the
            // default handling.
            if (itemDump != null && WriteLog.getInstance() != null && itemDump.isChecked()) {
                if (!PackageUtils.isAppInstalled(getContext(), "com.realsil.devassistant")) {
                    showShortToast("You need to install DevAssistant App first");
                    try {
                        Uri uri = Uri.parse("https://www.pgyer.com/devassistant_a");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returning false here skips the superclass handling for this click.
                    return false;
                }
                // 检查HciDumpService是否已在运行
                Context context = getContext();
                boolean isServiceRunning = false;
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    // At most 100 running services are listed, and the helper service is matched
                    // by its full class name.
                    List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(100);
                    for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                        String serviceName = serviceInfo.service.getClassName();
                        ZLogger.v("runningServiceInfo.service.getClassName()=" + serviceName);
                        if (serviceName.equals("com.realsil.devassistant.hcidump.HciDumpService")) {
                            isServiceRunning = true;
                            break;
                        }
                    }
                }

                // A running service is only logged, so repeated toggles do not start it twice.
                if (isServiceRunning) {
                    LogUtil.verboseLog("com.realsil.devassistant.hcidump.HciDumpService", " is alredy running");
                } else {
                    ZLogger.d("start DumpHci Service");
                    try {
                        // 启动hcidump服务
                        Intent intent = new Intent();
                        // An explicit component sends the intent straight to the helper app's
                        // service. A failure to start it is printed, shown and resets the switch.
                        ComponentName comp = new ComponentName(
                                "com.realsil.devassistant",
                                "com.realsil.devassistant.hcidump.HciDumpService");
                        intent.setComponent(comp);
                        // getContext is null when the fragment is detached; the service is then
                        // not started and only a log line is written.
                        if (getContext() != null) {
                            Context hciContext = getContext();
                            if (hciContext != null) {
                                hciContext.startService(intent);
                            }
                        } else {
                            ZLogger.v("invalid context");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        itemDump.setChecked(false);
                        showShortToast("Failed to start HciDumpService");
                    }
                }
            }
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String LOG_LEVEL_KEY_SWITCH_DEBUG = "rtk_switch_debug";
        String KEY_DEBUG_LOG_LEVEL = "rtk_debug_log_level";
        String PREFERENCE_KEY_SWITCH_HCI_LOG = "rtk_switch_dump_hci";
        if (LOG_LEVEL_KEY_SWITCH_DEBUG.equals(key)) {
            ScanSettingsPrefs instance = ScanSettingsPrefs.instance;
            // The chained assignment stores the debug flag in RtkCore.DEBUG and reuses the same
            // value for the log-level item.
            boolean debugEnabled = RtkCore.DEBUG = instance.isDebugEnabled();
            Preference debugLogLevel = findPreference("rtk_debug_log_level");
            if (debugLogLevel != null) {
                debugLogLevel.setEnabled(debugEnabled);
            } else {
                ZLogger.v("not find : rtk_debug_log_level");
            }

            Preference autoClear = findPreference("rtk_switch_log_auto_clear");
            if (autoClear != null) {
                // The auto-clear switch follows the same debug flag as the log-level item.
                autoClear.setEnabled(ScanSettingsPrefs.instance.isDebugEnabled());
            } else {
                ZLogger.v("not find : rtk_switch_log_auto_clear");
            }
        } else if (KEY_DEBUG_LOG_LEVEL.equals(key)) {
            ScanSettingsPrefs instance = ScanSettingsPrefs.instance;
            // The new level is read back through ScanSettingsPrefs, not from the sharedPreferences
            // argument.
            ZLogger.GLOBAL_LOG_LEVEL = instance.getDebugLogLevel();
        } else if (PREFERENCE_KEY_SWITCH_HCI_LOG.equals(key)) {
            Preference hciDumpSwitch = findPreference("rtk_switch_dump_hci");
            if (hciDumpSwitch != null) {
                ScanSettingsPrefs.instance.isDumpHciEnabled();
            } else {
                ZLogger.v("not find : rtk_debug_log_level");
            }
        }
    }
}
