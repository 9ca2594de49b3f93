/*
 * A bottom sheet that shows a pressure-test summary and its list of results. The caller passes a
 * TestReport through setTestResults before the view is created. onCreateView then fills
 * TestResultView with the counts and hands the report's result list to the adapter. With no report
 * set, it shows a new empty one.
 */
package com.realsil.sdk.dfu.quality.pressure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.view.LineItemDecoration;
import com.realsil.sdk.support.widget.SmoothRecyclerView;

public class TestResultFragment extends BottomSheetDialogFragment {
    public static final String TAG="TestResultFragment";
    public SmoothRecyclerView recyclerView;
    public TestResultView resultView;
    public TestResultAdapter adapter;
    public TestReport report;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_pressure_test_result, container, false);
        resultView = mView.findViewById(R.id.test_result_view);
        recyclerView = mView.findViewById(R.id.test_result);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LineItemDecoration(getContext(), RecyclerView.VERTICAL, 0x08));
        // The adapter starts with no list; the entries are set below once the report is known.
        adapter = new TestResultAdapter(getContext(), null);
        recyclerView.setAdapter(adapter);

        // This covers the case where setTestResults was never called.
        if(report==null){
            report=new TestReport();
        }

        resultView.refresh(report);
        adapter.setEntityList(report.getTestResults());

        return mView;
    }

    /**
     * The report is read only in onCreateView, so calling this after the view exists does not
     * change what is shown.
     */
    public void setTestResults(TestReport report){
        this.report=report;
    }
}
