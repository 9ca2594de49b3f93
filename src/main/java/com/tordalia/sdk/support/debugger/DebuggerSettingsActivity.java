/*
 * Shows a diagnostics screen that lists the platform codename, the SDK level, the legacy external
 * storage mode, the storage permission that applies on this release and whether it is granted. Two
 * buttons are wired to listeners that open settings and request the permission. The layout is
 * inflated by hand, and each required view is looked up and checked before the views are wrapped
 * in a binding and set as the content view. The static helpers choose their answer by SDK level,
 * so each list entry matches the running release.
 */
package com.tordalia.sdk.support.debugger;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import databinding.DebuggerSettingsBinding;

import debugger.DebuggerIds;
import debugger.DebuggerLayouts;
import debugger.DebuggerStrings;
import debugger.OpenSettingsClickListener;
import debugger.RequestPermissionClickListener;

import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DebuggerSettingsActivity extends AppCompatActivity {

   private DebuggerSettingsBinding binding;

   private ArrayAdapter<String> adapter;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The layout is inflated with a null parent and without attaching, so the inflated root
      // itself is returned and can be cast to ConstraintLayout below. The cast holds only if the
      // layout's root element is of that type.
      View view = getLayoutInflater().inflate(DebuggerLayouts.rtk_debugger_activity_settings, null, false);
      ListView infoListView = view.findViewById(DebuggerIds.infoList);
      // Each lookup fails fast with a NullPointerException that names the resource, instead of
      // failing later on a null field of the binding.
      if (infoListView == null) {
         throw missingView(view, DebuggerIds.infoList);
      }
      MaterialButton openSettingsButton = view.findViewById(DebuggerIds.openSettingsButton);
      if (openSettingsButton == null) {
         throw missingView(view, DebuggerIds.openSettingsButton);
      }
      MaterialButton requestPermissionButton = view.findViewById(DebuggerIds.requestPermissionButton);
      if (requestPermissionButton == null) {
         throw missingView(view, DebuggerIds.requestPermissionButton);
      }
      MaterialToolbar toolbar = view.findViewById(DebuggerIds.toolbar);
      if (toolbar == null) {
         throw missingView(view, DebuggerIds.toolbar);
      }
      ConstraintLayout root = (ConstraintLayout) view;

      DebuggerSettingsBinding layout = new DebuggerSettingsBinding(root, infoListView, openSettingsButton,
            requestPermissionButton, toolbar);
      Intrinsics.checkNotNullExpressionValue(layout, "inflate(layoutInflater)");

      this.binding = layout;

      setContentView(root);

      // Rows appear in this order. Each string resource is formatted with exactly one argument,
      // and every argument is converted to text first.
      List<String> infoList = Arrays.asList(
            getString(
                  DebuggerStrings.rtk_support_debugger_sdk_codename_info,
                  Build.VERSION.CODENAME
            ),
            getString(
                  DebuggerStrings.rtk_support_debugger_sdk_version_info,
                  String.valueOf(Build.VERSION.SDK_INT)
            ),
            getString(
                  DebuggerStrings.rtk_support_debugger_legacy_storage_info,
                  getLegacyStorageStatus()
            ),
            getString(
                  DebuggerStrings.rtk_support_debugger_permission_used_info,
                  getStoragePermissionName()
            ),
            getString(
                  DebuggerStrings.rtk_support_debugger_permission_granted_info,
                  getPermissionStatus(this)
            )
      );

      ArrayAdapter<String> adapter = new ArrayAdapter<>(
            this,
            android.R.layout.simple_list_item_1,
            infoList
      );

      this.adapter = adapter;
      layout.infoList.setAdapter(adapter);
      layout.openSettingsButton.setOnClickListener(new OpenSettingsClickListener(this));
      layout.requestPermissionButton.setOnClickListener(new RequestPermissionClickListener(this));
   }

   private static String getLegacyStorageStatus() {
      // Releases before Android 10 (Q) have no legacy-storage query, so the row shows N/A there.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? String.valueOf(Environment.isExternalStorageLegacy()) : "N/A";
   }

   private static String getStoragePermissionName() {
      // From Android 11 (R), all-files access is an app op rather than a runtime permission, so
      // the reported name switches to the app op string.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? "android:manage_external_storage"
            : "android.permission.READ_EXTERNAL_STORAGE";
   }

   private static String getPermissionStatus(Activity activity) {
      boolean granted;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         // Only MODE_ALLOWED counts as granted, and any other mode yields false. The check uses
         // this app's own uid and package name.
         granted = activity.getSystemService(AppOpsManager.class)
               .unsafeCheckOpNoThrow("android:manage_external_storage", activity.getApplicationInfo().uid,
                     activity.getPackageName()) == AppOpsManager.MODE_ALLOWED;
      } else {
         granted = ContextCompat.checkSelfPermission(activity,
               "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
      }
      return String.valueOf(granted);
   }

   private static NullPointerException missingView(View view, int id) {
      // getResourceName throws if the id is unknown. For a known id, the message ends with the
      // full package:type/entry name.
      return new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
   }
}
