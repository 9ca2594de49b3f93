/*
 * Shows pressure-test results in a RecyclerView, one row per result, inflating
 * itemview_pressure_test_result for each new holder. Each bound row shows a 1-based index with the
 * result's creation time, its message, and a type label colored green, black, orange or red for
 * types 0 to 3.
 */
package com.realsil.sdk.dfu.quality.pressure;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public final class TestResultAdapter extends BaseRecyclerViewAdapter<TestResult, TestResultAdapter.ContentViewHolder> {

    /**
     * Month, day and time with no year. The field is public and static, so every adapter instance
     * shares this one formatter.
     */
    public static final SimpleDateFormat SDF_2 = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);

    public TestResultAdapter(Context context, ArrayList<TestResult> dataList) {
        super(context, dataList);
    }

    @Override
    public TestResultAdapter.ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = getLayoutInflater().inflate(R.layout.itemview_pressure_test_result, parent, false);
        return new TestResultAdapter.ContentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TestResultAdapter.ContentViewHolder holder, int position) {
        TestResult testResult = getEntity(position);

        // position is 0-based, so the shown index adds one: position 0 shows ">1" followed by the
        // formatted creation time.
        holder.getTvIndex().setText(String.format(Locale.US, ">%d %s", position + 1, SDF_2.format(testResult.getCreateDate())));
        holder.getTvMessage().setText(testResult.getMessage());

        // The label text comes from string resources and the color is resolved against the
        // adapter's context. A type outside 0 to 3 matches no case and sets neither.
        switch (testResult.getType()) {
            case 0: // success
                holder.getTvType().setText(R.string.test_result_pressure_success);
                holder.getTvType().setTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));
                break;
            case 1: // info
                holder.getTvType().setText(R.string.test_result_pressure_info);
                holder.getTvType().setTextColor(ContextCompat.getColor(getContext(), R.color.material_black));
                break;
            case 2: // warning
                holder.getTvType().setText(R.string.test_result_pressure_warning);
                holder.getTvType().setTextColor(ContextCompat.getColor(getContext(), R.color.material_orange_500));
                break;
            case 3: // error
                holder.getTvType().setText(R.string.test_result_pressure_error);
                holder.getTvType().setTextColor(ContextCompat.getColor(getContext(), R.color.material_red_500));
        }
    }

    @Override
    public void onViewRecycled(ContentViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Looks up the three TextViews once, when the row is inflated, so binding only has to set text
     * and color.
     */
    public final class ContentViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvIndex;
        public final TextView tvType;
        public final TextView tvMessage;

        public ContentViewHolder(View itemView) {
            super(itemView);
            tvIndex = itemView.findViewById(R.id.tv_index);
            tvType = itemView.findViewById(R.id.tv_type);
            tvMessage = itemView.findViewById(R.id.tv_message);
        }

        public final TextView getTvIndex() {
            return tvIndex;
        }

        public final TextView getTvMessage() {
            return tvMessage;
        }

        public final TextView getTvType() {
            return tvType;
        }
    }
}
