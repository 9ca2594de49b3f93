/*
 * Shows a list of AutomatorCase entries as rows with a one-based index, the case name and a
 * colored state label. onCreateViewHolder inflates the row layout and the holder looks up its
 * three TextViews once. onBindViewHolder then fills those views for each position from the case's
 * name and state code.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.support.base.BaseRecyclerViewAdapter;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class TestResultAdapter extends BaseRecyclerViewAdapter<AutomatorCase, TestResultAdapter.ContentViewHolder> {

    /**
     * entityList may be null; TestResultFragment passes null here and supplies the list afterwards
     * through setEntityList.
     */
    public TestResultAdapter(Context context, ArrayList<AutomatorCase> entityList) {
        super(context, entityList);
        // Runs after the super call and throws a NullPointerException when context is null.
        Intrinsics.checkNotNull(context);
    }

    public void onBindViewHolder(ContentViewHolder holder, int position) {
        String stateText;
        AutomatorCase automatorCase = (AutomatorCase) getEntity(position);
        // Example: position 0 shows "1", while CaseTestReport numbers the first sheet row 0.
        holder.getTvIndex().setText(String.valueOf(position + 1));
        TextView tvName = holder.getTvName();
        // Throws a NullPointerException if getEntity returns null for this position.
        Intrinsics.checkNotNull(automatorCase);
        tvName.setText(automatorCase.getName());
        // State codes match those used by CaseTestReport; STATE_EXCEPTION shows as NT. Any code
        // not listed shows an empty label.
        switch (automatorCase.getState()) {
            case TestCase.STATE_EXCEPTION:
                holder.getTvState().setTextColor(ContextCompat.getColor(getContext(), R.color.material_orange_500));
                stateText = "NT";
                break;
            case TestCase.STATE_PASS:
                holder.getTvState().setTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));
                stateText = "PASS";
                break;
            case TestCase.STATE_FAIL:
                holder.getTvState().setTextColor(ContextCompat.getColor(getContext(), R.color.material_red_500));
                stateText = "FAIL";
                break;
            case TestCase.STATE_PROCESSING:
                holder.getTvState().setTextColor(ContextCompat.getColor(getContext(), R.color.material_black));
                stateText = "PROCESSING";
                break;
            case TestCase.STATE_INIT:
                holder.getTvState().setTextColor(ContextCompat.getColor(getContext(), R.color.material_black));
                stateText = "PENDING";
                break;
            case TestCase.STATE_VALIDATING:
                holder.getTvState().setTextColor(ContextCompat.getColor(getContext(), R.color.material_green_500));
                stateText = "VALIDATING";
                break;
            default:
                stateText = "";
                break;
        }
        holder.getTvState().setText(stateText);
    }

    public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View itemView = getLayoutInflater().inflate(R.layout.itemview_automator_case, parent, false);
        return new ContentViewHolder(itemView);
    }

    public void onViewRecycled(ContentViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public final class ContentViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvIndex;
        public final TextView tvName;
        public final TextView tvState;

        public ContentViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder so binding only sets text and color.
            this.tvIndex = (TextView) itemView.findViewById(R.id.tv_index);
            this.tvName = (TextView) itemView.findViewById(R.id.tv_name);
            this.tvState = (TextView) itemView.findViewById(R.id.tv_state);
        }

        public final TextView getTvIndex() {
            return this.tvIndex;
        }

        public final TextView getTvName() {
            return this.tvName;
        }

        public final TextView getTvState() {
            return this.tvState;
        }
    }
}
