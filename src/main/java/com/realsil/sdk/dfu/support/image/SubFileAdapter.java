/*
 * Fills one list row for each sub file of a pack image, showing its bit number, size, version and
 * flash layout name. onCreateViewHolder inflates the row layout, and the holder looks up its four
 * TextViews once. onBindViewHolder then writes the entity at that position into them. The version
 * and layout name come from a BinImageWrapper. It is built from the sub file's stream OTA version,
 * the entity's version, and its IC type with its wrapper bit number. When no stream comes back,
 * those two views keep their earlier text, which on a recycled row belongs to another item.
 */
package com.realsil.sdk.dfu.support.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util2.LogUtil;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.image.pack.SubFileInfo;
import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;
import com.realsil.sdk.dfu.image.wrapper.BinImageWrapper;
import com.realsil.sdk.dfu.support.R;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;

public final class SubFileAdapter extends BaseRecyclerViewAdapter<SubFileInfo, SubFileAdapter.SubFileViewHolder> {

    public SubFileAdapter(Context context, ArrayList<SubFileInfo> arrayList) {
        super(context, arrayList);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * A null entity at this position fails the checkNotNull and throws.
     */
    public void onBindViewHolder(SubFileViewHolder holder, int i) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        SubFileInfo entity = getEntity(i);
        Intrinsics.checkNotNull(entity);
        holder.getTvBitNumber().setText(String.valueOf(entity.bitNumber));
        // For icType 3 or lower, the stored size is multiplied by 4 before it is shown; for
        // example, size 1024 is shown as 4096. Higher types show the size unchanged.
        if (entity.icType <= 3) {
            TextView tvSize = holder.getTvSize();
            String string = getContext().getString(R.string.rtk_dfu_file_size);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.rtk_dfu_file_size)");
            // Arrays.copyOf only builds the one-element varargs array that String.format expects.
            String str = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(entity.size * 4)}, 1));
            Intrinsics.checkNotNullExpressionValue(str, "java.lang.String.format(format, *args)");
            tvSize.setText(str);
        } else {
            TextView tvSize = holder.getTvSize();
            String string = getContext().getString(R.string.rtk_dfu_file_size);
            Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.rtk_dfu_file_size)");
            String str = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(entity.size)}, 1));
            Intrinsics.checkNotNullExpressionValue(str, "java.lang.String.format(format, *args)");
            tvSize.setText(str);
        }
        // The stream may be null, and then the version and flash layout views are not updated.
        BaseBinInputStream baseBinInputStream = entity.getBinInputStream(getContext(), entity.icType);
        if (baseBinInputStream != null) {
            BinImageWrapper build = new BinImageWrapper.Builder().setOtaVersion(baseBinInputStream.otaVersion).setImageVersion(entity.version).setFormatWithBitNumber(entity.icType, entity.wrapperBitNumber()).build();
            ZLogger.v(build.toString());
            Intrinsics.checkNotNullExpressionValue(build, "imageWrapper");
            // (int) 4294967295L is -1, so a version with all 32 bits set is shown as "--".
            if (build.getImageVersion() == ((int) 4294967295L)) {
                holder.getTvVersion().setText("--");
            } else {
                TextView tvVersion = holder.getTvVersion();
                // The pattern becomes "0x%08X (" + formatted version + ")", with the raw version
                // as the argument. For example, version 0x00010203 gives "0x00010203 (" followed
                // by the formatted text and ")".
                String str = String.format(LogUtil.builderOf("0x%08X (").append(build.getFormatedVersion()).append(')').toString(), Arrays.copyOf(new Object[]{Integer.valueOf(build.getImageVersion())}, 1));
                Intrinsics.checkNotNullExpressionValue(str, "java.lang.String.format(format, *args)");
                tvVersion.setText(str);
            }
            holder.getTvFlashLayoutName().setText(build.getFlashLayoutName());
        }
    }

    public SubFileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        View inflate = getLayoutInflater().inflate(R.layout.rtk_dfu_itemview_sub_file_info, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "layoutInflater.inflate(\n…rent, false\n            )");
        return new SubFileViewHolder(inflate);
    }

    public void onViewRecycled(SubFileViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        super.onViewRecycled(holder);
    }

    /**
     * An inner class, so each holder keeps a reference to its adapter. The four views are resolved
     * once per inflated row and reused on each bind.
     */
    public final class SubFileViewHolder extends RecyclerView.ViewHolder {
        public final TextView fileSizeView;
        public final TextView fileVersionView;
        public final TextView bitNumberView;
        public final TextView flashLayoutNameView;

        /**
         * Each checkNotNullExpressionValue throws if the row layout lacks that id.
         */
        public SubFileViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            View findViewById = view.findViewById(R.id.tvFlashLayoutName);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tvFlashLayoutName)");
            this.flashLayoutNameView = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.file_size);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.file_size)");
            this.fileSizeView = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.file_version);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.file_version)");
            this.fileVersionView = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.tvBitNumber);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.tvBitNumber)");
            this.bitNumberView = (TextView) findViewById4;
        }

        public final TextView getTvBitNumber() {
            return this.bitNumberView;
        }

        public final TextView getTvFlashLayoutName() {
            return this.flashLayoutNameView;
        }

        public final TextView getTvSize() {
            return this.fileSizeView;
        }

        public final TextView getTvVersion() {
            return this.fileVersionView;
        }
    }
}
