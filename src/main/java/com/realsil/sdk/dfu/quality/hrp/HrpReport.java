/*
 * Records the outcome of repeated firmware-update test runs as counters and as rows in an Excel
 * sheet written with the jxl library. A run calls reset with the current iteration, the limit and
 * the case, then startCase to mark that case as processing, then updateTestResult with each
 * result. updateTestResult sorts the result by type, raises the counters inherited from Report,
 * stamps the current case and appends one row through writeRow. writeRow creates the workbook on
 * first use, so the header row is written just before the first data row.
 */
package com.realsil.sdk.dfu.quality.hrp;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.quality.Report;
import com.realsil.sdk.dfu.quality.TestCase;
import com.realsil.sdk.dfu.quality.TestResult;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.util2.LogUtil;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public final class HrpReport extends Report<HrpCase> {
   /**
    * Relative report folder; createWorkbook resolves the same path through FileUtils.getSavePath.
    */
   public static final String BASE_EXPORT_PATH = "OTA/report/hrp";
   public static final com.realsil.sdk.dfu.quality.hrp.HrpReport.Companion Companion = new com.realsil.sdk.dfu.quality.hrp.HrpReport.Companion();
   /**
    * Iteration number and limit of the running test, set only by reset and exposed through
    * getters; neither value is checked against the other here.
    */
   public int currentTimes;
   public int maxTimes;
   /**
    * Case that startCase and updateTestResult act on; while it is null, both methods do nothing.
    */
   public HrpCase currentHrpCase;

   public final int getCurrentTimes() {
      return this.currentTimes;
   }

   public final int getMaxTimes() {
      return this.maxTimes;
   }

   public final HrpCase getCurrentHrpCase() {
      return this.currentHrpCase;
   }

   @Override
   public void add(HrpCase hrpCase) {
   }

   @Override
   public void createWorkbook() {
      // Each call makes a new file named from the current time formatted by SDF, as in <save
      // path>/<formatted time>.xls, so calling it again starts a separate workbook and sets
      // rowIndex back to 0.
      String exportPath = FileUtils.getSavePath("OTA/report/hrp");
      StringBuilder builder = new StringBuilder();
      builder.append(exportPath);
      builder.append(File.separator);
      builder.append(SDF.format(new Date()));
      builder.append(".xls");
      String filePath = builder.toString();
      LogUtil.logVerbose("initExcel ...", filePath);

      try {
         WritableWorkbook workbook = Workbook.createWorkbook(new File(filePath));
         this.workbook = workbook;
         // The header goes in row 0; writeRow increments rowIndex before writing, so data starts
         // at row 1.
         this.sheet = workbook.createSheet("Automator Test", 0);
         this.rowIndex = 0;
         if (this.sheet != null) {
            WritableSheet writableSheet = this.sheet;
            // Eight header columns, indexes 0 to 7, in the same order as the cells writeRow writes
            // for each data row.
            writableSheet.addCell(new jxl.write.Label(0, this.rowIndex, "序号"));
            writableSheet.addCell(new jxl.write.Label(1, this.rowIndex, "固件"));
            writableSheet.addCell(new jxl.write.Label(2, this.rowIndex, "升级方式"));
            writableSheet.addCell(new jxl.write.Label(3, this.rowIndex, "状态"));
            writableSheet.addCell(new jxl.write.Label(4, this.rowIndex, "版本检查"));
            writableSheet.addCell(new jxl.write.Label(5, this.rowIndex, "Bank检查"));
            writableSheet.addCell(new jxl.write.Label(6, this.rowIndex, "测试结果"));
            writableSheet.addCell(new jxl.write.Label(7, this.rowIndex, "更新时间"));
         }

         ZLogger.d("initExcel complete");
      } catch (IOException e) {
         e.printStackTrace();
      } catch (WriteException e) {
         e.printStackTrace();
      }

   }

   /**
    * Appends one data row for the case and result, and creates the workbook first if no sheet
    * exists yet.
    */
   public final void writeRow(HrpCase hrpCase, TestResult testResult) {
      if (hrpCase == null) {
         ZLogger.w("HrpCase == null");
      } else {
         if (this.sheet == null) {
            this.createWorkbook();
         }

         if (this.sheet != null) {
            try {
               DfuConfig dfuConfig = testResult.getDfuConfig();
               // Worked example: after the header, rowIndex is 0; the first call moves it to 1 and
               // writes serial "0", and the second writes serial "1" in row 2.
               ++this.rowIndex;
               WritableSheet writableSheet = this.sheet;
               writableSheet.addCell(new jxl.write.Label(0, this.rowIndex, String.valueOf(this.rowIndex - 1)));
               writableSheet.addCell(new jxl.write.Label(1, this.rowIndex, hrpCase.getName()));
               String cellText;
               jxl.write.Label otaModeLabel;
               // Without a DFU config, the mode column shows "--" instead of the mode parsed from
               // the OTA work mode.
               if (dfuConfig != null) {
                  cellText = DfuConstants.parseOtaMode(dfuConfig.getOtaWorkMode());
                  otaModeLabel = new jxl.write.Label(2, this.rowIndex, cellText);
               } else {
                  otaModeLabel = new jxl.write.Label(2, this.rowIndex, "--");
               }

               writableSheet.addCell(otaModeLabel);
               writableSheet.addCell(new jxl.write.Label(3, this.rowIndex, hrpCase.getStateCaption()));
               // The version and bank columns each read "Conflict" when the matching flag is set,
               // and "OK" otherwise.
               boolean versionConflict = testResult.isVersionConflict();
               String versionText = "Conflict";
               if (!versionConflict) {
                  versionText = "OK";
               }

               writableSheet.addCell(new jxl.write.Label(4, this.rowIndex, versionText));
               cellText = "OK";
               if (testResult.isBankConflict()) {
                  cellText = "Conflict";
               }

               writableSheet.addCell(new jxl.write.Label(5, this.rowIndex, cellText));
               writableSheet.addCell(new jxl.write.Label(6, this.rowIndex, testResult.getMessage()));
               // The update time comes from the case, which updateTestResult stamps just before
               // calling here.
               writableSheet.addCell(new jxl.write.Label(7, this.rowIndex, SDF_2.format(hrpCase.getUpdateDate())));
            } catch (WriteException e) {
               e.printStackTrace();
               ZLogger.e(e.toString());
            } catch (Exception e) {
               LogUtil.logException(e);
            }
         } else {
            ZLogger.d("mSheet == null");
         }

      }
   }

   /**
    * Stores the iteration state; an iteration of 1 or less, which includes 0 and negative values,
    * also calls startRecord.
    */
   public final void reset(int currentTimes, int maxTimes, HrpCase hrpCase) {
      this.currentTimes = currentTimes;
      this.maxTimes = maxTimes;
      this.currentHrpCase = hrpCase;
      if (this.currentTimes <= 1) {
         this.startRecord();
      }

   }

   /**
    * Marks the current case as processing and drops its previous result, so the outcome of an
    * earlier run is not shown during this one.
    */
   public final void startCase() {
      TestCase testCase = this.currentHrpCase;
      if (testCase != null) {
         testCase.setState(TestCase.STATE_PROCESSING);
         testCase.setTestResult(null);
      }

   }

   /**
    * A null result or a missing current case leaves everything untouched, and the counter log
    * below is skipped as well.
    */
   public final void updateTestResult(TestResult testResult) {
      if (testResult == null) {
         return;
      }

      if (this.currentHrpCase == null) {
         return;
      }

      ZLogger.d(testResult.toString());
      TestCase testCase;
      // Types 0, 1 and 2 or 3 set the case to pass, exception and fail. Each adds one to
      // totalCount and to the matching counter, stamps the case and writes a row. Any other type
      // only reaches the log below.
      switch (testResult.getType()) {
         case 1:
            this.totalCount = this.getTotalCount() + 1;
            this.exceptionCount = this.getExceptionCount() + 1;
            testCase = this.currentHrpCase;
            testCase.setState(TestCase.STATE_EXCEPTION);
            testCase.setTestResult(testResult);
            testCase.setUpdateDate(new Date());
            this.writeRow(this.currentHrpCase, testResult);
            break;
         case 2:
         case 3:
            // A type 2 or 3 result with code 4128 is ignored: no counter changes, no state change
            // and no row.
            if (testResult.getCode() != 4128) {
               this.totalCount = this.getTotalCount() + 1;
               this.errorCount = this.getErrorCount() + 1;
               testCase = this.currentHrpCase;
               testCase.setState(TestCase.STATE_FAIL);
               testCase.setTestResult(testResult);
               testCase.setUpdateDate(new Date());
               this.writeRow(this.currentHrpCase, testResult);
            }
            break;
         case 0:
            this.totalCount = this.getTotalCount() + 1;
            this.successCount = this.getSuccessCount() + 1;
            testCase = this.currentHrpCase;
            testCase.setState(TestCase.STATE_PASS);
            testCase.setTestResult(testResult);
            testCase.setUpdateDate(new Date());
            this.writeRow(this.currentHrpCase, testResult);
            break;
         default:
      }

      // Locale.US keeps the digits in the log line the same whatever the device locale is.
      Locale locale = Locale.US;
      String format = "totalCount=%d, errorCount=%d, continuousFailCounter=%d";
      Object[] args = new Object[]{this.getTotalCount(), this.getErrorCount(), this.getContinuousFailCounter()};
      String message = String.format(locale, format, Arrays.copyOf(args, args.length));
      ZLogger.v(message);
   }

   public static final class Companion {
      public Companion() {
      }
   }
}
