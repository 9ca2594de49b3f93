/*
 * Displays the result of loading a firmware file: a status in green or red, the file name, and
 * either a list of sub-files or a size and formatted version. The constructor inflates the layout
 * into this view and sets up the sub-file RecyclerView, so every field is ready before onSuccess
 * or onError is called. onSuccess with a null BinInfo and clearUi both end in onError. onError
 * blanks the texts, shows its message in red and empties the list.
 */
package com.realsil.sdk.dfu.support.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.image.stream.BaseBinInputStream;
import com.realsil.sdk.dfu.image.wrapper.BinImageWrapper;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.support.DfuHelperImpl;
import com.realsil.sdk.dfu.support.R;

import java.util.ArrayList;

public class BinInfoView extends RelativeLayout {

    public TextView newFwVersionView;

    public LinearLayout fileSizeLayout;

    public TextView fileSizeView;

    public LinearLayout imageVersionLayout;

    public TextView statusView;

    public TextView fileNameView;

    public RecyclerView subFileList;

    public SubFileAdapter subFileAdapter;

    public BinInfoView(Context context) {
        this(context, null);
    }

    public BinInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as the parent attaches the inflated layout's views to this RelativeLayout.
        View root = View.inflate(getContext(), R.layout.rtk_dfu_view_file_info, this);

        fileNameView = root.findViewById(R.id.file_name);
        fileSizeLayout = root.findViewById(R.id.ll_file_size);
        fileSizeView = root.findViewById(R.id.file_size);
        imageVersionLayout = root.findViewById(R.id.ll_image_version);
        newFwVersionView = root.findViewById(R.id.newFwVersionTextView);
        statusView = root.findViewById(R.id.file_status);
        subFileList = root.findViewById(R.id.lv_subfile);
        setUpSubFileList();
    }

    public final void setUpSubFileList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        subFileList.setLayoutManager(layoutManager);
        subFileList.setHasFixedSize(true);
        // Starts with no entries; onSuccess and onError replace the list later.
        subFileAdapter = new SubFileAdapter(getContext(), null);
        subFileList.setAdapter(subFileAdapter);
    }

    public void clearUi() {
        onError(getResources().getString(R.string.rtk_dfu_file_status_no_file));
    }

    public void onError(String info) {
        fileNameView.setText(null);
        fileSizeView.setText(null);
        newFwVersionView.setText(null);
        statusView.setText(info);
        statusView.setTextColor(ContextCompat.getColor(getContext(),
                R.color.material_red_500));
        subFileAdapter.setEntityList(null);
    }

    public void onSuccess(BinInfo binInfo) {
        // binInfo must not be null here, because its updateBank is read before the two-argument
        // form checks for null.
        onSuccess(binInfo, binInfo.updateBank);
    }

    public void onSuccess(BinInfo binInfo, int updateBank) {
        if (binInfo == null) {
            clearUi();
        } else {
            ZLogger.v("binInfo=" + binInfo.toString());
            // Status 4096 is the only value shown as OK, in green. Any other code is turned into a
            // message by DfuHelperImpl.parseBinInfoError and shown in red.
            if (binInfo.status == 4096) {
                statusView.setText(getContext().getString(R.string.rtk_dfu_file_status_ok));
                statusView.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.material_green_500));
            } else {
                statusView.setText(DfuHelperImpl.parseBinInfoError(getContext(), binInfo.status));
                statusView.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.material_red_500));
            }

            fileNameView.setText(binInfo.fileName);

            // Pack files hide the size and version rows and list the sub-files of the given bank.
            // Single files show size and version and empty the list.
            if (binInfo.isPackFile) {
                fileSizeLayout.setVisibility(View.GONE);
                imageVersionLayout.setVisibility(View.GONE);
                subFileAdapter.setEntityList((ArrayList) binInfo.getSubFileInfos(updateBank));
            } else {
                BaseBinInputStream singleBinInputStream = binInfo.getSingleBinInputStream();
                // Without a single-bin stream the version text keeps whatever it held before.
                if (singleBinInputStream != null) {
                    // The version format is chosen from the chip type and the stream's bin id.
                    BinImageWrapper binImageWrapper = new BinImageWrapper.Builder()
                            .setOtaVersion(singleBinInputStream.otaVersion)
                            .setImageVersion(binInfo.version)
                            .setFormatWithBinId(binInfo.icType, singleBinInputStream.getBinId())
                            .build();
                    newFwVersionView.setText(binImageWrapper.getFormatedVersion());
                }
                // fileSize fills the placeholder in the size string resource.
                fileSizeView.setText(getContext().getString(R.string.rtk_dfu_file_size, binInfo.fileSize));
                subFileAdapter.setEntityList(null);
                fileSizeLayout.setVisibility(View.VISIBLE);
                imageVersionLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
