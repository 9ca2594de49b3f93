/*
 * Shows the firmware image and bank details of one OtaDeviceInfo inside a fragment. A factory
 * stores the info in a field. onViewCreated builds the RecyclerView and its ImageVersionAdapter
 * and then renders the info. Rendering uses either the adapter's list of existing image versions
 * or a fixed set of SettingsItem rows under llImageInfoOld. Every view lookup goes through
 * findCachedViewById, whose id-to-view map is emptied in onDestroyView, so lookups after the view
 * is rebuilt reach the new hierarchy.
 */
package com.realsil.sdk.dfu.support.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.utils.DfuUtils;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.LineItemDecoration;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the active bank page of the device info dialog, and as its only bank page when banks
 * are not enabled.
 */
public final class ActiveBankInfoFragment extends BaseFragment
{
    public final static String TAG = "ActiveBankInfoFragment";

    public final static Companion Companion = new Companion();

    /**
     * The device info is kept in a plain field rather than in the arguments Bundle. args is
     * attached only when it is non-null, so passing null leaves the fragment without arguments.
     */
    public final static ActiveBankInfoFragment getInstance(Bundle args, OtaDeviceInfo otaDeviceInfo)
    {
        ActiveBankInfoFragment fragment = new ActiveBankInfoFragment();
        fragment.otaDeviceInfo = otaDeviceInfo;
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Created in initRecyclerView; it stays null if no Context was available at that time.
     */
    public ImageVersionAdapter imageVersionAdapter;

    /**
     * Read once in onViewCreated; when it is null, showDeviceInfo clears the list and hides the
     * fixed rows, so the page shows nothing.
     */
    public OtaDeviceInfo otaDeviceInfo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.rtk_dfu_support_device_image_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before showDeviceInfo runs, because every branch of
        // showDeviceInfo calls it.
        initRecyclerView();
        showDeviceInfo(otaDeviceInfo);
    }

