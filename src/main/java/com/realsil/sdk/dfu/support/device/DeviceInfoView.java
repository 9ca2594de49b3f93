/*
 * Shows a target device's Bluetooth identity and OTA details inside one inflated layout, keeping
 * each child view in a public field. The constructor looks up every view and builds the two list
 * adapters, so setDevice and showTargetInfo can be called any time afterwards. setDevice fills the
 * name and address rows, and showTargetInfo fills everything else from an OtaDeviceInfo, choosing
 * which rows to show by battery support, icType and specVersion. Passing null to showTargetInfo
 * blanks the info rows and empties both lists, while clearUi only blanks text.
 */
package com.realsil.sdk.dfu.support.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.ArrayList;

public class DeviceInfoView extends RelativeLayout {
    /**
     * Each view field is assigned once in the constructor and is never reassigned, so outside code
     * may hold or update these references directly.
     */
    public TextView deviceNameView;
    public TextView deviceAddressView;
    public TextView batteryLevelView;
    public ImageView batteryIconView;
    public TextView macView;
    public LinearLayout imageVersion0Layout;
    public TextView oldFwVersionView;
    public TextView oldPatchVersionView;
    public RecyclerView imageVersionList;
    public RecyclerView debugInfoList;
    public LinearLayout patchBankInfoLayout;
    public LinearLayout maxBufferCheckSizeLayout;
    public LinearLayout appData0Layout;
    public LinearLayout appData1Layout;
    public LinearLayout appData2Layout;
    public LinearLayout appData3Layout;

    public TextView bankInfoView;
    public TextView patchExtendInfoView;
    public TextView patchBankInfoView;
    public TextView aesModeView;
    public TextView bufferCheckInfoView;
    public TextView maxBufferCheckSizeView;
    public TextView appData0View;
    public TextView appData1View;
    public TextView appData2View;
    public TextView appData3View;

    /**
     * These hold the values from the last setDevice call and are both null after setDevice(null).
     */
    public String deviceName;
    public String deviceAddress;

    /**
     * Both adapters are created during construction by the init methods, so showTargetInfo can
     * call them without null checks.
     */
    public ImageVersionAdapter imageVersionAdapter;
    public DebugInfoAdapter debugInfoAdapter;

    /**
     * Delegates with null attributes, so the inflated layout's own defaults apply.
     */
    public DeviceInfoView(Context context) {
        this(context, null);
    }

    public DeviceInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout as children of this view, so each
        // findViewById below searches that inflated tree.
        View view = inflate(getContext(), R.layout.rtk_dfu_view_device_info, this);
        deviceNameView = view.findViewById(R.id.target_device_name);
        deviceAddressView = view.findViewById(R.id.target_device_bd_addr);
        batteryLevelView = view.findViewById(R.id.tv_battery_level);
        batteryIconView = view.findViewById(R.id.iv_battery_level);
        macView = view.findViewById(R.id.target_device_mac);
        imageVersion0Layout = view.findViewById(R.id.ll_image_version_0);
        oldFwVersionView = view.findViewById(R.id.oldFwVersionTextView);
        oldPatchVersionView = view.findViewById(R.id.oldPatchVersionTextView);
        patchBankInfoLayout = view.findViewById(R.id.trTargetPatchBankInfo);

        imageVersionList = view.findViewById(R.id.image_version_list);
        // Must follow the imageVersionList assignment because the init method reads that field.
        // Swapping the two lines would throw NullPointerException.
        initImageVersionList();
        debugInfoList = view.findViewById(R.id.debug_characteristic_info_list);
        initDebugInfoList();
        maxBufferCheckSizeLayout = view.findViewById(R.id.trTargeMaxBufferCheckSizeInfo);
        appData0Layout = view.findViewById(R.id.trTargetAppData0Version);
        appData1Layout = view.findViewById(R.id.trTargetAppData1Version);
        appData2Layout = view.findViewById(R.id.trTargetAppData2Version);
        appData3Layout = view.findViewById(R.id.trTargetAppData3Version);

