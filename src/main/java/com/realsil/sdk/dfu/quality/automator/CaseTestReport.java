/*
 * Tracks one automator run over a list of test cases and writes each finished case as a row of an
 * .xls sheet. reset installs the case list and round numbers, getNextAutomatorCase moves a cursor
 * through the list while keeping the previous case, and startCase marks the current case as
 * processing. updateState and updateLastCaseState then record a final state on the current or
 * previous case, raise the inherited counters and append a row through writeResultRow. The
 * workbook is created on the first row written, with a header in row 0 and one row per finished
 * case after it.
 */
package com.realsil.sdk.dfu.quality.automator;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.quality.Report;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.dfu.quality.TestResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;

public class CaseTestReport extends Report<AutomatorCase> {
    /**
     * Relative folder passed to FileUtils.getSavePath; each workbook is named with the SDF
     * timestamp plus ".xls" inside it.
     */
    public final static String BASE_EXPORT_PATH = "OTA/report/case";

    /**
     * -1 means no case is selected; getNextAutomatorCase increments before looking up, so its
     * first call selects index 0.
     */
    public int currentCaseIndex = -1;//start from 0
    /**
     * Shown with maxTimes by TestResultView as the current round out of the maximum; reset calls
     * startRecord only when this is 1 or less.
     */
    public int currentTimes = 0;
    public int maxTimes = 0;

    public ArrayList<AutomatorCase> automatorCases = new ArrayList<>();

    /**
     * The case selected before the latest getNextAutomatorCase call, kept so updateLastCaseState
     * can record a result after the cursor has already moved on.
     */
    public AutomatorCase lastAutomatorCase;
    public AutomatorCase currentAutomatorCase;

    @Override
    public void add(AutomatorCase automatorCase) {

    }

    @Override
    public void createWorkbook() {
        // Builds the file path, creates the sheet at position 0 and writes the six header labels.
        // On IOException or WriteException the trace is only printed, so sheet can stay null and
        // writeResultRow then logs a warning instead of writing.
        ZLogger.d("initExcel ...");
        StringBuilder targetFilePath = new StringBuilder(FileUtils.getSavePath(BASE_EXPORT_PATH));
        targetFilePath.append(File.separator);
        targetFilePath.append(SDF.format(new Date()));
        targetFilePath.append(".");
        targetFilePath.append("xls");
        try {
            workbook = Workbook.createWorkbook(new File(targetFilePath.toString()));
            sheet = workbook.createSheet("Automator Test", 0);

            // The header takes row 0, so data rows written by writeResultRow start at row 1.
            rowIndex = 0;
            sheet.addCell(new Label(0, rowIndex, "序号"));
            sheet.addCell(new Label(1, rowIndex, "用例"));
            sheet.addCell(new Label(2, rowIndex, "升级方式"));
            sheet.addCell(new Label(3, rowIndex, "状态"));
            sheet.addCell(new Label(4, rowIndex, "更新时间"));
            sheet.addCell(new Label(5, rowIndex, "测试结果"));
            ZLogger.d("initExcel complete");
        } catch (IOException | WriteException e) {
            e.printStackTrace();
        }
    }

    public final void writeResultRow(final AutomatorCase automatorCase, TestResult testResult) {
        // Appends one row for a case. A null case writes nothing, and a null testResult falls back
        // to the result stored on the case.
        if (automatorCase == null) {
            ZLogger.w("automatorCase == null");
            return;
        }
        if (testResult == null) {
            testResult = automatorCase.getTestResult();
        }
        // Creates the workbook on the first row, so no file exists until a case finishes with a
        // counted state.
        if (sheet == null) {
            createWorkbook();
        }
        if (sheet != null) {
            try {
                // The index is raised before writing, and column 0 shows it minus one. Example:
                // after the header rowIndex is 0, the first call writes row 1 with sequence "0",
                // the second writes row 2 with "1".
                rowIndex++;
                sheet.addCell(new Label(0, rowIndex, String.valueOf(rowIndex - 1)));
                sheet.addCell(new Label(1, rowIndex, automatorCase.getName()));
                sheet.addCell(new Label(2, rowIndex, DfuConstants.parseOtaMode(automatorCase.getWorkmode())));
                sheet.addCell(new Label(3, rowIndex, automatorCase.getStateCaption()));
                sheet.addCell(new Label(4, rowIndex, SDF_2.format(automatorCase.getUpdateDate())));
                sheet.addCell(new Label(5, rowIndex, testResult != null ? testResult.getMessage() : null));
                ZLogger.v("add 2 sheet complete, mRow=" + rowIndex);
            } catch (WriteException e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
            }
        } else {
            ZLogger.w("mSheet == null");
        }
    }

    public AutomatorCase getAutomatorCase(int index) {
        // Returns null for -1, for an index past the end or for a null list; getNextAutomatorCase
        // treats that null as the end of the run.
        if (automatorCases == null || index < 0 || index >= automatorCases.size()) {
            return null;
        }
        return automatorCases.get(index);
    }

    public ArrayList<AutomatorCase> getAutomatorCases() {
        return automatorCases;
    }

    public AutomatorCase getCurrentAutomatorCase() {
        return currentAutomatorCase;
    }

    public int getCurrentCaseIndex() {
        return currentCaseIndex;
    }

