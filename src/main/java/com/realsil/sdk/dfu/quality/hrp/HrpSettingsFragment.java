/*
 * Shows the HRP settings screen from the pref_quality_hrp preference resource and limits the UDP
 * port field to numeric input. It also keeps a per-fragment cache of views looked up by id.
 * findCachedViewById fills the cache as lookups happen, and onDestroyView empties it, so views
 * from a torn-down layout are not handed out again. Instances come from Companion.newInstance.
 */
package com.realsil.sdk.dfu.quality.hrp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.settings.BasePreferenceFragment;

import java.util.HashMap;

public final class HrpSettingsFragment extends BasePreferenceFragment {
   public static final String TAG = "HrpSettingsFragment";
   public static final com.realsil.sdk.dfu.quality.hrp.HrpSettingsFragment.Companion Companion = new com.realsil.sdk.dfu.quality.hrp.HrpSettingsFragment.Companion();
   /**
    * Maps view ids to looked-up views; it is created on the first lookup and cleared in
    * onDestroyView.
    */
   public HashMap viewCache;

   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      this.setPreferencesFromResource(R.xml.pref_quality_hrp, rootKey);
      Object summaryListener = new SummaryListener("edittext_hrp_udp_ip");
      summaryListener = new SummaryListener("edittext_hrp_udp_port");
      EditTextPreference portPreference = (EditTextPreference)this.findPreference("edittext_hrp_udp_port");
      if (portPreference != null) {
         portPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public final void onBindEditText(EditText editText) {
               // Input type 2 is InputType.TYPE_CLASS_NUMBER, so the port editor offers a numeric
               // keyboard.
               editText.setInputType(2);
            }
         });
      }

      this.refresh();
   }

   public final void refresh() {
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
   }

   public void clearFindViewByIdCache() {
      if (this.viewCache != null) {
         this.viewCache.clear();
      }

   }

   public View findCachedViewById(int viewId) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      // A cached null counts as a miss, so an id that was not found is searched again on the next
      // call.
      View view = (View)this.viewCache.get(viewId);
      View rootView;
      if (view == null) {
         rootView = this.getView();
         // Before the view exists, or after it is gone, there is nothing to search, so null is
         // returned and nothing is cached.
         if (rootView == null) {
            return null;
         }

         view = rootView.findViewById(viewId);
         this.viewCache.put(viewId, view);
      }

      return view;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Cleared after super, so views from the old layout are not returned once it has been torn
      // down.
      this.clearFindViewByIdCache();
   }

   public static final class Companion {
      /**
       * Attaches an empty arguments bundle, so getArguments on the new fragment returns a bundle
       * rather than null.
       */
      public final com.realsil.sdk.dfu.quality.hrp.HrpSettingsFragment newInstance() {
         HrpSettingsFragment fragment = new HrpSettingsFragment();
         Bundle args = new Bundle();
         fragment.setArguments(args);
         return fragment;
      }

      public Companion() {
      }
   }
}