    /**
     * Picks one of two modes. The adapter list is used when the protocol type is non-zero, or when
     * it is zero but specVersion is non-zero and getImageVersionInfos() has entries. Otherwise the
     * fixed rows are filled in. Example: protocol type 0 with specVersion 0 picks the fixed rows
     * even when image versions exist.
     */
    public final void showDeviceInfo(OtaDeviceInfo otaDeviceInfo)
    {
        if (otaDeviceInfo == null) {
            imageVersionAdapter.setEntityList(null);
            LinearLayout llImageInfoOld = (LinearLayout) findCachedViewById(R.id.llImageInfoOld);
            llImageInfoOld.setVisibility(View.GONE);
            return;
        }

        // This list is only tested for being non-empty; the entries actually shown come from
        // getExistImageVersionInfos().
        List<ImageVersionInfo> oldImageVersionInfoList = otaDeviceInfo.getImageVersionInfos();
        if (otaDeviceInfo.getProtocolType() != 0) {
            LinearLayout llImageInfoOld = (LinearLayout) findCachedViewById(R.id.llImageInfoOld);
            llImageInfoOld.setVisibility(View.GONE);

            // The adapter receives the device info before its entry list is replaced.
            imageVersionAdapter.updateConfig(otaDeviceInfo);
            imageVersionAdapter.setEntityList((ArrayList<ImageVersionInfo>) otaDeviceInfo.getExistImageVersionInfos());
        } else {
            if (otaDeviceInfo.specVersion != 0 && oldImageVersionInfoList != null && oldImageVersionInfoList.size() > 0) {
                LinearLayout llImageInfoOld = (LinearLayout) findCachedViewById(R.id.llImageInfoOld);
                llImageInfoOld.setVisibility(View.GONE);

                imageVersionAdapter.updateConfig(otaDeviceInfo);
                imageVersionAdapter.setEntityList((ArrayList<ImageVersionInfo>) otaDeviceInfo.getExistImageVersionInfos());
            } else {
                // Clears the list so that no entries from an earlier call stay visible beside the
                // fixed rows.
                imageVersionAdapter.setEntityList(null);
                LinearLayout llImageInfoOld = (LinearLayout) findCachedViewById(R.id.llImageInfoOld);
                llImageInfoOld.setVisibility(View.VISIBLE);

                // The four app data rows are shown only for icType above 3; for icType 3 or below
                // they are hidden.
                if (otaDeviceInfo.icType > 3) {
                    SettingsItem itemAppData0Version = (SettingsItem) findCachedViewById(R.id.itemAppData0Version);
                    SettingsItem itemAppData1Version = (SettingsItem) findCachedViewById(R.id.itemAppData1Version);
                    SettingsItem itemAppData2Version = (SettingsItem) findCachedViewById(R.id.itemAppData2Version);
                    SettingsItem itemAppData3Version = (SettingsItem) findCachedViewById(R.id.itemAppData3Version);
                    itemAppData0Version.setSubTitle(String.valueOf(otaDeviceInfo.appData0));
                    itemAppData1Version.setSubTitle(String.valueOf(otaDeviceInfo.appData1));
                    itemAppData2Version.setSubTitle(String.valueOf(otaDeviceInfo.appData2));
                    itemAppData3Version.setSubTitle(String.valueOf(otaDeviceInfo.appData3));
                    itemAppData0Version.setVisibility(View.VISIBLE);
                    itemAppData1Version.setVisibility(View.VISIBLE);
                    itemAppData2Version.setVisibility(View.VISIBLE);
                    itemAppData3Version.setVisibility(View.VISIBLE);
                } else {
                    SettingsItem itemAppData0Version = (SettingsItem) findCachedViewById(R.id.itemAppData0Version);
                    SettingsItem itemAppData1Version = (SettingsItem) findCachedViewById(R.id.itemAppData1Version);
                    SettingsItem itemAppData2Version = (SettingsItem) findCachedViewById(R.id.itemAppData2Version);
                    SettingsItem itemAppData3Version = (SettingsItem) findCachedViewById(R.id.itemAppData3Version);
                    itemAppData0Version.setVisibility(View.GONE);
                    itemAppData1Version.setVisibility(View.GONE);
                    itemAppData2Version.setVisibility(View.GONE);
                    itemAppData3Version.setVisibility(View.GONE);
                }
                SettingsItem itemPatchVersion = (SettingsItem) findCachedViewById(R.id.itemPatchVersion);
                SettingsItem itemAppVersion = (SettingsItem) findCachedViewById(R.id.itemAppVersion);
                SettingsItem itemPatchExtensionVersion = (SettingsItem) findCachedViewById(R.id.itemPatchExtendVersion);
                // Each version row is formatted from icType, specVersion and its own version
                // value, with the fixed second arguments 512, 768 and -1 passed as they stand.
                itemPatchVersion.setSubTitle(DfuUtils.formatImageVersionWithBinId(
                        otaDeviceInfo.icType,
                        512,
                        otaDeviceInfo.specVersion,
                        otaDeviceInfo.getPatchVersion()
                ));
                itemAppVersion.setSubTitle(DfuUtils.formatImageVersionWithBinId(
                        otaDeviceInfo.icType,
                        768,
                        otaDeviceInfo.specVersion,
                        otaDeviceInfo.getAppVersion()
                ));
                itemPatchExtensionVersion.setSubTitle(DfuUtils.formatImageVersionWithBinId(
                        otaDeviceInfo.icType,
                        -1,
                        otaDeviceInfo.specVersion,
                        otaDeviceInfo.getPatchExtensionVersion()
                ));
                // The bank rows show the free patch bank and free app bank as text from
                // DfuConstants; when banks are not enabled, both rows are hidden.
                if (otaDeviceInfo.isBankEnabled()) {
                    SettingsItem itemPatchBank = (SettingsItem) findCachedViewById(R.id.itemPatchBank);
                    itemPatchBank.setVisibility(View.VISIBLE);
                    itemPatchBank.setSubTitle(DfuConstants.parsePatchBankInfo(otaDeviceInfo.patchFreeBank));

                    SettingsItem itemAppBank = (SettingsItem) findCachedViewById(R.id.itemAppBank);
                    itemAppBank.setVisibility(View.VISIBLE);
                    itemAppBank.setSubTitle(DfuConstants.parseAppBankInfo(otaDeviceInfo.appFreeBank));
                } else {
                    SettingsItem itemPatchBank = (SettingsItem) findCachedViewById(R.id.itemPatchBank);
                    SettingsItem itemAppBank = (SettingsItem) findCachedViewById(R.id.itemAppBank);
                    itemPatchBank.setVisibility(View.GONE);
                    itemAppBank.setVisibility(View.GONE);
                }
            }
        }
    }

    public final void initRecyclerView()
    {
        Context context = getContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        RecyclerView mImageVersionRecyclerView = (RecyclerView) findCachedViewById(R.id.mImageVersionRecyclerView);
        mImageVersionRecyclerView.setLayoutManager(layoutManager);
        mImageVersionRecyclerView.setHasFixedSize(true);
        mImageVersionRecyclerView.setNestedScrollingEnabled(false);

        mImageVersionRecyclerView.addItemDecoration(new LineItemDecoration(getContext(), 1, 8));
        // When there is no Context, the adapter is null and the RecyclerView gets no adapter.
        imageVersionAdapter = context != null ? new ImageVersionAdapter(context, null) : null;
        mImageVersionRecyclerView.setAdapter(imageVersionAdapter);
    }


    /**
     * Returns the view for id from the map and falls back to getView() on a miss. It returns null
     * before the view exists or after it is gone. A missing id is stored as null, which reads as a
     * miss, so it is searched again on the next call.
     */
    public View findCachedViewById(int id)
    {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View rootView = getView();
        if (rootView == null) {
            return null;
        }
        View findViewById = rootView.findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }

    public void clearFindViewByIdCache()
    {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView()
    {
        // The cache is emptied because the cached views belong to the destroyed hierarchy; without
        // this, a recreated view would be given old, detached views.
        super.onDestroyView();
        clearFindViewByIdCache();
    }

    /**
     * Created lazily by findCachedViewById, with Integer ids as keys.
     */
    public HashMap viewCache;

    /**
     * Forwards to the static factory, so callers can reach it through the Companion field.
     */
    public static final class Companion
    {
        public final ActiveBankInfoFragment getInstance(Bundle args, OtaDeviceInfo otaDeviceInfo)
        {
            return ActiveBankInfoFragment.getInstance(args, otaDeviceInfo);
        }
    }
}
