/*
 * Base class for spreadsheet reports of test runs, written with jxl. Subclasses build workbook and
 * sheet in createWorkbook and append rows through add, updating the shared counters and rowIndex
 * as they go. The expected order is startRecord, which clears counters and makes a fresh workbook,
 * then add for each item, then export, which writes and closes the workbook.
 */
package com.realsil.sdk.dfu.quality;

import com.realsil.sdk.core.logger.ZLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import app.util2.LogUtil;

public abstract class Report<T> {
    /**
     * Uses only underscores as separators, so the result can appear in a file name. SDF_2 is a
     * display form with a slash and a colon, and SDF_3 keeps only the year, month and day.
     */
    public static final SimpleDateFormat SDF = new SimpleDateFormat("MM_dd_HH_mm_ss", Locale.US);
    public static final SimpleDateFormat SDF_2 = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat SDF_3 = new SimpleDateFormat("yyyy_MM_dd", Locale.US);

    public WritableWorkbook workbook;
    public WritableSheet sheet;
    public int rowIndex;

    public int totalCount = 0;
    public int successCount = 0;//success
    public int exceptionCount = 0;//exception
    public int errorCount = 0;//error && fail
    public int continuousFailCounter = 0;

    public abstract void createWorkbook();

    public abstract void add(T item);

    public final int getTotalCount() {
        return totalCount;
    }

    public final int getSuccessCount() {
        return successCount;
    }

    public final int getExceptionCount() {
        return exceptionCount;
    }

    public final int getErrorCount() {
        return errorCount;
    }

    public final int getContinuousFailCounter() {
        return continuousFailCounter;
    }

    /**
     * Creates the workbook lazily if startRecord was never called. Write and close failures are
     * logged and swallowed, so the caller gets no signal that export failed.
     */
    public void export() {
        if (workbook == null) {
            createWorkbook();
        }

        if (workbook == null) {
            ZLogger.w("export failed, mWorkbook == null");
            return;
        }

        try {
            ZLogger.v("writing xls file...");
            try {
                workbook.write();
            } finally {
                // Runs even when write throws, so the file handle is released before the outer
                // catch logs the error.
                workbook.close();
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
        }
    }

    /**
     * Resets all five counters before createWorkbook replaces the workbook; rowIndex is not
     * touched here.
     */
    public void startRecord() {
        ZLogger.v("startRecord...");
        totalCount = 0;
        successCount = 0;
        exceptionCount = 0;//exception
        errorCount = 0;
        continuousFailCounter = 0;
        createWorkbook();
    }
}
