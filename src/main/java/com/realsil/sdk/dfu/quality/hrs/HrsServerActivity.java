/*
 * Shows the HRS server layout and keeps a lazily created map from view id to view, so repeated
 * lookups skip findViewById.
 */
package com.realsil.sdk.dfu.quality.hrs;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.realsil.sdk.dfu.quality.R;

import java.util.HashMap;

public final class HrsServerActivity extends AppCompatActivity {
    public HashMap findViewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_dfu_quality_activity_hrs_server);
    }

    /**
     * A null lookup is stored but then read as a miss, so ids with no view are searched again on
     * every call.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.findViewCache.put(id, view);
        }
        return view;
    }

    /**
     * The cache is emptied but kept; call this after the view hierarchy changes so stale views are
     * not returned.
     */
    public void clearFindViewByIdCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

}
