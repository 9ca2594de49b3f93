/*
 * Shows general OTA device details, such as IPV, update mechanism, vendor and product ids,
 * battery, MAC address, AES, buffer check, dual bank, RWS state and debug characteristics, as
 * subtitles of settings rows. The factory stores the OtaDeviceInfo directly in a field, and
 * onViewCreated first builds the debug-info list and then renders that info. Every view lookup
 * goes through findCachedViewById, which remembers views by id until onDestroyView clears the
 * cache, so the lookups only work between view creation and destruction. showTargetInfo turns
 * device flags into subtitle text and row visibility, and a null info blanks or hides the rows.
 */
package com.realsil.sdk.dfu.support.device;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.utils.DfuUtils;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.SettingsItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class GeneralInfoFragment extends BaseFragment {
    /**
     * Holds the factory, which is reachable as GeneralInfoFragment.Companion or through the static
     * getInstance below.
     */
    public static final Companion Companion = new Companion();
    /**
     * Maps a view id to its View. It is filled lazily by findCachedViewById and cleared in
     * onDestroyView.
     */
    public HashMap findViewCache;
    public static final String TAG = "DeviceGeneralInfoFragment";
    /**
     * Null when getContext returned null during initDebugInfoList, meaning the fragment was not
     * attached at that point.
     */
    public DebugInfoAdapter debugInfoAdapter;
    /**
     * Set only by the factory and read by onViewCreated. It is not written to the arguments
     * bundle.
     */
    public OtaDeviceInfo otaDeviceInfo;
    public static final class Companion {
        public final GeneralInfoFragment getInstance(
                Bundle bundle, OtaDeviceInfo otaDeviceInfo) {
            // A null bundle leaves the fragment without arguments, and the info is always placed
            // on the field whatever the bundle holds.
            GeneralInfoFragment fragment = new GeneralInfoFragment();
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            fragment.otaDeviceInfo = otaDeviceInfo;
            return fragment;
        }

        public Companion() {
        }
    }

    /**
     * Must run once the view exists. Before that, findCachedViewById returns null and the calls
     * below would throw NullPointerException.
     */
    public final void initDebugInfoList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        // The first lookup searches the view tree and stores the result. The repeated lookups
        // below are served from findViewCache.
        RecyclerView recyclerView = (RecyclerView) this.findCachedViewById(R.id.mDebugInfoRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView = (RecyclerView) this.findCachedViewById(R.id.mDebugInfoRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView = (RecyclerView) this.findCachedViewById(R.id.mDebugInfoRecyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        // getContext is null when the fragment is not attached, and in that case the list receives
        // a null adapter.
        Context context = this.getContext();
        DebugInfoAdapter adapter;
        if (context != null) {
            adapter = new DebugInfoAdapter(context, null);
        } else {
            adapter = null;
        }

        this.debugInfoAdapter = adapter;
        recyclerView = (RecyclerView) this.findCachedViewById(R.id.mDebugInfoRecyclerView);
        recyclerView.setAdapter(this.debugInfoAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle bundle) {
        // attachToRoot is false because the returned view is added to the container by the
        // fragment machinery, not by this inflate call.
        View view = inflater.inflate(R.layout.rtk_dfu_support_device_general_info, container,
                false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initDebugInfoList must run first, because showTargetInfo calls setEntityList on
        // debugInfoAdapter in both branches.
        this.initDebugInfoList();
        this.showTargetInfo(this.otaDeviceInfo);
    }

    /**
     * Non-null info writes each row's subtitle and visibility. Null clears the subtitles and hides
     * the battery, buffer-size and RWS rows.
     */
    public final void showTargetInfo(OtaDeviceInfo info) {
        if (info != null) {
            ((SettingsItem) this.findCachedViewById(R.id.itemIpv)).setSubTitle(info.getIpv());
            ((SettingsItem) this.findCachedViewById(R.id.itemUpdateMechanism))
                    .setSubTitle(DfuHelperImpl.parseUpdateMechanism(info.getUpdateMechanism()));
            SettingsItem item;
            int copyLength;
            if (info.isDisSupported()) {
                // Both ids are formatted as four-digit uppercase hex. For example, vendor 0x5D and
                // product 0x1234 give "0x005D/0x1234".
                String subTitle = "0x%04X/0x%04X";
                int argCount = 2;
                Object[] args = new Object[argCount];
                args[0] = info.getVendorId();
                args[1] = info.getProductId();
                copyLength = args.length;
                Object[] argsCopy = Arrays.copyOf(args, copyLength);
                subTitle = String.format(subTitle, argsCopy);
                ((SettingsItem) this.findCachedViewById(R.id.itemVendorInfo))
                        .setSubTitle(subTitle);
                SettingsItem vendorInfoItem = (SettingsItem) this.findCachedViewById(R.id.itemVendorInfo);
                vendorInfoItem.setVisibility(View.VISIBLE);
            } else {
                item = (SettingsItem) this.findCachedViewById(R.id.itemVendorInfo);
                item.setVisibility(View.GONE);
            }

            // Without BAS the whole battery block is hidden. With it, the primary level fills the
            // text and the icon level.
            if (info.isBasSupported()) {
                LinearLayout batteryLayout = (LinearLayout) this.findCachedViewById(R.id.llBattery);
                batteryLayout.setVisibility(View.VISIBLE);

                TextView batteryLevelView = (TextView) this.findCachedViewById(R.id.tvBatteryLevel);
                batteryLevelView.setText(DfuUtils.formatBatteryLevel(info.getPrimaryBat()));
                ((ImageView) this.findCachedViewById(R.id.ivBatteryLevel))
                        .setImageLevel(DfuUtils.getBatteryLevel(info.getPrimaryBat()));
                // The secondary battery row and its divider appear only when RWS is enabled.
                if (info.isRwsEnabled()) {
                    TextView secBatteryView = (TextView) this.findCachedViewById(R.id.tvSecBatteryLevel);
                    secBatteryView.setVisibility(View.VISIBLE);
                    secBatteryView = (TextView) this.findCachedViewById(R.id.tvSecBatteryLevel);
                    secBatteryView.setText(DfuUtils.formatBatteryLevel(info.getSecondaryBat()));
                    ImageView secBatteryIcon = (ImageView) this.findCachedViewById(R.id.ivSecBatteryLevel);
                    secBatteryIcon.setVisibility(View.VISIBLE);
                    ((ImageView) this.findCachedViewById(R.id.ivSecBatteryLevel))
                            .setImageLevel(DfuUtils.getBatteryLevel(info.getSecondaryBat()));
                    View divider = this.findCachedViewById(R.id.dividerBattery);
                    divider.setVisibility(View.VISIBLE);
                } else {
                    TextView secBatteryView = (TextView) this.findCachedViewById(R.id.tvSecBatteryLevel);
                    secBatteryView.setVisibility(View.GONE);
                    ImageView secBatteryIcon = (ImageView) this.findCachedViewById(R.id.ivSecBatteryLevel);
                    secBatteryIcon.setVisibility(View.GONE);
                    View divider = this.findCachedViewById(R.id.dividerBattery);
                    divider.setVisibility(View.GONE);
                }
            } else {
                LinearLayout batteryLayout = (LinearLayout) this.findCachedViewById(R.id.llBattery);
                batteryLayout.setVisibility(View.GONE);
            }

            ((SettingsItem) this.findCachedViewById(R.id.itemDeviceMac))
                    .setSubTitle(BluetoothHelper.formatAddressPositive(
                            info.getDeviceMac()));
            ((SettingsItem) this.findCachedViewById(R.id.itemAesMode))
                    .setSubTitle(info.isAesEncryptEnabled() ?
                            R.string.rtk_dfu_text_on :
                            R.string.rtk_dfu_text_off);
            // The size row is visible only when buffer check is on, and it then shows
            // maxBufferchecksize as a decimal number.
            if (info.isBufferCheckEnabled()) {
                ((SettingsItem) this.findCachedViewById(R.id.itemBufferCheck))
                        .setSubTitle(R.string.rtk_dfu_text_on);
                item = (SettingsItem) this.findCachedViewById(R.id.itemBufferCheckSize);
                item.setVisibility(View.VISIBLE);
                ((SettingsItem) this.findCachedViewById(R.id.itemBufferCheckSize))
                        .setSubTitle(String.valueOf(info.maxBufferchecksize));
            } else {
                ((SettingsItem) this.findCachedViewById(R.id.itemBufferCheck))
                        .setSubTitle(R.string.rtk_dfu_text_off);
                item = (SettingsItem) this.findCachedViewById(R.id.itemBufferCheckSize);
                item.setVisibility(View.GONE);
            }

            // Only active bank 0 or 1 writes a subtitle. For example, with banks enabled and
            // active bank 2, the row keeps whatever text it had before.
            if (info.isBankEnabled()) {
                if (info.getActiveBank() == 1) {
                    ((SettingsItem) this.findCachedViewById(R.id.itemDualBank))
                            .setSubTitle("ActiveBank 1");
                } else if (info.getActiveBank() == 0) {
                    ((SettingsItem) this.findCachedViewById(R.id.itemDualBank))
                            .setSubTitle("ActiveBank 0");
                }
            } else {
                ((SettingsItem) this.findCachedViewById(R.id.itemDualBank)).setSubTitle("Disabled");
            }

            // Enabled RWS shows Engaged with the bud role. Disabled RWS with rwsMode 1 shows
            // Engaged-Idle with the role, and any other rwsMode shows Single and hides the role
            // row. A bud role of 1 reads Primary, and any other value reads Secondary.
            if (info.isRwsEnabled()) {
                ((SettingsItem) this.findCachedViewById(R.id.itemRws)).setSubTitle("Enabled");
                ((SettingsItem) this.findCachedViewById(R.id.itemRwsMode)).setSubTitle("Engaged");
                item = (SettingsItem) this.findCachedViewById(R.id.itemBudRole);
                item.setVisibility(View.VISIBLE);
                if (info.getBudRole() == 1) {
                    ((SettingsItem) this.findCachedViewById(R.id.itemBudRole)).setSubTitle("Primary");
                } else {
                    ((SettingsItem) this.findCachedViewById(R.id.itemBudRole)).setSubTitle("Secondary");
                }
            } else {
                ((SettingsItem) this.findCachedViewById(R.id.itemRws)).setSubTitle("Disabled");
                if (info.getRwsMode() == 1) {
                    ((SettingsItem) this.findCachedViewById(R.id.itemRwsMode))
                            .setSubTitle("Engaged-Idle");
                    item = (SettingsItem) this.findCachedViewById(R.id.itemBudRole);
                    item.setVisibility(View.VISIBLE);
                    if (info.getBudRole() == 1) {
                        ((SettingsItem) this.findCachedViewById(R.id.itemBudRole))
                                .setSubTitle("Primary");
                    } else {
                        ((SettingsItem) this.findCachedViewById(R.id.itemBudRole))
                                .setSubTitle("Secondary");
                    }
                } else {
                    ((SettingsItem) this.findCachedViewById(R.id.itemRwsMode)).setSubTitle("Single");
                    RelativeLayout budRoleLayout = (RelativeLayout) this.findCachedViewById(R.id.itemBudRole);
                    budRoleLayout.setVisibility(View.GONE);
                }
            }

            DebugInfoAdapter adapter = this.debugInfoAdapter;
            adapter.setEntityList((ArrayList) info.getDebugCharacteristicInfos());
        } else {
            ((SettingsItem) this.findCachedViewById(R.id.itemIpv)).setSubTitle(null);
            ((SettingsItem) this.findCachedViewById(R.id.itemUpdateMechanism)).setSubTitle(null);
            // The null case hides the battery block, the buffer-size row and the three RWS rows,
            // and nulls the remaining subtitles.
            LinearLayout batteryLayout = (LinearLayout) this.findCachedViewById(R.id.llBattery);
            batteryLayout.setVisibility(View.GONE);

            ((SettingsItem) this.findCachedViewById(R.id.itemDeviceMac)).setSubTitle(null);
            ((SettingsItem) this.findCachedViewById(R.id.itemBufferCheck)).setSubTitle(null);
            RelativeLayout layout = (RelativeLayout) this.findCachedViewById(R.id.itemBufferCheckSize);
            layout.setVisibility(View.GONE);
            ((SettingsItem) this.findCachedViewById(R.id.itemAesMode)).setSubTitle(null);
            layout = (RelativeLayout) this.findCachedViewById(R.id.itemRws);
            layout.setVisibility(View.GONE);
            layout = (RelativeLayout) this.findCachedViewById(R.id.itemRwsMode);
            layout.setVisibility(View.GONE);
            layout = (RelativeLayout) this.findCachedViewById(R.id.itemBudRole);
            layout.setVisibility(View.GONE);
            DebugInfoAdapter adapter = this.debugInfoAdapter;
            adapter.setEntityList(null);
        }
    }

    /**
     * Returns null when getView is null, which is before onCreateView has returned a view or after
     * the view is destroyed. Callers here cast and dereference the result directly.
     */
    public View findCachedViewById(int id) {
        if (this.findViewCache == null) {
            this.findViewCache = new HashMap();
        }

        // Ids are autoboxed to Integer keys in the raw map.
        View view = (View) this.findViewCache.get(id);
        if (view == null) {
            View rootView = this.getView();
            if (rootView == null) {
                return null;
            }

            view = rootView.findViewById(id);
            // A null result is stored too, but get then returns null for it, so the next call
            // searches the view tree again.
            this.findViewCache.put(id, view);
        }

        return view;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, a recreated view would be served the views of the destroyed hierarchy from
        // the cache.
        this.clearFindViewByIdCache();
    }
    public void clearFindViewByIdCache() {
        HashMap cache = this.findViewCache;
        if (cache != null) {
            cache.clear();
        }

    }
    /**
     * Static shortcut that forwards to Companion.getInstance with the same arguments.
     */
    public static final GeneralInfoFragment getInstance(Bundle bundle,
                                                        OtaDeviceInfo otaDeviceInfo) {
        return Companion.getInstance(bundle, otaDeviceInfo);
    }
}
