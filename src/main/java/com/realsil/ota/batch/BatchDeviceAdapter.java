/*
 * RecyclerView adapter that shows each DeviceItem of a batch OTA run as a row with a checkbox,
 * name, address, signal icon and progress. updateDfuState finds the item by address, stores its
 * new state, refreshes the list and tells the OnDataSetChangedListener. Each holder remembers the
 * item it was last bound to, and its checkbox writes the selection back into that item. The
 * adapter never adds to or removes from devices; it only changes the state and selected fields.
 */
package com.realsil.ota.batch;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.model.DfuProgressInfo;

import java.util.ArrayList;
import java.util.List;

import common.DeviceItem;
import common.LayoutResources;
import common.ResourceIds;
import common.StringResources;

import util.Helpers;

public class BatchDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    public List<DeviceItem> devices = new ArrayList<>();
    public OnDataSetChangedListener listener;
    public final LayoutInflater inflater;

    public BatchDeviceAdapter(Context context, OnDataSetChangedListener listener) {
        this.context = context;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    public void updateDfuState(String address, int state) {
        // Stops at the first matching address, so later entries with the same address keep their
        // old state. An empty list or no match changes nothing and notifies no one.
        if (devices != null && devices.size() > 0) {
            for (DeviceItem device : devices) {
                if (device.address.equals(address)) {
                    device.state = state;
                    ZLogger.v(String.format("updateDfuState:address=%s, state=0x%04X",
                            address, state));
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onDataSetChanged();
                    }
                    return;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if (devices != null) {
            size = devices.size();
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        DeviceItem deviceItem = devices != null ? devices.get(position) : null;
        ExtendedBluetoothDevice extendedBluetoothDevice = deviceItem.device;
        BluetoothDevice device = extendedBluetoothDevice.getDevice();
        // Set before setChecked below so the checkbox listener writes to this item and not to the
        // item the recycled row showed before.
        deviceViewHolder.deviceItem = deviceItem;
        final String name = device.getName();
        if (!TextUtils.isEmpty(name)) {
            deviceViewHolder.nameView.setText(name);
        } else {
            deviceViewHolder.nameView.setText(StringResources.unknown_device);
        }

        deviceViewHolder.checkbox.setChecked(deviceItem.selected);

        deviceViewHolder.addressView.setText(device.getAddress());

        // Bonded devices hide the signal icon whatever their rssi is.
        if (extendedBluetoothDevice.isBonded) {
            deviceViewHolder.rssiView.setVisibility(View.INVISIBLE);
        } else {
            // update rssi
            final int rssi = extendedBluetoothDevice.rssi;
            // An rssi of exactly -1000 also hides the icon.
            if (rssi != -1000) {
                // Maps rssi linearly from -127..20 onto level 0..100. For rssi -60, 100*67/147 =
                // 45.6, which truncates to 45; values outside that range give levels below 0 or
                // above 100.
                deviceViewHolder.rssiView.setImageLevel((int) (100.0f * (127.0f + rssi) / (127.0f + 20.0f)));
                deviceViewHolder.rssiView.setVisibility(View.VISIBLE);
            } else {
                deviceViewHolder.rssiView.setVisibility(View.INVISIBLE);
            }
        }

        // update status
        DfuProgressInfo progressInfo = deviceItem.progressInfo;
        if (progressInfo != null) {
            deviceViewHolder.progressBar.setProgress(progressInfo.getProgress());
            deviceViewHolder.progressBar.setVisibility(View.VISIBLE);

            // The current file index is 0-based, so one is added before Helpers.fileNumber; the
            // total file count is passed as it is.
            String progress = context.getString(StringResources.rtk_dfu_state_ota_send_file,
                    Helpers.fileNumber(progressInfo, progressInfo.getCurrentFileIndex() + 1), progressInfo.getMaxFileCount());

            deviceViewHolder.progressText.setText(progress);
            deviceViewHolder.progressText.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so rows without progress collapse and a recycled row
            // does not keep the previous item's bar.
            deviceViewHolder.progressBar.setVisibility(View.GONE);
            deviceViewHolder.progressText.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        return new DeviceViewHolder(inflater.inflate(LayoutResources.rtk_ota_batch_device, parent, false));
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public DeviceItem deviceItem;
        public AppCompatCheckBox checkbox;
        public TextView nameView;
        public ImageView rssiView;
        public TextView addressView;
        public ProgressBar progressBar;
        public TextView progressText;

        public DeviceViewHolder(final View itemView) {
            super(itemView);

            checkbox = itemView.findViewById(ResourceIds.checkbox);
            nameView = itemView.findViewById(ResourceIds.textview_name);
            rssiView = itemView.findViewById(ResourceIds.rssi);
            addressView = itemView.findViewById(ResourceIds.textview_address);
            progressBar = itemView.findViewById(ResourceIds.progressBar);
            progressText = itemView.findViewById(ResourceIds.tvProgress);

            // Created once per holder. It reads deviceItem when the event fires, so it follows
            // whichever item the row is bound to at that moment.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // deviceItem is still null before the first bind.
                    if (deviceItem != null) {
                        deviceItem.selected = isChecked;
                    }
                }
            });
        }
    }

    public interface OnDataSetChangedListener {
        void onDataSetChanged();
    }
}
