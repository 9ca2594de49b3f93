/*
 * Hosts the developer preference screen and keeps logger globals and dependent preferences in step
 * with it. onCreatePreferences sets the enabled state of the log-level and HCI dump entries.
 * onPreferenceTreeClick reacts to taps on the log auto-clear and HCI dump switches, either
 * changing log retention or starting a service in another package. onSharedPreferenceChanged
 * copies the debug flag and log level into ZLogger's static fields. ScanSettingsPrefs.instance
 * must already exist, because each use checks it for null and throws if it is missing.
 */
package com.tordalia.sdk.support.debugger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import debugger.DebuggerXml;

import kotlin.jvm.internal.Intrinsics;

import settings.ScanSettingsPrefs;

import utils.PackageUtils;

public final class DevelopmentPreferenceFragment extends BasePreferenceFragment {

   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      // Must run before addPreferencesFromResource so the preferences bind to the file
      // ScanSettingsPrefs reads instead of the default one.
      if (getPreferenceManager() != null) {
         getPreferenceManager().setSharedPreferencesName("rtk_preference");
      }
      addPreferencesFromResource(DebuggerXml.rtk_debugger_pref_development);

      // The log level can be edited only while debug logging is on. onSharedPreferenceChanged
      // updates this state when the debug switch flips.
      Preference debugLogLevelPref = findPreference("rtk_debug_log_level");
      if (debugLogLevelPref != null) {
         ScanSettingsPrefs config = ScanSettingsPrefs.instance;
         Intrinsics.checkNotNull(config);
         debugLogLevelPref.setEnabled(config.isDebugEnabled());
      } else {
         ZLogger.v("not find : rtk_debug_log_level");
      }

      Preference dumpHciPref = findPreference("rtk_switch_dump_hci");
      if (dumpHciPref != null) {
         // The dump switch is usable only when the package that hosts the dump service is
         // installed. The same check runs again when the switch is tapped.
         if (PackageUtils.isPackageInstalled(getContext(), "com.realsil.devassistant")) {
            dumpHciPref.setEnabled(true);
         } else {
            dumpHciPref.setEnabled(false);
         }
      } else {
         ZLogger.v("not find : rtk_switch_dump_hci");
      }
   }

   @Override
   public boolean onPreferenceTreeClick(Preference preference) {
      Intrinsics.checkNotNullParameter(preference, "preference");
      // Checked keeps logs 7 days, unchecked keeps them (-1). Nothing changes while the log writer
      // is absent.
      if (Intrinsics.areEqual("rtk_switch_log_auto_clear", preference.getKey())) {
         // By the time this method runs, the tap has already toggled the switch, so isChecked
         // returns the new value.
         SwitchPreference showToFilterSwitchPreference = findPreference("rtk_switch_log_auto_clear");
         if (showToFilterSwitchPreference != null && WriteLog.getInstance() != null) {
            if (showToFilterSwitchPreference.isChecked()) {
               WriteLog.getInstance().setRetentionDays(7);
            } else {
               WriteLog.getInstance().setRetentionDays(-1);
            }
         }
      } else if (Intrinsics.areEqual("rtk_switch_dump_hci", preference.getKey())) {
         SwitchPreference dumpHciSwitchPref = findPreference("rtk_switch_dump_hci");
         // Unchecking the switch does nothing here, so a running dump service keeps running. A
         // missing log writer also skips all of this.
         if (dumpHciSwitchPref != null && WriteLog.getInstance() != null && dumpHciSwitchPref.isChecked()) {
            if (!PackageUtils.isPackageInstalled(getContext(), "com.realsil.devassistant")) {
               showShortToast("You need to install DevAssistant App first");
               try {
                  Uri uri = Uri.parse("https://www.pgyer.com/devassistant_a");
                  Intent intent = new Intent("android.intent.action.VIEW", uri);
                  startActivity(intent);
               } catch (Exception e1) {
                  e1.printStackTrace();
               }

               // Returns false without reaching the superclass handler and without starting the
               // service.
               return false;
            }

            // An already running service is only logged, so repeated taps do not start it a second
            // time.
            if (PackageUtils.isServiceRunning(getContext(), "com.realsil.devassistant.hcidump.HciDumpService")) {
               ZLogger.v("com.realsil.devassistant.hcidump.HciDumpService is alredy running");
            } else {
               ZLogger.d("start DumpHci Service");
               try {
                  Intent intent = new Intent();
                  // An explicit component is required because the service lives in another
                  // package. startService can throw, e.g. SecurityException or
                  // IllegalStateException, so failures are logged, shown and the switch is reset.
                  intent.setComponent(new ComponentName("com.realsil.devassistant",
                        "com.realsil.devassistant.hcidump.HciDumpService"));
                  // getContext is null once the fragment is detached. In that case the service is
                  // not started and only a log line is written.
                  if (getContext() != null) {
                     Context context = getContext();
                     if (context != null) {
                        context.startService(intent);
                     }
                  } else {
                     ZLogger.v("invalid context");
                  }
               } catch (Exception e1) {
                  e1.printStackTrace();
                  // Clearing the switch also stores false for the dump key, so the stored value
                  // shows that nothing was started.
                  dumpHciSwitchPref.setChecked(false);
                  showShortToast("Failed to start HciDumpService");
               }
            }
         }
      }

      return super.onPreferenceTreeClick(preference);
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Flipping the debug switch sets ZLogger.LOG_ENABLED globally and enables or disables both
      // the log-level and auto-clear entries to match.
      if (Intrinsics.areEqual("rtk_switch_debug", key)) {
         ScanSettingsPrefs config = ScanSettingsPrefs.instance;
         Intrinsics.checkNotNull(config);
         boolean debugEnabled = config.isDebugEnabled();
         ZLogger.LOG_ENABLED = debugEnabled;
         Preference debugLogLevelPref = findPreference("rtk_debug_log_level");
         if (debugLogLevelPref != null) {
            debugLogLevelPref.setEnabled(debugEnabled);
         } else {
            ZLogger.v("not find : rtk_debug_log_level");
         }

         Preference autoClearLogPref = findPreference("rtk_switch_log_auto_clear");
         if (autoClearLogPref != null) {
            ScanSettingsPrefs autoClearConfig = ScanSettingsPrefs.instance;
            Intrinsics.checkNotNull(autoClearConfig);
            autoClearLogPref.setEnabled(autoClearConfig.isDebugEnabled());
         } else {
            ZLogger.v("not find : rtk_switch_log_auto_clear");
         }
      } else if (Intrinsics.areEqual("rtk_debug_log_level", key)) {
         ScanSettingsPrefs config = ScanSettingsPrefs.instance;
         Intrinsics.checkNotNull(config);
         // The new level is read back through ScanSettingsPrefs, not from the sharedPreferences
         // argument.
         ZLogger.GLOBAL_LOG_LEVEL = config.getDebugLogLevel();
      } else if (Intrinsics.areEqual("rtk_switch_dump_hci", key)) {
         Preference dumpHciPref = findPreference("rtk_switch_dump_hci");
         if (dumpHciPref != null) {
            ScanSettingsPrefs.instance.isDumpHciEnabled();
         } else {
            ZLogger.v("not find : rtk_debug_log_level");
         }
      }
   }
}
