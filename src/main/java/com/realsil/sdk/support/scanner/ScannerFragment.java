/*
 * Shows a swipe-to-refresh list of scanned LE devices. onCreateView reads the optional
 * "scannerParams" and builds the views and the adapter. It replaces any earlier presenter, warns
 * if Bluetooth is unsupported, and shows the local adapter address only when no params were
 * passed. onResume asks the user to enable Bluetooth if it is off and starts a scan on every
 * resume; a swipe also rescans. Callbacks hop to the UI thread to add or update devices, to follow
 * the scan state with the refresh spinner and to reset the list to paired devices on an auto-scan
 * trigger.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.support.base.BaseFragment;
import com.realsil.sdk.support.view.LineItemDecoration;

import app.res.ColorResources;
import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import app.scan.ScanFragmentResultListener;

public class ScannerFragment extends BaseFragment {
    public TextView addressView;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;

    public ScannerDeviceAdapter deviceAdapter;
    public LeScannerPresenter presenter;
    public boolean showAddress;

    /**
     * Synchronized because both the swipe listener and onResume call it. It clears earlier results
     * down to the paired devices, then starts the scan.
     */
    public synchronized void startScan() {
        deviceAdapter.setDevices(presenter.getPairedDevices());
        presenter.scanDevice(true);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ScannerParams scannerParams = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            scannerParams = bundle.getParcelable("scannerParams");
            bundle.getString("title");
        }
        // The address line is shown only when no scan parameters arrive, for example with no
        // arguments bundle or a bundle without the "scannerParams" key.
        showAddress = scannerParams == null;
        rootView = inflater.inflate(LayoutResources.rtk_fragment_scanner, container, false);
        swipeRefresh = rootView.findViewById(ResourceIds.swipe_refresh_layout);
        addressView = rootView.findViewById(ResourceIds.tv_device_bluetooth_address);
        recyclerView = rootView.findViewById(ResourceIds.devices_list);

        swipeRefresh.setColorSchemeResources(ColorResources.colorPrimary);//设置指示器的颜色
        swipeRefresh.setProgressBackgroundColorSchemeResource(ColorResources.colorAccent); // 设置刷新的背景
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startScan();
            }
        });
        //设置列表属性
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        //添加分割线
        recyclerView.addItemDecoration(new LineItemDecoration(getContext(), 1, 8));

        // Device clicks go to ScanFragmentResultListener, which receives this fragment.
        deviceAdapter = new ScannerDeviceAdapter(getContext(), new ScanFragmentResultListener(this));
        recyclerView.setAdapter(deviceAdapter);

        // onCreateView can run again on the same fragment instance, and the presenter is released
        // only in onDestroy. The old presenter is destroyed here so that two presenters never
        // report into the same callback.
        if (presenter != null) {
            presenter.onDestroy();
        }
        presenter = new LeScannerPresenter(getContext(), scannerParams, callback);
        // A missing Bluetooth stack only shows an alert; setup and init still go ahead.
        if (!presenter.isBluetoothSupported()) {
            ZLogger.w("This device do not support Bluetooth");
            new AlertDialog.Builder(getContext()).setMessage("This device do not support Bluetooth").create().show();
        }
        if (showAddress) {
            addressView.setText(getString(StringRes.rtksdk_device_bluetooth_address, BluetoothHelper.getBluetoothAddress(getContext(), presenter.getBluetoothAdapter())));
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }
        presenter.init();
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When Bluetooth is off, the enable request is launched with request code 35, and
        // startScan below still runs straight away.
        if (presenter.isBluetoothEnabled()) {
        } else {
            if (!presenter.isBluetoothEnabled()) {
                ZLogger.d("start bluetooth");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 35);
            }
        }
        startScan();
    }


    public ScannerCallback callback = new ScannerCallback() {

        @Override
        public void onNewDevice(final ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceAdapter.addOrUpdateDevice(device);
                    }
                });
            }
        }

        @Override
        public void onScanStateChanged(final int state) {
            super.onScanStateChanged(state);
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 2 表示正在扫描
                        swipeRefresh.setRefreshing(state == 2);
                    }
                });
            }
        }

        @Override
        public void onAutoScanTrigger() {
            super.onAutoScanTrigger();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An auto-scan trigger drops unpaired devices found earlier and goes back
                        // to the paired list, matching the reset in startScan.
                        deviceAdapter.setDevices(presenter.getPairedDevices());
                    }
                });
            }
        }
    };
}
