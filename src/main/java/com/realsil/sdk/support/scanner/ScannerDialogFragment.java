/*
 * Shows a dialog that lists Bluetooth LE devices found by a LeScannerPresenter, which onCreate
 * builds from the optional "scannerParams" argument. onCreateDialog inflates the list and the scan
 * button, wires the adapter and calls presenter.init. It starts a scan only on a first creation.
 * Scanner callbacks post new devices to the UI thread through ScanDialogDeviceTask and switch the
 * button label as the scan state changes. Tapping a device stops scanning, cancels the dialog and
 * hands the device to the public listener field; onDestroyView tears the presenter down.
 */
package com.realsil.sdk.support.scanner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import app.scan.ScanDialogDeviceTask;
import app.scan.ScanDialogClickListener;

public class ScannerDialogFragment extends DialogFragment {
    public static final int DEFAULT_FLAG = 0;
    public Button scanButton;

    public ScannerDeviceAdapter deviceAdapter;
    public LeScannerPresenter presenter;
    public AlertDialog dialog;
    public ScannerDeviceAdapter.OnDeviceClickListener listener;

    /**
     * Replaces the list with the paired devices before scanning starts, so bonded devices show
     * first and scan results are added to them. It sets the cancel label at once instead of
     * waiting for the state callback. It needs onCreateDialog to have run, because scanButton and
     * deviceAdapter are null before that.
     */
    public final void startScan() {
        scanButton.setText(StringRes.rtksdk_action_cancel);
        deviceAdapter.setDevices(presenter.getPairedDevices());
        presenter.scanDevice(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScannerParams scannerParams = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            scannerParams = bundle.getParcelable("scannerParams");
        }

        // The presenter must exist before onCreateDialog calls presenter.init. scannerParams stays
        // null when there are no arguments or the key is absent. scannerCallback is already set
        // here because field initializers run at construction, before onCreate.
        presenter = new LeScannerPresenter(getContext(), scannerParams, scannerCallback);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        @SuppressLint("InflateParams") View view = inflater.inflate(LayoutResources.rtksdk_dialog_scanner, null);

        //设置列表属性
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        RecyclerView recyclerView = view.findViewById(ResourceIds.devices_list);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(StringRes.rtksdk_title_scanner);

        dialog = builder.setView(view).create();

        // Picking a device stops the scan before the dialog is closed and the device is handed to
        // the listener.
        deviceAdapter = new ScannerDeviceAdapter(getActivity(), new ScannerDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(ExtendedBluetoothDevice device) {
                presenter.scanDevice(false);
                dialog.cancel();
                if (listener != null) {
                    listener.onDeviceClick(device);
                }
            }
        });
        recyclerView.setAdapter(deviceAdapter);
        scanButton = view.findViewById(ResourceIds.action_scan);
        // Scan-button clicks are handled by ScanDialogClickListener, which receives this fragment.
        scanButton.setOnClickListener(new ScanDialogClickListener(this));

        presenter.init();
        // A null bundle means a first creation. After a configuration change the list is rebuilt
        // empty and no scan starts until the button is pressed.
        if (savedInstanceState == null) {
            startScan();
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroyView();
    }

    public ScannerCallback scannerCallback = new ScannerCallback() {
        @Override
        public void onNewDevice(ExtendedBluetoothDevice newDevice) {
            super.onNewDevice(newDevice);
            // When the fragment is detached there is no activity, and the found device is dropped.
            if (getActivity() != null)
                getActivity().runOnUiThread(new ScanDialogDeviceTask(ScannerDialogFragment.this, newDevice));
        }

        @Override
        public void onScanStateChanged(int newState) {
            super.onScanStateChanged(newState);
            // 2 表示正在扫描
            if (newState == 2) {
                scanButton.setText(StringRes.rtksdk_action_cancel);
            } else {
                scanButton.setText(StringRes.rtksdk_action_scan);
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }


}
