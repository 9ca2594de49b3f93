/*
 * Backs the scanner's RecyclerView with two lists, bonded and available devices, each kept sorted
 * by RssiComparator, and flattens them into rows. The rows are a bonded header and the bonded
 * devices when any are bonded, then an available header followed by the available devices or, when
 * there are none, a single empty row. getItemCount, getItemViewType and getItem must agree on this
 * layout; view types are 0 for a header, 1 for a device and 2 for the empty row. setDevices
 * replaces both lists, addOrUpdateDevice adds or refreshes one device, and a tapped device row is
 * passed to the OnDeviceClickListener.
 */
package com.realsil.sdk.support.scanner;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;

import app.res.ResourceIds;
import app.res.LayoutResources;
import app.res.DrawableRes;
import app.res.StringRes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ScannerDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final LayoutInflater inflater;
    public Context context;
    /**
     * Both lists are re-created, rather than left null, by setDevices and addOrUpdateDevice when
     * they are found null.
     */
    public List<ExtendedBluetoothDevice> bondedDevices = new ArrayList<>();
    public List<ExtendedBluetoothDevice> availableDevices = new ArrayList<>();
    public OnDeviceClickListener listener;

    public ScannerDeviceAdapter(Context context, OnDeviceClickListener listener) {

        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Sorts the list in place, strongest signal first. A null or empty list is left alone.
     */
    public final void sortDevices(List<ExtendedBluetoothDevice> mList) {
        if (mList == null || mList.size() < 1) {
            return;
        }

        Collections.sort(mList, new RssiComparator());
    }

    /**
     * Places the device in the bonded or the available list according to its isBonded flag. A
     * device not yet present, by equals, is appended and the view is notified. A present device
     * has its name, rssi, device and scan record copied over only when the name or the scan record
     * differs, so an RSSI change alone is not stored. The list is re-sorted on every call, and an
     * update or re-sort does not notify the view.
     */
    public void addOrUpdateDevice(ExtendedBluetoothDevice data) {

        if (data == null) {
            return;
        }

        if (data.isBonded) {
            if (bondedDevices == null) {
                bondedDevices = new ArrayList<>();
            }
            if (!bondedDevices.contains(data)) {
                bondedDevices.add(data);
                notifyDataSetChanged();
            } else {
                // update
                int index = bondedDevices.indexOf(data);
                if (index >= 0) {
                    ExtendedBluetoothDevice mData = bondedDevices.get(index);

                    if (!Objects.equals(mData.name, data.name)
                            || !Objects.equals(mData.scanRecord, data.scanRecord)) {
                        mData.name = data.name;
                        mData.rssi = data.rssi;
                        mData.device = data.device;
                        mData.scanRecord = data.scanRecord;
                    }
                }
            }
            sortDevices(bondedDevices);
        } else {
            if (availableDevices == null) {
                availableDevices = new ArrayList<>();
            }
            if (!availableDevices.contains(data)) {
                availableDevices.add(data);
                notifyDataSetChanged();
            } else {
                int index = availableDevices.indexOf(data);
                if (index >= 0) {
                    ExtendedBluetoothDevice mData = availableDevices.get(index);

                    if (!Objects.equals(mData.name, data.name)
                            || !Arrays.equals(mData.scanRecord, data.scanRecord)) {
                        mData.name = data.name;
                        mData.rssi = data.rssi;
                        mData.device = data.device;
                        mData.scanRecord = data.scanRecord;
                    }
                }
            }
            sortDevices(availableDevices);
        }
    }

    /**
     * Maps a row to a header string or a device. Example with 2 bonded devices: row 0 is the
     * bonded header, rows 1 and 2 are bonded[0] and bonded[1], row 3 is the available header, and
     * row 4 is available[4 - 3 - 1] = available[0].
     */
    public Object getItem(int position) {

        if (bondedDevices.isEmpty()) {
            if (position == 0) {
                return context.getString(StringRes.rtksdk_scanner_subtitle_available_devices);
            } else {
                return availableDevices.get(position - 1);
            }
        } else {
            int bondedCount = bondedDevices.size() + 1;

            if (position == 0) {
                return context.getString(StringRes.rtksdk_scanner_subtitle_bonded_devices);
            } else if (position < bondedCount) {
                return bondedDevices.get(position - 1);
            } else if (position == bondedCount) {
                return context.getString(StringRes.rtksdk_scanner_subtitle_available_devices);
            } else {
                return availableDevices.get(position - bondedCount - 1);
            }
        }
    }

    /**
     * Clears both lists, then splits the given devices by isBonded, skipping duplicates, and sorts
     * each list by RSSI. It always notifies the view, so a null argument just empties the list.
     */
    public void setDevices(List<ExtendedBluetoothDevice> devices) {

        if (bondedDevices != null) {
            bondedDevices.clear();
        } else {
            bondedDevices = new ArrayList<>();
        }

        if (availableDevices != null) {
            availableDevices.clear();
        } else {
            availableDevices = new ArrayList<>();
        }

        if (devices != null) {
            for (ExtendedBluetoothDevice device : devices) {
                if (device.isBonded) {
                    if (!bondedDevices.contains(device)) {
                        bondedDevices.add(device);
                    }
                } else {
                    if (!availableDevices.contains(device)) {
                        availableDevices.add(device);
                    }
                }
            }

            sortDevices(bondedDevices);
            sortDevices(availableDevices);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // Header rows are counted in. The bonded part adds its header only when it has devices.
        // The available part always has a header plus either its devices or one empty row, which
        // gives 2 when it is empty. Example: 2 bonded and 0 available give 3 + 2 = 5 rows; 0
        // bonded and 3 available give 4.
        int bondedSize = (bondedDevices != null) ? bondedDevices.size() + 1 : 1;
        int availableSize = (availableDevices != null && !availableDevices.isEmpty()) ? availableDevices.size() + 1 : 2;

        if (bondedSize == 1) {
            return availableSize;
        } else {
            return bondedSize + availableSize;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Row 0 and the row just after the last bonded device are headers. The last row is the
        // empty placeholder only when no device is available. Example with 2 bonded and 0
        // available: row 3 is a header and row 4 is type 2.
        if (position == 0) {
            return 0;
        } else if ((!bondedDevices.isEmpty()) && (position == bondedDevices.size() + 1)) {
            return 0;
        } else if (position == (getItemCount() - 1) && availableDevices.isEmpty()) {
            return 2;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == 0) {
            if (position == 0) {
                ((CategoryViewHolder) holder).titleView.setText((String) getItem(position));
            } else {
                ((CategoryViewHolder) holder).titleView.setText((String) getItem(position));
            }
        } else if (holder.getItemViewType() == 1) {
            DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
            // Device rows receive an ExtendedBluetoothDevice from getItem, and the holder keeps it
            // so that a click can report it.
            final ExtendedBluetoothDevice item = (ExtendedBluetoothDevice) getItem(position);
            final BluetoothDevice device = item.device;
            viewHolder.device = item;

            String name = device.getName();

            if (!TextUtils.isEmpty(name)) {
                viewHolder.nameView.setText(name);
            } else {
                viewHolder.nameView.setText(StringRes.unknown_device);
            }

            // The major device class picks the icon. Classes not listed fall back to the unknown
            // icon.
            int mjClass = device.getBluetoothClass().getMajorDeviceClass();

            switch (mjClass) {
                case BluetoothClass.Device.Major.COMPUTER:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_computer);
                    break;
                case BluetoothClass.Device.Major.PHONE:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_phone);
                    break;
                case BluetoothClass.Device.Major.NETWORKING:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_network);
                    break;
                case BluetoothClass.Device.Major.UNCATEGORIZED:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_unknown);
                    break;
                case BluetoothClass.Device.Major.IMAGING:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_imaging);
                    break;
                case BluetoothClass.Device.Major.HEALTH:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_health);
                    break;
                case BluetoothClass.Device.Major.WEARABLE:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_wear);
                    break;
                case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_av);
                    break;
                case BluetoothClass.Device.Major.TOY:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_toy);
                    break;
                default:
                    viewHolder.iconView.setImageResource(DrawableRes.device_type_unknown);
                    break;
            }

            viewHolder.addressView.setText(device.getAddress());

            // Bonded rows hide the signal indicator, and so does an RSSI of -1000. Otherwise RSSI
            // -127..20 is scaled to a level of 0..100: -60 gives 67 * 100 / 147 = 45.58, truncated
            // to 45.
            if (item.isBonded) {
                viewHolder.rssiView.setVisibility(View.INVISIBLE);
            } else {
                if (item.rssi != -1000) {
                    viewHolder.rssiView.setImageLevel((int) ((item.rssi + 127) * 100 * 1.0f / 147));
                    viewHolder.rssiView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.rssiView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            return new CategoryViewHolder(inflater.inflate(LayoutResources.rtksdk_scanner_category, parent, false));
        } else if (viewType == 1) {
            return new DeviceViewHolder(inflater.inflate(LayoutResources.rtksdk_scanner_device, parent, false));
        } else if (viewType == 2) {
            return new EmptyViewHolder(inflater.inflate(LayoutResources.rtksdk_scanner_empty, parent, false));
        }
        // Unknown view types return null; getItemViewType only produces 0, 1 or 2.
        return null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(ExtendedBluetoothDevice device);
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public CategoryViewHolder(final View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ResourceIds.tv_title);
        }
    }

    /**
     * device is set on each bind. The click handler reads it when clicked, ignores clicks before
     * any bind, and passes it to the adapter's listener if one is set.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView, addressView, typeView;
        public ImageView iconView, rssiView;
        public ExtendedBluetoothDevice device;

        public DeviceViewHolder(final View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ResourceIds.ivDeviceType);
            nameView = itemView.findViewById(ResourceIds.textview_name);
            typeView = itemView.findViewById(ResourceIds.textview_type);
            rssiView = itemView.findViewById(ResourceIds.rssi);
            addressView = itemView.findViewById(ResourceIds.textview_address);
            // The type label is hidden on every device row.
            typeView.setVisibility(View.INVISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (device != null) {
                        OnDeviceClickListener listener = getAdapter().listener;
                        if (listener != null) {
                            listener.onDeviceClick(device);
                        }
                    }
                }
            });
        }

        final ScannerDeviceAdapter getAdapter() {
            return ScannerDeviceAdapter.this;
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
