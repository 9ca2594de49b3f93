/*
 * Shows a bin image's file name and whether it is a pack or a single file. The factory stores the
 * BinInfo on the instance, and onViewCreated passes it to refresh, which fills the layout's items
 * through a per-view lookup cache. reload only replaces the stored BinInfo. The screen changes
 * only when refresh runs or the view is created again. onDestroyView empties the cache so that
 * views from a destroyed layout are never returned.
 */
package com.realsil.sdk.dfu.support.image;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.SettingsItem;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class GeneralInfoFragment extends BaseFragment{
    public static final String TAG = "GeneralInfoDialogFragment";

    /**
     * Static shortcut to Companion.getInstance.
     */
    public static final GeneralInfoFragment getInstance(Bundle arguments, BinInfo binInfo) {
        return Companion.getInstance(arguments, binInfo);
    }

    public static final Companion Companion = new Companion();

    /**
     * Held as a plain field rather than in the arguments Bundle. A fragment made without the
     * factory has null here, and refresh then leaves the layout untouched.
     */
    public BinInfo binInfo;

    public static final class Companion {
        /**
         * A null arguments Bundle is skipped, so getArguments stays unset. A null binInfo throws
         * at once.
         */
        public final GeneralInfoFragment getInstance(Bundle arguments, BinInfo binInfo) {
            Intrinsics.checkNotNullParameter(binInfo, "binInfo");
            GeneralInfoFragment fragment = new GeneralInfoFragment();
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            fragment.binInfo = binInfo;
            return fragment;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(R.layout.rtk_dfu_support_bin_general_info, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        refresh(binInfo);
    }

    /**
     * Null info does nothing. Before the view exists, findCachedViewById returns null and setTitle
     * throws; that exception, like any other here, is only logged.
     */
    public final void refresh(BinInfo info) {
        if (info != null) {
            try {
                ZLogger.v("binInfo=" + info);
                ((SettingsItem) findCachedViewById(R.id.itemFileName)).setTitle(info.fileName);
                // The type item reads "PACK" when isPackFile is true and "SINGLE" otherwise.
                if (info.isPackFile) {
                    ((SettingsItem) findCachedViewById(R.id.itemFileType)).setTitle("PACK");
                } else {
                    ((SettingsItem) findCachedViewById(R.id.itemFileType)).setTitle("SINGLE");
                }
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }
        }
    }

    /**
     * Nothing is redrawn here; call refresh afterwards, or wait for the next onViewCreated, to
     * show the new values.
     */
    public final void reload(BinInfo binInfo) {
        Intrinsics.checkNotNullParameter(binInfo, "binInfo");
        ZLogger.v("binInfo=" + binInfo);
        this.binInfo = binInfo;
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.findViewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    /**
     * The first lookup of an id calls findViewById on the root view and stores the result; later
     * calls return the stored view. If there is no root view yet, it returns null and stores
     * nothing.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }
        View view = (View) this.findViewCache.get(Integer.valueOf(id));
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            this.findViewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public HashMap findViewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy, so they are dropped before a new view is
        // inflated.
        clearFindViewByIdCache();
    }
}
