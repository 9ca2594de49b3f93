/*
 * Renders a list of ImageVersionInfo entries as RecyclerView rows, one row per image, showing its
 * bit number, indication, flash-layout name, version and section size. The name and formatted
 * version come from a SocImageWrapper built for each row from the stored device info plus the
 * entry's id, version and bit number. Call updateConfig before rows bind, because until then
 * otaDeviceInfo is null and every wrapper is built with it. onCreateViewHolder inflates each row,
 * and onBindViewHolder fills it through the holder's getters.
 */
package com.realsil.sdk.dfu.support.device;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.image.wrapper.SocImageWrapper;
import com.realsil.sdk.dfu.model.ImageVersionInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Locale;

public final class ImageVersionAdapter extends
        BaseRecyclerViewAdapter<ImageVersionInfo, ImageVersionAdapter.SubFileViewHolder> {
    /**
     * Device info handed to every row's SocImageWrapper; it is set by updateConfig and stays null
     * until then.
     */
    public OtaDeviceInfo otaDeviceInfo;

    public ImageVersionAdapter(@NotNull Context context, ArrayList<ImageVersionInfo> files) {
        super(context, files);
    }

    public final void updateConfig(OtaDeviceInfo deviceInfo) {
        otaDeviceInfo = deviceInfo;
    }

    @Override
    public void onBindViewHolder(@NotNull ImageVersionAdapter.SubFileViewHolder holder, int position) {
        ImageVersionInfo imageVersionInfo = getEntity(position);
        holder.getTvBitNumber().setText(String.valueOf(imageVersionInfo.getBitNumber()));
        holder.getTvIndicator().setText(DfuHelperImpl.parseImageVersionIndicator(imageVersionInfo.getIndication()));

        // A fresh wrapper is built on every bind, so new device info shows only once rows are
        // bound again.
        SocImageWrapper imageWrapper = new SocImageWrapper.Builder()
                .setDeviceInfo(otaDeviceInfo)
                .setImageId(imageVersionInfo.getImageId())
                .setImageVersion(imageVersionInfo.getVersion())
                .setBitNumber(imageVersionInfo.getBitNumber())
                .build();
        ZLogger.v(imageWrapper.toString());
        holder.getTvName().setText(imageWrapper.getFlashLayoutName());

        // A version equal to 0xFFFFFFFF is shown as "--" instead of a number.
        if (imageWrapper.getImageVersion() == 0xFFFFFFFF) {
            holder.getTvVersion().setText("--");
        } else {
            // The wrapper's formatted version is spliced into the format string between the
            // parentheses. A version of 0x00010203 therefore reads "0x00010203 (" then the
            // formatted text then ")".
            String format = "0x%08X (";
            holder.getTvVersion().setText(String.format(format + imageWrapper.getFormatedVersion() + ')', imageWrapper.getImageVersion()));
        }

        // Locale.US keeps the digits in ASCII whatever the device locale, e.g. "4096 bytes".
        holder.getTvSectionSize().setText(String.format(Locale.US, "%d bytes", imageVersionInfo.getSectionSize()));
    }

    @NotNull
    @Override
    public ImageVersionAdapter.SubFileViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        View view = getLayoutInflater().inflate(R.layout.rtk_dfu_itemview_image_version, parent, false);
        return new SubFileViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NotNull ImageVersionAdapter.SubFileViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Looks up the row's five text views once, when the row is created, so binding does not search
     * the layout again.
     */
    public final class SubFileViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvBitNumber;
        public final TextView tvFlashLayoutName;
        public final TextView tvIndicator;
        public final TextView tvVersion;
        public final TextView tvSectionSize;

        public SubFileViewHolder(@NotNull View itemView) {
            super(itemView);
            tvBitNumber = (TextView) itemView.findViewById(R.id.tv_bitnumber);
            tvFlashLayoutName = (TextView) itemView.findViewById(R.id.tvFlashLayoutName);
            tvIndicator = (TextView) itemView.findViewById(R.id.tv_indicator);
            tvVersion = (TextView) itemView.findViewById(R.id.tv_version);
            tvSectionSize = (TextView) itemView.findViewById(R.id.tv_section_size);
        }

        /**
         * The getter is named for the name column but returns the flash-layout name view.
         */
        public final TextView getTvName() {
            return tvFlashLayoutName;
        }

        public final TextView getTvVersion() {
            return tvVersion;
        }

        public final TextView getTvIndicator() {
            return tvIndicator;
        }

        public final TextView getTvBitNumber() {
            return tvBitNumber;
        }

        public final TextView getTvSectionSize() {
            return tvSectionSize;
        }


    }
}
