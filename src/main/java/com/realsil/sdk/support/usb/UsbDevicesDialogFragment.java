/*
 * Shows a dialog listing connected USB devices, optionally limited to one vendor ID and product
 * ID, and hands the chosen device to a DeviceSelectedListener. newInstance stores the arguments
 * and the listener, and onCreate reads the "vendorId" and "productId" filters from those
 * arguments. onCreateDialog builds the list, adapter and scan button and runs a first scan.
 * scanDevices queries the shared UsbDeviceManager and pushes the matching devices into the
 * adapter. Picking a row cancels the dialog before the listener is told, and onDetach drops the
 * listener.
 */
package com.realsil.sdk.support.usb;

import android.app.Dialog;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.logger.ZLogger;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import listener.NoDoubleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import usbhelper.UsbDeviceManager;

public class UsbDevicesDialogFragment extends DialogFragment {
    public static final int DEFAULT_FLAGS = 0;
    public List<UsbDevice> foundDevices = new ArrayList<>();

    public UsbDeviceAdapter adapter;
    public DeviceSelectedListener listener;
    /**
     * -1 means no filter, so every vendor ID or product ID matches.
     */
    public int vendorIdFilter = -1;
    public int productIdFilter = -1;

    public AlertDialog dialog;

    public static UsbDevicesDialogFragment newInstance(Bundle args, DeviceSelectedListener deviceSelectedListener) {
        UsbDevicesDialogFragment dialog = new UsbDevicesDialogFragment();
        dialog.setArguments(args);
        // The listener is a plain field and not part of the arguments, so a fragment recreated
        // from saved state has none.
        dialog.listener = deviceSelectedListener;
        return dialog;
    }

    public interface DeviceSelectedListener {
        void onDeviceSelected(final UsbDevice device);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys fall back to -1, which scanDevices treats as match-all.
            vendorIdFilter = getArguments().getInt("vendorId", -1);
            productIdFilter = getArguments().getInt("productId", -1);
        } else {
            vendorIdFilter = -1;
            productIdFilter = -1;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getActivity()).inflate(LayoutResources.rtksdk_dialog_scanner, null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        RecyclerView listView = dialogView.findViewById(ResourceIds.devices_list);
        listView.setLayoutManager(layoutManager);
        //the size of the RecyclerView will not change
        listView.setHasFixedSize(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(StringRes.rtksdk_title_scanner);
        dialog = builder.setView(dialogView).create();

        adapter = new UsbDeviceAdapter(getActivity(),
                new UsbDeviceAdapter.SelectionListener() {
                    @Override
                    public void onDeviceSelected(UsbDevice device) {
                        // The dialog is cancelled before the listener runs, and only the device
                        // from the tapped row is passed on.
                        dialog.cancel();
                        if (listener != null) {
                            listener.onDeviceSelected(device);
                        }
                    }
                }
        );

        listView.setAdapter(adapter);

        Button buttonView = dialogView.findViewById(ResourceIds.action_scan);

        buttonView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                super.onNoDoubleClick(v);
                scanDevices();
            }
        });

        // Only a fresh creation scans here; after recreation from saved state the list stays empty
        // until the scan button is pressed.
        if (savedInstanceState == null) {
            scanDevices();
        }

        return dialog;
    }

    public final void scanDevices() {
        // The previous results stay on screen during the scan: setDevices copies them, so clearing
        // foundDevices next does not empty the rows.
        adapter.setDevices(foundDevices);
        ZLogger.v("Trying to find USB device...");
        if (foundDevices != null) {
            foundDevices.clear();
        }
        Context context = getContext();
        // Double-checked creation of the shared manager; it is built with the application context,
        // not this fragment's activity.
        if (UsbDeviceManager.instance == null) {
            synchronized (UsbDeviceManager.class) {
                if (UsbDeviceManager.instance == null) {
                    UsbDeviceManager.instance = new UsbDeviceManager(context.getApplicationContext());
                }
            }
        }
        UsbDeviceManager deviceManager = UsbDeviceManager.instance;
        int vendorId = this.vendorIdFilter;
        int productId = this.productIdFilter;
        ArrayList<UsbDevice> foundDeviceList;
        // Without a UsbManager the result is null, and setDevices then shows an empty list.
        if (deviceManager.usbManager == null) {
            foundDeviceList = null;
        } else {
            foundDeviceList = new ArrayList<>();
            HashMap<String, UsbDevice> deviceList = deviceManager.usbManager.getDeviceList();
            // A device must pass both filters; with vendorId 1234 and productId -1, every product
            // from vendor 1234 is kept. Rejected devices are logged at verbose level and kept ones
            // at debug level.
            for (String key : deviceList.keySet()) {
                UsbDevice device = deviceList.get(key);
                if (device == null) {
                    continue;
                }
                // skip devices that do not match the vendor/product filter
                if (vendorId != -1 && device.getVendorId() != vendorId) {
                    ZLogger.v(device.toString());
                    continue;
                }
                if (productId != -1 && device.getProductId() != productId) {
                    ZLogger.v(device.toString());
                    continue;
                }
                ZLogger.d(device.toString());
                foundDeviceList.add(device);
            }
        }
        // foundDevices may become null here; the null check before clear covers the next scan.
        foundDevices = foundDeviceList;
        adapter.setDevices(foundDevices);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // With the listener dropped after detach, a later selection notifies nobody.
        if (listener != null) {
            listener = null;
        }
        super.onDetach();
    }
}
