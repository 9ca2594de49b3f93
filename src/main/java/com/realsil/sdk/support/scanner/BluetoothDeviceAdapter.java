/*
 * Shows scanned Bluetooth devices as RecyclerView rows. onCreateViewHolder inflates a row and
 * wraps it in a BluetoothDeviceViewHolder, which looks up its child views once. onBindViewHolder
 * then fills those views from the ExtendedBluetoothDevice at that position in the base adapter's
 * entity list. Bonded devices get a colored name and no signal icon; other devices get a black
 * name and a signal icon when a reading is present.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutResources;
import app.res.ResourceIds;
import app.res.StringRes;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;

import java.util.Objects;

public final class BluetoothDeviceAdapter extends BaseRecyclerViewAdapter {
    /**
     * Holds the row's child views so binding does not repeat findViewById; each lookup is cast to
     * the view type the row layout must provide.
     */
    public final class BluetoothDeviceViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final ImageView rssiView;
        public final TextView addressView;
        public final TextView typeView;

        public BluetoothDeviceViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(ResourceIds.textview_name);
            this.nameView = (TextView) findViewById;
            View findViewById2 = view.findViewById(ResourceIds.textview_type);
            this.typeView = (TextView) findViewById2;
            View findViewById3 = view.findViewById(ResourceIds.rssi);
            this.rssiView = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(ResourceIds.textview_address);
            this.addressView = (TextView) findViewById4;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    int adapterPosition = BluetoothDeviceAdapter.BluetoothDeviceViewHolder.this.getAdapterPosition();
                    // getAdapterPosition gives -1 while the holder has no current position, so
                    // this check ignores such clicks, clicks past the end of the list and clicks
                    // when the list is null.
                    if (BluetoothDeviceAdapter.this.getItemEntities() == null || adapterPosition < 0 || adapterPosition >= BluetoothDeviceAdapter.this.getItemEntities().size()) {
                        return;
                    }
                    Objects.requireNonNull(BluetoothDeviceAdapter.this);
                }
            });
        }
    }

    protected BluetoothDeviceAdapter() {
        super(null, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        BluetoothDeviceViewHolder bluetoothDeviceViewHolder = (BluetoothDeviceViewHolder) viewHolder;
        ExtendedBluetoothDevice extendedBluetoothDevice = (ExtendedBluetoothDevice) getEntity(i);
        BluetoothDevice bluetoothDevice = extendedBluetoothDevice.device;
        String name = bluetoothDevice.getName();
        // TextUtils.isEmpty treats null and "" alike, so a device with no name shows the
        // unknown-device string.
        if (!TextUtils.isEmpty(name)) {
            bluetoothDeviceViewHolder.nameView.setText(name);
        } else {
            bluetoothDeviceViewHolder.nameView.setText(StringRes.unknown_device);
        }
        bluetoothDeviceViewHolder.typeView.setText(BluetoothHelper.parseDeviceType(bluetoothDevice.getType()));
        bluetoothDeviceViewHolder.addressView.setText(bluetoothDevice.getAddress());
        // Bonded devices return here with the icon hidden, so the RSSI branch below only runs for
        // unbonded ones.
        if (extendedBluetoothDevice.isBonded) {
            bluetoothDeviceViewHolder.nameView.setTextColor(Color.parseColor("#2196F3"));
            bluetoothDeviceViewHolder.rssiView.setVisibility(View.INVISIBLE);
            return;
        }
        bluetoothDeviceViewHolder.nameView.setTextColor(Color.parseColor("#000000"));
        int rssi = extendedBluetoothDevice.rssi;
        // -1000 counts as no reading and hides the icon. Otherwise the RSSI maps linearly onto the
        // level: -127 gives 0, 20 gives 100, and -60 gives (67 * 100) / 147 = 45.58, cut to 45 by
        // the int cast.
        if (rssi != -1000) {
            bluetoothDeviceViewHolder.rssiView.setImageLevel((int) (((rssi + 127.0f) * 100.0f) / 147.0f));
            bluetoothDeviceViewHolder.rssiView.setVisibility(View.VISIBLE);
            return;
        }
        bluetoothDeviceViewHolder.rssiView.setVisibility(View.INVISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so its layout params apply.
        View inflate = getLayoutInflater().inflate(LayoutResources.rtksdk_scanner_device, viewGroup, false);
        return new BluetoothDeviceViewHolder(inflate);
    }
}
