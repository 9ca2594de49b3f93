/*
 * Collects pressure-test outcomes and writes them to an Excel sheet through the jxl library. add()
 * updates the running totals inherited from Report and keeps only error results in testResults,
 * startRecord() empties that list, and export() writes it as one row per result below the header
 * that createWorkbook() adds. The file goes under the OTA/report/pressure save path and is named
 * with the current time formatted by SDF.
 */
package com.realsil.sdk.dfu.quality.pressure;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.quality.Report;
import com.realsil.sdk.dfu.quality.TestResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import app.util2.LogUtil;

public final class TestReport extends Report<TestResult> {

    public static final String BASE_EXPORT_PATH = "OTA/report/pressure";

    public List<TestResult> testResults = new ArrayList<>();

    @Override
    public void createWorkbook() {
        String filePath = FileUtils.getSavePath(BASE_EXPORT_PATH)
                + File.separator
                + "pressure_TP_"
                + SDF.format(new Date())
                + ".xls";
        // IO and write failures are only printed, so export() has to check workbook and sheet
        // again after calling this.
        try {
            workbook = Workbook.createWorkbook(new File(filePath));
            sheet = workbook.createSheet("Pressure Test", 0);
            // Row 0 holds the four header cells (index, result, time, remark), so data rows start
            // at row 1.
            rowIndex = 0;
            if (sheet != null) {
                sheet.addCell(new Label(0, rowIndex, "测试序号")); // column and row
                sheet.addCell(new Label(1, rowIndex, "测试结果"));
                sheet.addCell(new Label(2, rowIndex, "时间"));
                sheet.addCell(new Label(3, rowIndex, "备注"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void export() {
        // An empty or null list returns before any file is created; since add() keeps only errors,
        // a run without errors exports nothing.
        if (testResults == null || testResults.size() <= 0) {
            ZLogger.w("no report to export");
            return;
        }

        // Resetting puts the first result right below the header even when the sheet already
        // exists.
        rowIndex = 0;
        if (sheet == null) {
            createWorkbook();
        }

        if (workbook == null || sheet == null) {
            ZLogger.w("initExcel failed");
            return;
        }

        String type;
        try {
            for (TestResult testResult : testResults) {
                // Type 1 and any unknown value leave the result column blank.
                switch (testResult.getType()) {
                    default:
                        type = "";
                        break;
                    case 0: // success
                        type = "SUCCESS";
                        break;
                    case 2: // warning
                        type = "WARN";
                        break;
                    case 3: // error
                        type = "ERROR";
                        break;
                }

                rowIndex += 1;
                // The first column numbers results from zero: the first result goes to row 1 with
                // label "0", and the third goes to row 3 with label "2".
                sheet.addCell(new Label(0, rowIndex, "" + (rowIndex - 1)));
                sheet.addCell(new Label(1, rowIndex, type));
                sheet.addCell(new Label(2, rowIndex, SDF_2.format(testResult.getCreateDate())));
                sheet.addCell(new Label(3, rowIndex, testResult.getMessage()));
            }

            if (workbook != null) {
                ZLogger.v("writing xls file...");
                // Nothing is written unless every row was added; any exception skips straight to
                // closing.
                workbook.write();
            }
        } catch (IOException e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        } catch (RowsExceededException e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        } catch (WriteException e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            // The workbook is closed whether or not writing succeeded, and a failure to close is
            // only logged.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
        }
    }

    @Override
    public void startRecord() {
        // After the base class's own start steps, the kept results are emptied, or the list is
        // recreated if it was null.
        super.startRecord();

        if (testResults != null) {
            testResults.clear();
        } else {
            testResults = new ArrayList<>();
        }
    }

    @Override
    public void add(TestResult testResult) {
        // Types 0, 2 and 3 each add one to totalCount, and other types are not counted at all.
        // Warnings and errors both raise continuousFailCounter and a success resets it; for
        // example error, warning, success gives 1, 2, 0.
        switch (testResult.getType()) {
            case 3: // error, kept for the exported report
                totalCount++;
                errorCount++;
                continuousFailCounter++;
                // testResults is public and may be null, so it is recreated before storing.
                if (testResults == null) {
                    testResults = new ArrayList<>();
                }
                testResults.add(testResult);
                break;
            case 0: // success
                totalCount++;
                successCount++;
                continuousFailCounter = 0;
                break;
            case 2: // warning
                totalCount++;
                exceptionCount++;
                continuousFailCounter++;
                break;
            default:
                break;
        }

        ZLogger.v(String.format(Locale.US, "totalCount=%d, errorCount=%d, continuousFailCounter=%d",
                getTotalCount(), getErrorCount(), getContinuousFailCounter()));
    }

    /**
     * The cast holds while testResults is an ArrayList, which every assignment in this class
     * creates; the list itself is returned.
     */
    public final ArrayList<TestResult> getTestResults() {
        return (ArrayList<TestResult>) testResults;
    }
}