    public int getCurrentTimes() {
        return currentTimes;
    }

    public AutomatorCase getLastAutomatorCase() {
        return lastAutomatorCase;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    /**
     * to prepare for the next automator case
     *
     * @return boolean, if true: to test the next automator case, otherwise: all automator case have been test,
     * here to stop the next test.
     */
    public boolean getNextAutomatorCase() {
        // The current case is saved as last before advancing, so the case that just ran can still
        // be updated after the move.
        lastAutomatorCase = currentAutomatorCase;
        currentCaseIndex++;
        ZLogger.v("mCurrentCaseIndex=" + currentCaseIndex);
        currentAutomatorCase = getAutomatorCase(currentCaseIndex);
        if (currentAutomatorCase == null) {
            ZLogger.w("no pending automator case to pendding");
            // Exhausting the list puts the cursor back to -1 so the next call starts again at 0.
            // Example with 3 cases: the fourth call moves to index 3, finds nothing, resets to -1
            // and returns false, leaving currentAutomatorCase null and lastAutomatorCase on the
            // third case.
            currentCaseIndex = -1;
            return false;
        }
        ZLogger.d("last: " + (lastAutomatorCase != null ? lastAutomatorCase.toString() : null));
        ZLogger.d("current: " + (currentAutomatorCase != null ? currentAutomatorCase.toString() : null));
        return true;
    }

    /**
     * total automator test cases counts
     */
    public int getTotalCasesCount() {
        return automatorCases != null ? automatorCases.size() : 0;
    }

    public boolean isCurrentCaseSupported() {
        return currentAutomatorCase != null && currentAutomatorCase.isSupported();
    }

    /**
     * Stores the given list itself and clears the cursor and both case references, so the next
     * getNextAutomatorCase call starts at index 0.
     */
    public void reset(int currentTimes, int maxTimes, ArrayList<AutomatorCase> automatorCases) {
        ZLogger.v("have " + (automatorCases != null ? automatorCases.size() : 0) + " test cases");
        this.currentTimes = currentTimes;
        this.maxTimes = maxTimes;
        this.automatorCases = automatorCases;
        this.currentCaseIndex = -1;
        this.currentAutomatorCase = null;
        this.lastAutomatorCase = null;
        // Only a first round (1 or less) calls startRecord; later rounds keep what the earlier
        // rounds recorded.
        if (currentTimes <= 1) {
            startRecord();
        }
    }

    /**
     * make current automator case start to test
     */
    public void startCase(int workmode) {
        // Does nothing when no case is selected, for example before the first getNextAutomatorCase
        // call or after the list is exhausted.
        if (currentAutomatorCase != null) {
            // The old result is cleared so a stale message is not shown for the new attempt.
            currentAutomatorCase.setState(TestCase.STATE_PROCESSING);
            currentAutomatorCase.setTestResult(null);
            currentAutomatorCase.setWorkmode(workmode);
            currentAutomatorCase.setUpdateDate(new Date());
        }
    }

    public void updateLastCaseState(int state, TestResult testResult) {
        // The state is always set, but the result and update time change only when a result is
        // given; otherwise writeResultRow falls back to the result already on the case.
        if (lastAutomatorCase != null) {
            lastAutomatorCase.setState(state);
            if (testResult != null) {
                lastAutomatorCase.setTestResult(testResult);
                lastAutomatorCase.setUpdateDate(new Date());
            }
        }
        // Only STATE_EXCEPTION, STATE_PASS and STATE_FAIL count and write a row. The counters change
        // even when lastAutomatorCase is null, though no row is then written.
        switch (state) {
            case TestCase.STATE_EXCEPTION:
                totalCount = getTotalCount() + 1;
                exceptionCount = getExceptionCount() + 1;
                writeResultRow(lastAutomatorCase, testResult);
                break;
            case TestCase.STATE_PASS:
                totalCount = getTotalCount() + 1;
                successCount = getSuccessCount() + 1;
                writeResultRow(lastAutomatorCase, testResult);
                break;
            case TestCase.STATE_FAIL:
                totalCount = getTotalCount() + 1;
                errorCount = getErrorCount() + 1;
                writeResultRow(lastAutomatorCase, testResult);
                break;
        }
    }

    public void updateState(int state, TestResult testResult) {
        // Unlike updateLastCaseState, nothing is counted or written when no case is current.
        // States other than EXCEPTION, PASS and FAIL only change the case's state.
        if (currentAutomatorCase != null) {
            currentAutomatorCase.setState(state);
            if (testResult != null) {
                currentAutomatorCase.setTestResult(testResult);
                currentAutomatorCase.setUpdateDate(new Date());
            }
            switch (state) {
                case TestCase.STATE_EXCEPTION:
                    totalCount = getTotalCount() + 1;
                    exceptionCount = getExceptionCount() + 1;
                    writeResultRow(currentAutomatorCase, testResult);
                    break;
                case TestCase.STATE_PASS:
                    totalCount = getTotalCount() + 1;
                    successCount = getSuccessCount() + 1;
                    writeResultRow(currentAutomatorCase, testResult);
                    break;
                case TestCase.STATE_FAIL:
                    totalCount = getTotalCount() + 1;
                    errorCount = getErrorCount() + 1;
                    writeResultRow(currentAutomatorCase, testResult);
                    break;
            }
        }
    }
}
