/*
 * Lists USB devices in a RecyclerView and reports a tapped row to a SelectionListener. setDevices
 * copies the given devices into the adapter's own list without duplicates, sorts them with
 * UsbDeviceComparator and refreshes the view. onCreateViewHolder inflates one row per
 * DeviceViewHolder, and onBindViewHolder fills that row from the device at its position. It also
 * stores the device in the holder, so the row's click handler can pass it to the listener shared
 * by every holder.
 */
package com.realsil.sdk.support.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.res.LayoutResources;
import app.res.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import usbhelper.UsbDeviceComparator;

public class UsbDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own list: setDevices copies into it instead of keeping the caller's list, so a
     * caller may clear its list afterwards without emptying the rows.
     */
    public List<UsbDevice> devices = new ArrayList<>();
    public SelectionListener listener;
    public final LayoutInflater inflater;

    public UsbDeviceAdapter(Context context, SelectionListener selectionListener) {
        listener = selectionListener;
        inflater = LayoutInflater.from(context);
    }

    public interface SelectionListener {
        void onDeviceSelected(UsbDevice device);
    }

    public void setDevices(List<UsbDevice> devices) {
        // Clearing in place keeps the same instance; the field is null only if it was reassigned
        // from outside.
        if (this.devices != null) {
            this.devices.clear();
        } else {
            this.devices = new ArrayList<>();
        }

        // A null argument leaves the list empty, so the view shows no rows.
        if (devices != null) {
            for (UsbDevice scannedDevice : devices) {
                // contains relies on UsbDevice.equals, so an entry equal to one already added is
                // dropped; three entries of which two are equal give two rows.
                if (!this.devices.contains(scannedDevice)) {
                    this.devices.add(scannedDevice);
                }
            }

            // Sorting is skipped only for an empty list.
            if (this.devices != null && this.devices.size() >= 1) {
                Collections.sort(this.devices, new UsbDeviceComparator());
            }
        }

        notifyDataSetChanged();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView manufacturerView;
        public TextView deviceClassView;
        public TextView addressView;
        public ImageView rssiView;
        /**
         * Set on every bind, so after recycling it refers to the device currently shown; it is
         * null before the first bind, which the click handler checks.
         */
        public UsbDevice device;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(ResourceIds.textview_name);
            deviceClassView = itemView.findViewById(ResourceIds.textview_device_class);
            manufacturerView = itemView.findViewById(ResourceIds.textview_manufacturer_name);
            addressView = itemView.findViewById(ResourceIds.textview_address);
            rssiView = itemView.findViewById(ResourceIds.rssi);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != device) {
                        if (listener != null) {
                            listener.onDeviceSelected(device);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return devices != null ? devices.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        UsbDevice device = devices.get(position);
        holder.device = device;
        // Product and manufacturer names need API 21 (LOLLIPOP); older versions show blank text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.nameView.setText(device.getProductName());
            holder.manufacturerView.setText(device.getManufacturerName());
        } else {
            holder.nameView.setText("");
            holder.manufacturerView.setText("");
        }
        // Only the per-interface, HID and hub classes get a label; any other class shows "(--)".
        switch (device.getDeviceClass()) {
            case UsbConstants.USB_CLASS_PER_INTERFACE:
                holder.deviceClassView.setText(String.format("(%s)", "PER_INTERFACE"));
                break;

            case UsbConstants.USB_CLASS_HID:
                holder.deviceClassView.setText(String.format("(%s)", "HID"));
                break;

            case UsbConstants.USB_CLASS_HUB:
                holder.deviceClassView.setText(String.format("(%s)", "HUB"));
                break;

            default:
                holder.deviceClassView.setText(String.format("(%s)", "--"));
                break;
        }
        // The address column shows the system's device name, because USB devices have no radio
        // address.
        holder.addressView.setText(device.getDeviceName());
        // USB has no signal strength, so the icon is hidden but keeps its space (INVISIBLE rather
        // than GONE).
        holder.rssiView.setVisibility(View.INVISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // without adding it yet; RecyclerView attaches it itself.
        return new DeviceViewHolder(
                inflater.inflate(
                        LayoutResources.rtk_support_itemview_usb_device,
                        viewGroup,
                        false
                )
        );
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }
}
