/*
 * Shows the image versions stored in a device's inactive bank as a vertical list inside a
 * fragment. Companion.getInstance stores the device info on a new fragment. onViewCreated first
 * builds the RecyclerView and its ImageVersionAdapter and only then calls showTargetInfo, which
 * needs the adapter to exist. Views are found through a per-fragment id cache that onDestroyView
 * empties, so a recreated view is searched again instead of being served views from the old one.
 */
package com.realsil.sdk.dfu.support.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.LineItemDecoration;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.HashMap;

public final class InactiveBankInfoFragment extends BaseFragment {

    /**
     * Holds the factory; the static getInstance delegates to it.
     */
    public static final Companion Companion = new Companion();
    public static final String TAG = "InactiveImageInfoFragment";
    public ImageVersionAdapter imageVersionAdapter;
    public OtaDeviceInfo otaDeviceInfo;
    /**
     * Maps view ids to views; findCachedViewById fills it lazily and onDestroyView clears it.
     */
    public HashMap<Integer, View> viewCache;

    public final void setUpRecyclerView() {
        final Context context = getContext();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        // The cached lookup needs the root view to exist already, which holds once onCreateView
        // has returned it, as it has in onViewCreated.
        RecyclerView mImageVersionRecyclerView = (RecyclerView) findCachedViewById(R.id.mImageVersionRecyclerView);
        mImageVersionRecyclerView.setLayoutManager(layoutManager);
        // Fixed size tells the RecyclerView that adapter content changes do not alter its own
        // size, so it need not re-measure.
        mImageVersionRecyclerView.setHasFixedSize(true);
        mImageVersionRecyclerView.setNestedScrollingEnabled(false);
        mImageVersionRecyclerView.addItemDecoration(new LineItemDecoration(getContext(),
                1, 8));
        Context context2 = getContext();
        // The adapter starts with no entries and is null only when the fragment has no context.
        imageVersionAdapter = context2 != null ? new ImageVersionAdapter(context2, null) : null;
        mImageVersionRecyclerView.setAdapter(imageVersionAdapter);
    }

    @NotNull
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rtk_dfu_support_device_inactive_image_info,
                container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpRecyclerView();
        // Uses the device info set by the factory; if that is null the list is emptied.
        showTargetInfo(otaDeviceInfo);
    }

    /**
     * A null device clears the list. Otherwise the adapter gets the device info before the new
     * entity list, so rows bound from that list use the new info. The cast requires the
     * inactive-image list to be an ArrayList at run time.
     */
    public final void showTargetInfo(OtaDeviceInfo otaDeviceInfo) {
        if (otaDeviceInfo == null) {
            imageVersionAdapter.setEntityList(null);
        } else {
            imageVersionAdapter.updateConfig(otaDeviceInfo);
            imageVersionAdapter.setEntityList((ArrayList<ImageVersionInfo>) otaDeviceInfo.getExistInactiveImageVersionInfos());
        }
    }

    public static final InactiveBankInfoFragment getInstance(Bundle args, OtaDeviceInfo otaDeviceInfo) {
        return Companion.getInstance(args, otaDeviceInfo);
    }

    public void clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    // Looks up views of the fragment's root view by id and caches them until the view is destroyed.
    public View findCachedViewById(int id) {
        // The map is created on first use.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // On a miss the view is fetched from the current root and stored. A null result is stored
        // too, but get returns null for it, so the next call looks it up again. With no root view,
        // null is returned and nothing is cached.
        View view = viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    public static final class Companion {

        /**
         * Arguments are attached only when given. The device info is held in a plain field, not in
         * the arguments Bundle.
         */
        public final InactiveBankInfoFragment getInstance(Bundle args, @NotNull OtaDeviceInfo otaDeviceInfo) {
            InactiveBankInfoFragment fragment = new InactiveBankInfoFragment();
            if (args != null) {
                fragment.setArguments(args);
            }
            fragment.otaDeviceInfo = otaDeviceInfo;
            return fragment;
        }

        public Companion() {
        }

    }


}