        LinearLayout versionLayout = view.findViewById(R.id.trTargetBankInfo);
        bankInfoView = view.findViewById(R.id.tvTargetBankInfo);
        patchExtendInfoView = view.findViewById(R.id.tvTargetPatchExtendInfo);
        patchBankInfoView = view.findViewById(R.id.tvTargetPatchBankInfo);
        aesModeView = view.findViewById(R.id.tvTargetAes_Mode);
        bufferCheckInfoView = view.findViewById(R.id.tvTargetBufferCheckInfo);
        maxBufferCheckSizeView = view.findViewById(R.id.tvTargeMaxBufferCheckSizeInfo);
        appData0View = view.findViewById(R.id.tvTargetAppData0Version);
        appData1View = view.findViewById(R.id.tvTargetAppData1Version);
        appData2View = view.findViewById(R.id.tvTargetAppData2Version);
        appData3View = view.findViewById(R.id.tvTargetAppData3Version);
    }

    /**
     * Sets up a vertical list with a fixed size and an adapter that starts with no entries.
     * showTargetInfo fills that adapter later.
     */
    public final void initImageVersionList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        imageVersionList.setLayoutManager(layoutManager);
        imageVersionList.setHasFixedSize(true);
        imageVersionAdapter = new ImageVersionAdapter(getContext(), null);
        imageVersionList.setAdapter(imageVersionAdapter);
    }

    public final void initDebugInfoList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        debugInfoList.setLayoutManager(layoutManager);
        debugInfoList.setHasFixedSize(true);
        debugInfoAdapter = new DebugInfoAdapter(getContext(), null);
        debugInfoList.setAdapter(debugInfoAdapter);
    }


    /**
     * Blanks only the text rows. It leaves battery, name and address, row visibility and both
     * lists as they were, unlike showTargetInfo(null), which also resets those.
     */
    public void clearUi() {
        macView.setText(null);
        oldFwVersionView.setText(null);
        oldPatchVersionView.setText(null);

        patchExtendInfoView.setText(null);
        bankInfoView.setText(null);
        patchBankInfoView.setText(null);
        aesModeView.setText(null);
        bufferCheckInfoView.setText(null);
        maxBufferCheckSizeView.setText(null);
        appData0View.setText(null);
        appData1View.setText(null);
        appData2View.setText(null);
        appData3View.setText(null);
    }

    /**
     * A null device sets both fields and both views to null, so no previous device's name stays on
     * screen.
     */
    public void setDevice(BluetoothDevice device) {
        if (device == null) {
            deviceName = null;
            deviceAddress = null;
        } else {
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        }

        deviceNameView.setText(deviceName);
        deviceAddressView.setText(deviceAddress);
    }

    /**
     * The info passed to the most recent showTargetInfo call, or null after a call with null.
     */
    public OtaDeviceInfo otaDeviceInfo;

    /**
     * The fields set here are repeated in both branches, so a field added on one side needs a
     * matching reset on the other.
     */
    public void showTargetInfo(OtaDeviceInfo info) {
        otaDeviceInfo = info;
        if (info != null) {
            macView.setText(BluetoothHelper.formatAddressPositive(otaDeviceInfo.getDeviceMac()));
            aesModeView.setText(otaDeviceInfo.isAesEncryptEnabled() ? "ON" : "OFF");
            bufferCheckInfoView.setText(otaDeviceInfo.isBufferCheckEnabled() ? "ON" : "OFF");

            // The battery text appears only when BAS is supported. The icon level is updated only
            // in that case, and otherwise the icon keeps its last level.
            if (info.isBasSupported()) {
                batteryLevelView.setText(DfuUtils.formatBatteryLevel(otaDeviceInfo.getBatteryLevel()));
                batteryIconView.setImageLevel(DfuUtils.getBatteryLevel(otaDeviceInfo.getBatteryLevel()));
                batteryLevelView.setVisibility(VISIBLE);
            } else {
                batteryLevelView.setVisibility(GONE);
            }
            // icType values above 3 show the patch-bank, max-buffer-check and four app-data rows
            // with their values. For example, icType 4 shows them and icType 3 hides all six.
            if (otaDeviceInfo.icType > 3) {
                maxBufferCheckSizeView.setText(String.valueOf(otaDeviceInfo.maxBufferchecksize));
                appData0View.setText(String.valueOf(otaDeviceInfo.appData0));
                appData1View.setText(String.valueOf(otaDeviceInfo.appData1));
                appData2View.setText(String.valueOf(otaDeviceInfo.appData2));
                appData3View.setText(String.valueOf(otaDeviceInfo.appData3));
                patchBankInfoLayout.setVisibility(VISIBLE);
                maxBufferCheckSizeLayout.setVisibility(VISIBLE);
                appData0Layout.setVisibility(VISIBLE);
                appData1Layout.setVisibility(VISIBLE);
                appData2Layout.setVisibility(VISIBLE);
                appData3Layout.setVisibility(VISIBLE);
            } else {
                patchBankInfoLayout.setVisibility(GONE);
                maxBufferCheckSizeLayout.setVisibility(GONE);
                appData0Layout.setVisibility(GONE);
                appData1Layout.setVisibility(GONE);
                appData2Layout.setVisibility(GONE);
                appData3Layout.setVisibility(GONE);
            }

            // With specVersion 0, versions appear in the fixed rows of imageVersion0Layout. Any
            // other specVersion hides those rows and shows the per-image list instead.
            if (otaDeviceInfo.specVersion == 0) {
                imageVersion0Layout.setVisibility(VISIBLE);
                // Each fixed row uses DfuUtils.formatImageVersionWithBinId with its own bin id
                // argument: 512 for the patch version, 768 for the app version and -1 for the
                // patch extension version.
                oldPatchVersionView.setText(DfuUtils.formatImageVersionWithBinId(
                        otaDeviceInfo.icType,
                        512,
                        info.specVersion, info.getPatchVersion()));
                oldFwVersionView.setText(DfuUtils.formatImageVersionWithBinId(
                        otaDeviceInfo.icType,
                        768,
                        info.specVersion, info.getAppVersion()));
                patchExtendInfoView.setText(DfuUtils.formatImageVersionWithBinId(
                        otaDeviceInfo.icType,
                        -1,
                        info.specVersion, info.getPatchExtensionVersion()));

                bankInfoView.setText(DfuConstants.parseAppBankInfo(otaDeviceInfo.appFreeBank));
                patchBankInfoView.setText(DfuConstants.parsePatchBankInfo(otaDeviceInfo.patchFreeBank));

                // Empties the list so entries from an earlier non-zero specVersion device do not
                // stay under the fixed rows.
                imageVersionAdapter.setEntityList(null);
            } else {
                imageVersion0Layout.setVisibility(GONE);
                // updateConfig runs before setEntityList, so the adapter already holds the new
                // info when its entries are replaced.
                imageVersionAdapter.updateConfig(info);
                // The raw cast needs the returned list to be an ArrayList at runtime. Any other
                // List type would throw ClassCastException.
                imageVersionAdapter.setEntityList((ArrayList)
                        otaDeviceInfo.getExistImageVersionInfos());
            }

            // Debug characteristic entries are shown for every specVersion.
            debugInfoAdapter.setEntityList(
                    (ArrayList) otaDeviceInfo.getDebugCharacteristicInfos());
        } else {
            // Resets every field that the non-null branch writes. It shows imageVersion0Layout
            // again and hides the battery text, but leaves the icType-dependent rows at their last
            // visibility.
            macView.setText(null);
            batteryLevelView.setText(null);
            batteryIconView.setImageLevel(0);
            batteryLevelView.setVisibility(GONE);
            imageVersion0Layout.setVisibility(VISIBLE);
            oldFwVersionView.setText(null);
            oldPatchVersionView.setText(null);

            patchExtendInfoView.setText(null);
            imageVersionAdapter.setEntityList(null);
            bankInfoView.setText(null);
            patchBankInfoView.setText(null);
            aesModeView.setText(null);
            bufferCheckInfoView.setText(null);
            maxBufferCheckSizeView.setText(null);
            appData0View.setText(null);
            appData1View.setText(null);
            appData2View.setText(null);
            appData3View.setText(null);
            debugInfoAdapter.setEntityList(null);
        }
    }
}
