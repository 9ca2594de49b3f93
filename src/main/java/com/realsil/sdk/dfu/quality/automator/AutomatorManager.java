/*
 * Holds the fixed catalogue of OTA automator test cases, one list per chip family and bank layout,
 * and picks the ones that can run on a given device. copyTestFiles copies each case's .bin image
 * from the app assets into imageSavePath. hasLocalFile checks for that image, and
 * getExistTestCases uses it to keep only cases whose image is on storage. The copy must therefore
 * happen before the selection for asset-backed cases to appear. The state constants name the
 * automator's run stages, and parseState turns the OTA ones into display strings.
 */
package com.realsil.sdk.dfu.quality.automator;

import android.content.Context;

import app.util2.LogUtil;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.quality.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutomatorManager {

    public static final String BASE_IMAGE_PATH = "OTA/images/automator" + File.separator;
    /**
     * Resolved once when the class loads. Every lookup and copy target is built as imageSavePath +
     * case name + ".bin", and because this static is mutable, reassigning it redirects both
     * hasLocalFile and copyTestFiles.
     */
    public static String imageSavePath = FileUtils.getSavePath(BASE_IMAGE_PATH) + File.separator;
    /**
     * 未连接/未进入Test Case
     */
    public static final int STATE_INIT = 0x0000;
    /**
     * 正在连接设备
     */
    public static final int STATE_DEVICE_CONNECTING = 0x0100;
    /**
     * 连接成功
     */
    public static final int STATE_DEVICE_PREPARED = 0x0101;


    // Test Case进行中状态
    public static final int STATE_OTA_PROCESSING = 0x0200;
    // Test Case校验中状态
    public static final int STATE_OTA_CASE_VALIDATING = 0x0201;
    // 等待下一个Test Case
    public static final int STATE_OTA_CASE_PENDING = 0x0202;

    /**
     * 结束测试
     */
    public static final int STATE_ABORTED = 0x0800;

    /**
     * 导出到Excel
     */
    public static final int STATE_EXPORT_TO_EXCEL = 0x0400;


    /**
     * Case catalogues keyed by chip family and bank: getExistTestCases picks a B1 list when the
     * device reports bank enabled and a B0 list otherwise. The static block below fills them once,
     * and every caller shares them, so changing them changes all later selections.
     */
    public static final List<AutomatorCase> BEE1_B0 = new ArrayList<>();
    public static final List<AutomatorCase> BEE1_B1 = new ArrayList<>();
    public static final List<AutomatorCase> BBPRO_B0 = new ArrayList<>();
    public static final List<AutomatorCase> BBPRO_B1 = new ArrayList<>();
    public static final List<AutomatorCase> BEE2_B0 = new ArrayList<>();
    public static final List<AutomatorCase> BEE2_B1 = new ArrayList<>();

    static {
        // BEE1 B0
        BEE1_B0.add(new AutomatorCase(String.format("IC3_B0_M%02X", 2),true));
        // Each BEE1 list holds one main image, M02, followed by seven F images, F01 to F07, for
        // eight cases in all.
        for (int i = 0; i < 7; i++) {
            BEE1_B0.add(new AutomatorCase(String.format("IC3_B0_F%02X", i+1),true));
        }

        // BEE1 B1
        BEE1_B1.add(new AutomatorCase(String.format("IC3_B1_M%02X", 2),true));
        for (int i = 0; i < 7; i++) {
            BEE1_B1.add(new AutomatorCase(String.format("IC3_B1_F%02X", i+1),true));
        }

        // BBPRO B0
        for (int i = 0; i < 50; i++) {
            // Names use two-digit upper-case hex, so i = 0..49 gives M00..M09, M0A..M0F, M10 and
            // so on up to M31, not a decimal M49.
            BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_M%02X", i),true));
        }
        for (int i = 0; i < 3; i++) {
            BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_F%02X", i+1),true));
        }
        // F04 is built with the one-argument constructor, without the true flag the other entries
        // pass. getExistTestCases later reads that flag back through isSupported().
        BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_F%02X", 4)));
        // Starting at i = 5 and formatting i+1 gives F06 and F07.
        for (int i = 5; i < 7; i++) {
            BBPRO_B0.add(new AutomatorCase(String.format("IC4_B0_F%02X", i+1),true));
        }
        // BBPRO B1
        for (int i = 0; i < 50; i++) {
            BBPRO_B1.add(new AutomatorCase(String.format("IC4_B1_M%02X", i),true));
        }
        for (int i = 0; i < 7; i++) {
            BBPRO_B1.add(new AutomatorCase(String.format("IC4_B1_F%02X", i+1),true));
        }

        // BEE2 B0
        for (int i = 0; i < 23; i++) {
            // i = 0..22 yields M00..M16 in hex. Index 23 (0x17, M17) is added separately below
            // without the true flag, and 24..49 resumes at M18 and runs up to M31.
            BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_M%02X", i),true));
        }
        BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_M%02X", 23)));
        for (int i = 24; i < 50; i++) {
            BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_M%02X", i),true));
        }
        // The F images here start at F04, added without the flag, followed by F06 and F07 from the
        // loop below.
        BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_F%02X", 4)));
        for (int i = 5; i < 7; i++) {
            BEE2_B0.add(new AutomatorCase(String.format("IC5_B0_F%02X", i+1),true));
        }
        // BEE2 B1
        for (int i = 0; i < 23; i++) {
            BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_M%02X", i),true));
        }
        BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_M%02X", 23)));
        for (int i = 24; i < 50; i++) {
            BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_M%02X", i),true));
        }
        // This loop formats i without adding 1, so it gives F00 through F06.
        for (int i = 0; i < 7; i++) {
            BEE2_B1.add(new AutomatorCase(String.format("IC5_B1_F%02X", i),true));
        }
    }

    /**
     * Only checks that the file exists, not its size or content. For example, case IC4_B0_M0A is
     * looked up as imageSavePath + "IC4_B0_M0A.bin".
     */
    public static boolean hasLocalFile(AutomatorCase automatorCase) {
        File file = new File(imageSavePath + automatorCase.getName() + ".bin");
        return file.exists();
    }

    /**
     * Walks all six catalogues regardless of the connected device, so images for every family are
     * written under imageSavePath. The source is images/automator/<name>.bin in the assets and the
     * target keeps the same file name.
     */
    public static void copyTestFiles(Context context) {
        for (AutomatorCase case1 : BEE1_B0) {
            String fileName = case1.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false,
                    "images/automator/" + fileName,
                    imageSavePath + fileName);
        }
        for (AutomatorCase case1 : BEE1_B1) {
            String fileName = case1.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false,
                    "images/automator/" + fileName,
                    imageSavePath+ fileName);
        }
        for (AutomatorCase case1 : BBPRO_B0) {
            String fileName = case1.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false,
                    "images/automator/" + fileName,
                    imageSavePath + fileName);
        }
        for (AutomatorCase case1 : BBPRO_B1) {
            String fileName = case1.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false,
                    "images/automator/" + fileName,
                    imageSavePath + fileName);
        }
        for (AutomatorCase case1 : BEE2_B0) {
            String fileName = case1.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false,
                    "images/automator/" + fileName,
                    imageSavePath + fileName);
        }
        for (AutomatorCase case1 : BEE2_B1) {
            String fileName = case1.getName() + ".bin";
            FileUtils.copyFromAssetsToSdcard(context, false,
                    "images/automator/" + fileName,
                    imageSavePath + fileName);
        }
    }

    /**
     * Returns null when no device info is given or when icType is neither 4, 5 nor at most 3.
     * Otherwise the first pass adds a fresh AutomatorCase, with the same name and isSupported(),
     * for each catalogue case whose image exists. The second pass then appends the optional switch
     * cases, repeats the existing family cases when either switch flag is set, and ends with the
     * FFF and FFE cases if their images exist.
     */
    public static ArrayList<AutomatorCase> getExistTestCases(OtaDeviceInfo otaDeviceInfo,
                                                             boolean isOtaVersinoSwitchEnabled,
                                                             int priorityWorkMode,
                                                             boolean isWorkModeSwitchEnabled) {
        if (otaDeviceInfo == null) {
            ZLogger.w("please load device info first.");
            return null;
        }
        ZLogger.d(String.format(Locale.US, "isOtaVersinoSwitchEnabled=%b, priorityWorkMode=%d, isWorkModeSwitchEnabled=%b",
                isOtaVersinoSwitchEnabled,
                priorityWorkMode,
                isWorkModeSwitchEnabled));
        List<AutomatorCase> automatorCaseList = null;
        ArrayList<AutomatorCase> finalCases = new ArrayList<>();
        // Every icType of 3 or below, including 0, shares the BEE1 lists, while 4 and 5 are
        // matched exactly. Any other value leaves automatorCaseList null here, and the method
        // returns null further down.
        if (otaDeviceInfo.icType <= 3) {
            if (otaDeviceInfo.isBankEnabled()) {
                automatorCaseList = BEE1_B1;
            } else {
                automatorCaseList = BEE1_B0;
            }
        } else if (otaDeviceInfo.icType == 5) {
            if (otaDeviceInfo.isBankEnabled()) {
                automatorCaseList = BEE2_B1;
            } else {
                automatorCaseList = BEE2_B0;
            }
        } else if (otaDeviceInfo.icType == 4) {
            if (otaDeviceInfo.isBankEnabled()) {
                automatorCaseList = BBPRO_B1;
            } else {
                automatorCaseList = BBPRO_B0;
            }
        }
        // New objects are added rather than the catalogue entries, so the returned cases are
        // distinct from the shared static ones.
        if (automatorCaseList != null && automatorCaseList.size() > 0) {
            for (AutomatorCase automatorCase : automatorCaseList) {
                if (AutomatorManager.hasLocalFile(automatorCase)) {
                    finalCases.add(new AutomatorCase(automatorCase.getName(), automatorCase.isSupported()));
                }
            }
        }
        // The second pass repeats the family and bank dispatch, and every branch follows one
        // pattern. Example: icType 4, bank enabled, version switch on with specVersion 1,
        // work-mode switch off. The result is the existing BBPRO_B1 cases, then IC4_B1_F11 passed
        // to LogUtil.addAutomatorCase, then the existing BBPRO_B1 cases again, then IC4_B1_FFF and
        // IC4_B1_FFE if present.
        if (otaDeviceInfo.icType <= 3) {
            if (otaDeviceInfo.isBankEnabled()) {
                boolean unconditional = false;
                // The version switch picks F10 when specVersion is 0 and F11 for any other value.
                // It also marks that the family cases must be appended a second time.
                if (isOtaVersinoSwitchEnabled) {
                    unconditional = true;
                    if (otaDeviceInfo.specVersion == 0) {
                        LogUtil.addAutomatorCase("IC3_B1_F10", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC3_B1_F11", finalCases);
                    }
                }
                if (isWorkModeSwitchEnabled) {
                    // priorityWorkMode 0 selects F12, and every other value, negatives included,
                    // selects F13.
                    if (priorityWorkMode == 0) {
                        LogUtil.addAutomatorCase("IC3_B1_F12", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC3_B1_F13", finalCases);
                    }
                    unconditional = true;
                }
                // With either switch on, the existing family cases are appended again after the
                // switch cases, so each of them appears twice in the result.
                if (unconditional && BEE1_B1 != null && BEE1_B1.size() > 0) {
                    for (AutomatorCase automatorCase : BEE1_B1) {
                        if (AutomatorManager.hasLocalFile(automatorCase)) {
                            finalCases.add(new AutomatorCase(automatorCase.getName(), automatorCase.isSupported()));
                        }
                    }
                }
                // FFF and FFE belong to no catalogue and are added last. Each is added only if its
                // image exists, as the same one-argument instance that was checked.
                AutomatorCase case1 = new AutomatorCase("IC3_B1_FFF");
                if (AutomatorManager.hasLocalFile(case1)) {
                    finalCases.add(case1);
                }
                AutomatorCase case2 = new AutomatorCase("IC3_B1_FFE");
                if (AutomatorManager.hasLocalFile(case2)) {
                    finalCases.add(case2);
                }
            } else {
                // Same steps as the bank-enabled branch, using the IC3_B0 names and BEE1_B0.
                boolean unconditional = false;
                if (isOtaVersinoSwitchEnabled) {
                    unconditional = true;
                    if (otaDeviceInfo.specVersion == 0) {
                        LogUtil.addAutomatorCase("IC3_B0_F10", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC3_B0_F11", finalCases);
                    }
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        LogUtil.addAutomatorCase("IC3_B0_F12", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC3_B0_F13", finalCases);
                    }
                    unconditional = true;
                }
                if (unconditional && BEE1_B0 != null && BEE1_B0.size() > 0) {
                    for (AutomatorCase automatorCase : BEE1_B0) {
                        if (AutomatorManager.hasLocalFile(automatorCase)) {
                            finalCases.add(new AutomatorCase(automatorCase.getName(), automatorCase.isSupported()));
                        }
                    }
                }
                AutomatorCase case1 = new AutomatorCase("IC3_B0_FFF");
                if (AutomatorManager.hasLocalFile(case1)) {
                    finalCases.add(case1);
                }
                AutomatorCase case2 = new AutomatorCase("IC3_B0_FFE");
                if (AutomatorManager.hasLocalFile(case2)) {
                    finalCases.add(case2);
                }
            }
        } else if (otaDeviceInfo.icType == 5) {
            // icType 5 with bank enabled: same steps, using the IC5_B1 names and BEE2_B1.
            if (otaDeviceInfo.isBankEnabled()) {
                boolean unconditional = false;
                if (isOtaVersinoSwitchEnabled) {
                    unconditional = true;
                    if (otaDeviceInfo.specVersion == 0) {
                        LogUtil.addAutomatorCase("IC5_B1_F10", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC5_B1_F11", finalCases);
                    }
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        LogUtil.addAutomatorCase("IC5_B1_F12", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC5_B1_F13", finalCases);
                    }
                    unconditional = true;
                }
                if (unconditional && BEE2_B1 != null && BEE2_B1.size() > 0) {
                    for (AutomatorCase automatorCase : BEE2_B1) {
                        if (AutomatorManager.hasLocalFile(automatorCase)) {
                            finalCases.add(new AutomatorCase(automatorCase.getName(), automatorCase.isSupported()));
                        }
                    }
                }
                AutomatorCase case1 = new AutomatorCase("IC5_B1_FFF");
                if (AutomatorManager.hasLocalFile(case1)) {
                    finalCases.add(case1);
                }
                AutomatorCase case2 = new AutomatorCase("IC5_B1_FFE");
                if (AutomatorManager.hasLocalFile(case2)) {
                    finalCases.add(case2);
                }
            } else {
                // icType 5 without bank: IC5_B0 names and BEE2_B0.
                boolean unconditional = false;
                if (isOtaVersinoSwitchEnabled) {
                    unconditional = true;
                    if (otaDeviceInfo.specVersion == 0) {
                        LogUtil.addAutomatorCase("IC5_B0_F10", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC5_B0_F11", finalCases);
                    }
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        LogUtil.addAutomatorCase("IC5_B0_F12", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC5_B0_F13", finalCases);
                    }
                    unconditional = true;
                }
                if (unconditional && BEE2_B0 != null && BEE2_B0.size() > 0) {
                    for (AutomatorCase automatorCase : BEE2_B0) {
                        if (AutomatorManager.hasLocalFile(automatorCase)) {
                            finalCases.add(new AutomatorCase(automatorCase.getName(), automatorCase.isSupported()));
                        }
                    }
                }
                AutomatorCase case1 = new AutomatorCase("IC5_B0_FFF");
                if (AutomatorManager.hasLocalFile(case1)) {
                    finalCases.add(case1);
                }
                AutomatorCase case2 = new AutomatorCase("IC5_B0_FFE");
                if (AutomatorManager.hasLocalFile(case2)) {
                    finalCases.add(case2);
                }
            }
        } else if (otaDeviceInfo.icType == 4) {
            // icType 4 with bank enabled: IC4_B1 names and BBPRO_B1.
            if (otaDeviceInfo.isBankEnabled()) {
                boolean unconditional = false;
                if (isOtaVersinoSwitchEnabled) {
                    unconditional = true;
                    if (otaDeviceInfo.specVersion == 0) {
                        LogUtil.addAutomatorCase("IC4_B1_F10", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC4_B1_F11", finalCases);
                    }
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        LogUtil.addAutomatorCase("IC4_B1_F12", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC4_B1_F13", finalCases);
                    }
                    unconditional = true;
                }
                if (unconditional && BBPRO_B1 != null && BBPRO_B1.size() > 0) {
                    for (AutomatorCase automatorCase : BBPRO_B1) {
                        if (AutomatorManager.hasLocalFile(automatorCase)) {
                            finalCases.add(new AutomatorCase(automatorCase.getName(), automatorCase.isSupported()));
                        }
                    }
                }
                AutomatorCase case1 = new AutomatorCase("IC4_B1_FFF");
                if (AutomatorManager.hasLocalFile(case1)) {
                    finalCases.add(case1);
                }
                AutomatorCase case2 = new AutomatorCase("IC4_B1_FFE");
                if (AutomatorManager.hasLocalFile(case2)) {
                    finalCases.add(case2);
                }
            } else {
                // icType 4 without bank: IC4_B0 names and BBPRO_B0.
                boolean unconditional = false;
                if (isOtaVersinoSwitchEnabled) {
                    unconditional = true;
                    if (otaDeviceInfo.specVersion == 0) {
                        LogUtil.addAutomatorCase("IC4_B0_F10", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC4_B0_F11", finalCases);
                    }
                }
                if (isWorkModeSwitchEnabled) {
                    if (priorityWorkMode == 0) {
                        LogUtil.addAutomatorCase("IC4_B0_F12", finalCases);
                    } else {
                        LogUtil.addAutomatorCase("IC4_B0_F13", finalCases);
                    }
                    unconditional = true;
                }
                if (unconditional && BBPRO_B0 != null && BBPRO_B0.size() > 0) {
                    for (AutomatorCase automatorCase : BBPRO_B0) {
                        if (AutomatorManager.hasLocalFile(automatorCase)) {
                            finalCases.add(new AutomatorCase(automatorCase.getName(), automatorCase.isSupported()));
                        }
                    }
                }
                AutomatorCase case1 = new AutomatorCase("IC4_B0_FFF");
                if (AutomatorManager.hasLocalFile(case1)) {
                    finalCases.add(case1);
                }
                AutomatorCase case2 = new AutomatorCase("IC4_B0_FFE");
                if (AutomatorManager.hasLocalFile(case2)) {
                    finalCases.add(case2);
                }
            }
        } else {
            // Unknown chip types give null rather than an empty list, so callers must handle both
            // a null and an empty result.
            return null;
        }

        // The result is empty when no image file exists for the chosen family and neither switch
        // case nor FFF/FFE was added.
        return finalCases;
    }

    /**
     * Maps only STATE_ABORTED, STATE_OTA_CASE_PENDING, STATE_OTA_CASE_VALIDATING and
     * STATE_OTA_PROCESSING to localized strings. STATE_INIT, the two device states,
     * STATE_EXPORT_TO_EXCEL and any other value return null.
     */
    public static String parseState(Context context, int index) {
        String result = null;
        switch (index) {
            case AutomatorManager.STATE_ABORTED:
                result = context.getString(R.string.text_automator_state_aborted);
                break;
            case AutomatorManager.STATE_OTA_CASE_PENDING:
                result = context.getString(R.string.text_automator_state_case_pending);
                break;
            case AutomatorManager.STATE_OTA_CASE_VALIDATING:
                result = context.getString(R.string.text_automator_state_case_validating);
                break;
            case AutomatorManager.STATE_OTA_PROCESSING:
                result = context.getString(R.string.text_automator_state_ota_processing);
                break;
            default:
                break;
        }
        return result;
    }
}
