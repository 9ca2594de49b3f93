/*
 * Bottom sheet that shows a CaseTestReport: TestResultView gets the round and count summary, and a
 * vertical list shows each case through TestResultAdapter. The report has to be set with
 * setTestResults before the view is created, otherwise an empty report is shown.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.support.view.LineItemDecoration;
import com.realsil.sdk.support.widget.SmoothRecyclerView;

public class TestResultFragment extends BottomSheetDialogFragment {
    public static final String TAG = "TestResultFragment";
    public TestResultView testResultView;
    public SmoothRecyclerView recyclerView;
    public TestResultAdapter adapter;

    /**
     * Read only in onCreateView, so it has to be set beforehand to be shown.
     */
    public CaseTestReport report;

    public TestResultFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_automator_test_result, container, false);
        testResultView = (TestResultView) dialogView.findViewById(R.id.test_result_view);

        recyclerView = (SmoothRecyclerView) dialogView.findViewById(R.id.test_result);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new LineItemDecoration(getContext(), LinearLayoutManager.VERTICAL, 8));
        // Built with a null list; the report's list is supplied after the fallback below has run.
        adapter = new TestResultAdapter(getContext(), null);
        recyclerView.setAdapter(adapter);

        // Falls back to an empty report so refresh and getAutomatorCases still have an object to
        // read.
        if(report == null) {
            report = new CaseTestReport();
        }
        testResultView.refresh(report);
        // Hands over the report's own list, so the rows show whatever cases the report holds at
        // this point.
        adapter.setEntityList(report.getAutomatorCases());
        return dialogView;
    }

    /**
     * Only stores the report; an existing view is not refreshed until onCreateView runs again.
     */
    public void setTestResults(CaseTestReport report) {
        this.report = report;
    }
}
