/*
 * Runs a repeated firmware-update pressure test. Each device is first reached over classic
 * Bluetooth through BeeProManager and is then updated over LE through GattDfuAdapter. After a
 * classic device is picked, beeCallback and checkState watch the link and find the LE address,
 * then post message 16 to handleMessageImpl, which can scan for the LE device, connect to it or
 * start startOtaProcess. dfuHelperCallback turns progress and errors into TestResult values for
 * handleAutoTestResult. That method either posts scheduleRunnable for the next cycle, waits for
 * EVB correction or ends the test. All these steps share the inherited fields state,
 * mSelectedDevice, mDeviceLeAddr, otaDeviceInfo, binInfo, aborted, mReconTimes and assistantFlag.
 */
package com.realsil.sdk.dfu.quality.pressure.v1

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.BumblebeeCallback
import com.realsil.sdk.bbpro.model.DeviceInfo
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord
import com.realsil.sdk.core.logger.WriteLog
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.DfuException
import com.realsil.sdk.dfu.image.FirmwareLoaderX
import com.realsil.sdk.dfu.image.LoadParams
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.quality.R
import com.realsil.sdk.dfu.quality.TestResult
import com.realsil.sdk.dfu.quality.pressure.TestResultView
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.support.settings.SettingsActivity
import com.realsil.sdk.dfu.support.settings.SettingsHelper
import com.realsil.sdk.dfu.support.view.MessageView
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.GattDfuAdapter
import com.realsil.sdk.support.scanner.LegacyScannerActivity
import com.realsil.sdk.support.view.SettingsItem
import listener.NoDoubleClickListener
import kotlin.math.min

/**
 * Binds the generic pressure activity to GattDfuAdapter. The BeeProManager and GattDfuAdapter
 * instances are created lazily by their getters, and each getter registers this activity's
 * callback exactly once.
 */
class BBProGattPresureActivity : BBProPressureActivity<GattDfuAdapter>() {
    private var toolbar: Toolbar? = null
    /**
     * Cleared by triggerBleAdvertise and set only when onAckReceived reports opcode 4. onError
     * reads it to choose TestResult type 3 or type 2 for error codes 256 and 265.
     */
    private var ackReceived: Boolean = false
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. It carries the delayed LE connect and OTA start, and onDestroy clears
     * every callback it holds.
     */
    private val uiHandler = Handler()
    /**
     * Built in initScanPresenter. The non-null assertions used across this class assume that
     * method has already run. One presenter serves both the classic-address and the LE-address
     * scan states.
     */
    private var scanPresenter: LeScannerPresenter? = null

    /**
     * Sends each non-null scanned device to onNewDeviceScanned. Scan state changes go to
     * notifyScanStateChaned only while the presenter is not scanning.
     */
    private val scannerCallback: ScannerCallback = object : ScannerCallback() {
        override fun onNewDevice(device: ExtendedBluetoothDevice?) {
            super.onNewDevice(device)
            if (device != null) {
                onNewDeviceScanned(device.device)
            }
        }

        override fun onScanStateChanged(state: Int) {
            super.onScanStateChanged(state)
            // The check on isScanning means notifyScanStateChaned runs only when a scan has ended,
            // whether it timed out or was stopped, so that method can treat the end as a timeout.
            if (!scanPresenter!!.isScanning) {
                notifyScanStateChaned(state)
            }
        }
    }

    /**
     * Registered once by getBeeProManager and removed in onDestroy. Connection and service changes
     * both funnel into checkState.
     */
    private val beeCallback: BumblebeeCallback = object : BumblebeeCallback() {
        override fun onAckReceived(opcode: Int, status: Byte) {
            super.onAckReceived(opcode, status)
            // Only an acknowledgement for opcode 4 counts. Other opcodes leave ackReceived as it
            // is.
            if (opcode == 4) {
                ackReceived = true
            }
        }

        override fun onConnectionStateChanged(device: BluetoothDevice, connectType: Int, state: Int) {
            super.onConnectionStateChanged(device, connectType, state)
            ZLogger.v("device:" + device.address + ", connectType=" + connectType + ", state=" + state)
            checkState()
        }

        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo, opcode: Int) {
            super.onDeviceInfoChanged(deviceInfo, opcode)
            // Opcode 4 device info calls syncData(0) and posts message 16 with true. Only the true
            // flag lets handleMessageImpl start an LE scan; checkState posts 16 with false.
            if (opcode == 4) {
                beeProManager.syncData(0)
                sendMessage(16, true)
            }
        }

        override fun onServiceConnectionStateChanged(status: Boolean) {
            super.onServiceConnectionStateChanged(status)
            ZLogger.d("onServiceConnectionStateChanged, status=$status")
            checkState()
        }
    }

    /**
     * Registered through getDfuHelper and dfuHelper.initialize. Every UI change it makes is posted
     * with runOnUiThread, because the adapter may call it on another thread.
     */
    private val dfuHelperCallback: DfuAdapter.DfuHelperCallback = object : DfuAdapter.DfuHelperCallback() {
        override fun onError(type: Int, errorCode: Int) {
            runOnUiThread {
                try {
                    cancelProgressBar()
                    val message = DfuHelperImpl.parseError(
                        applicationContext,
                        type,
                        errorCode
                    )
                    // Errors 256 and 265 become type 3 if an opcode-4 acknowledgement arrived
                    // since the last advertising trigger, and type 2 if not. Every other error
                    // code is type 3. handleAutoTestResult stops on type 2 only if
                    // isAutoTestStopWithException is set, and on type 3 only if
                    // isAutoTestStopWithError is set.
                    if (errorCode == 256 || errorCode == 265) {
                        if (ackReceived) {
                            handleDfuError(TestResult(3, errorCode, message))
                        } else {
                            handleDfuError(TestResult(2, errorCode, message))
                        }
                    } else {
                        handleDfuError(TestResult(3, errorCode, message))
                    }
                } catch (e: Exception) {
                    // Any exception from parsing or result handling is logged, so it does not
                    // escape the UI-thread runnable.
                    ZLogger.e(e.toString())
                }
            }
        }

        override fun onProcessStateChanged(process: Int, throughput: Throughput) {
            super.onProcessStateChanged(process, throughput)
            // Outside OTA, process updates are only logged together with the current state.
            if (!isOtaProcessing) {
                val logMessage = String.format(
                    ">>igore onProcessStateChanged when " +
                            "mstate= 0x%04X",
                    state
                )
                ZLogger.v(logMessage)
                return
            }
            runOnUiThread {
                cancelProgressBar()
                // Stored so that onProgressChanged can tell when process 521 is active and show
                // the file counter.
                mProcessState = process
                val message = getString(
                    DfuHelperImpl.getProgressStateResId(
                        process
                    )
                )
                when (process) {
                    // Process 258 records the activation time and reports a type 0 result, so
                    // handleAutoTestResult posts scheduleRunnable after mWaitActiveTime.
                    // restartLog gets the negation of the isSavePressureSuccessLog preference.
                    258 -> {
                        calcuActiveImageTime()
                        updateMessageView(message)
                        if (isOtaProcessing) {
                            handleAutoTestResult(TestResult(0, 0, message))
                            WriteLog.getInstance().restartLog(!QualityPrefHelper.getInstance()!!
                                .isSavePressureSuccessLog)
                        }
                    }

                    521 -> {
                        updateMessageView(message)
                    }

                    // These four processes trigger BLE advertising again, which also clears
                    // ackReceived.
                    515, 516, 519, 520 -> {
                        updateMessageView(message)
                        triggerBleAdvertise()
                    }

                    else -> updateMessageView(message)
                }
            }
        }

        // Ignored outside OTA like onProcessStateChanged. Otherwise it sets the total progress
        // and, while process 521 is active, replaces the message with a per-file counter.
        override fun onProgressChanged(progressInfo: DfuProgressInfo) {
            super.onProgressChanged(progressInfo)
            if (!isOtaProcessing) {
                val logMessage = String.format(
                    ">>igore onProcessStateChanged when " +
                            "mstate= 0x%04X",
                    state
                )
                ZLogger.v(logMessage)
                return
            }
            runOnUiThread {
                mDfuProgressInfo = progressInfo
                updateMessageView(progressInfo.totalProgress)
                if (mProcessState == 521) {
                    // The shown index is clamped to maxFileCount. For example, currentFileIndex 1
                    // with maxFileCount 3 shows 2 of 3, and index 3 with count 3 shows 3 of 3
                    // rather than 4.
                    val message = getString(
                        R.string.rtk_dfu_state_ota_send_file,
                        min(
                            progressInfo.currentFileIndex + 1,
                            progressInfo.maxFileCount
                        ), progressInfo.maxFileCount
                    )
                    updateMessageView(message)
                }
            }
        }

        override fun onStateChanged(dfuState: Int) {
            super.onStateChanged(dfuState)
            runOnUiThread {
                when (dfuState) {
                    // State 535 only triggers advertising again.
                    535 -> {
                        triggerBleAdvertise()
                    }

                    // State 527 copies the helper's otaDeviceInfo and posts process-state message
                    // 4. checkStatus can then enable the work-mode item, and the upload button
                    // once binInfo is also loaded.
                    527 -> {
                        cancelProgressBar()
                        ZLogger.v("onTargetInfoChanged...")
                        otaDeviceInfo = dfuHelper.otaDeviceInfo
                        sendProcessStateMessage(4)
                    }

                    // Outside OTA these states clear otaDeviceInfo. Upload stays disabled until
                    // 527 supplies the info again.
                    4097, 4098 -> {
                        if (!isOtaProcessing) {
                            // reset TargetInfo
                            otaDeviceInfo = null
                            sendProcessStateMessage(4)
                        }
                    }
                }
            }
        }
    }

    /**
     * Read-only view of toolbar. setMToolbar replaces the backing field.
     */
    val mToolbar: Toolbar?
        get() = toolbar

    /**
     * Maps the classic connection state to the next step. State 0 counts a disconnect in
     * assistantFlag, whose parity later picks the key action in message 1. State 512 resets the
     * count and moves on once an LE address is known. Every other state is only logged.
     */
    private fun checkState() {
        try {
            val connState = beeProManager.connState
            ZLogger.d(
                String.format(
                    "connState: 0x%04X, mState= 0x%04X",
                    connState,
                    state
                )
            )
            if (connState == 0) {
                assistantFlag++
                when (state) {
                    // In states 2052 and 2050 a classic disconnect is treated as an EVB-correction
                    // timeout, which starts the counted reconnect. In any other state, message 9
                    // just closes the progress bar and refreshes the panel.
                    2052 -> onEvbCorrectionTimeout()
                    2050 -> onEvbCorrectionTimeout()
                    else -> sendProcessStateMessage(9)
                }
            } else if (connState == 512) {
                // Connected, so the disconnect count starts again. If the next disconnect raises
                // it to 1, message 1 calls resetEvb because 1 is odd.
                assistantFlag = 0
                if (TextUtils.isEmpty(mDeviceLeAddr)) {
                    mDeviceLeAddr = beeProManager.deviceLeAddr
                }
                // When the manager has no LE address yet, only the leAddr getter is called.
                // mDeviceLeAddr stays empty and message 16 is not posted from here.
                if (TextUtils.isEmpty(mDeviceLeAddr)) {
                    ZLogger.d("need to load le addr")
                    beeProManager.leAddr
                } else {
                    ZLogger.d("mDeviceLeAddr=$mDeviceLeAddr")
                    sendMessage(16, false)
                }
            } else {
                ZLogger.d("ignore state: $connState")
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * Also shows the new mode's name in the work-mode item.
     */
    override fun changeWorkMode(mode: Int) {
        super.changeWorkMode(mode)
        val workModeView =
            findViewById<SettingsItem>(R.id.mWorkModeView)
        workModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(mode)))
    }

    /**
     * Rebuilds the panel from the current fields, and may load the firmware image. Green marks a
     * connected device, known target info or a loaded image. Grey marks an absent item, and red
     * marks a failed load. All failures are logged and do not reach the caller.
     */
    override fun checkStatus() {
        try {
            if (mSelectedDevice != null) {
                findViewById<SettingsItem>(R.id.mDeviceView)
                    .setSubTitle(
                        java.lang.String.format(
                            "%s/%s",
                            mSelectedDevice!!.name,
                            mSelectedDevice!!.address
                        )
                    )
                if (beeProManager.isConnected) {
                    findViewById<SettingsItem>(R.id.mDeviceView)
                        .setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_green_500
                            )
                        )
                } else {
                    findViewById<SettingsItem>(R.id.mDeviceView)
                        .setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_grey_500
                            )
                        )
                }
                findViewById<SettingsItem>(R.id.mLeAddrView)
                    .setSubTitle(mDeviceLeAddr)
                if (otaDeviceInfo != null) {
                    findViewById<SettingsItem>(R.id.mLeAddrView)
                        .setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_green_500
                            )
                        )
                    findViewById<SettingsItem>(R.id.mWorkModeView)
                        .setSubTitle(
                            getString(
                                DfuHelperImpl.getWorkModeNameResId(
                                    dfuConfig.otaWorkMode
                                )
                            )
                        )
                } else {
                    findViewById<SettingsItem>(R.id.mLeAddrView)
                        .setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_grey_500
                            )
                        )
                    findViewById<SettingsItem>(R.id.mWorkModeView)
                        .setSubTitle(null)
                }
            } else {
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTitle(null)
                findViewById<SettingsItem>(R.id.mDeviceView)
                    .setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_grey_500
                        )
                    )
                findViewById<SettingsItem>(R.id.mLeAddrView).setSubTitle(null)
                findViewById<SettingsItem>(R.id.mLeAddrView)
                    .setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_grey_500
                        )
                    )
            }
            // pendingMessage is used as the firmware file path. An empty path drops any loaded
            // image info.
            if (TextUtils.isEmpty(pendingMessage)) {
                binInfo = null
                findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(null)
            } else {
                // binInfo is loaded only while it is null. A later change to otaDeviceInfo or to
                // the check flags has no effect until binInfo is cleared.
                if (binInfo == null) {
                    try {
                        binInfo = FirmwareLoaderX.loadImageBinInfo(
                            LoadParams.Builder().setFilePath(pendingMessage)
                                .setOtaDeviceInfo(otaDeviceInfo)
                                .setSectionSizeCheckEnabled(dfuConfig.isSectionSizeCheckEnabled)
                                .setIcCheckEnabled(dfuConfig.isIcCheckEnabled)
                                .setVersionCheckEnabled(dfuConfig.isVersionCheckEnabled)
                                .build()
                        )
                        // dfuConfig.filePath is set only after a successful load. A null result or
                        // a DfuException leaves the previous path in dfuConfig.
                        if (binInfo != null) {
                            dfuConfig.filePath = pendingMessage
                            findViewById<SettingsItem>(R.id.mFilePathView)
                                .setSubTitle(
                                    dfuConfig.filePath
                                )
                            findViewById<SettingsItem>(R.id.mFilePathView)
                                .setSubTextColor(
                                    ContextCompat.getColor(
                                        applicationContext,
                                        R.color.material_green_500
                                    )
                                )
                        } else {
                            findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(null)
                            findViewById<SettingsItem>(R.id.mFilePathView)
                                .setSubTextColor(
                                    ContextCompat.getColor(
                                        applicationContext,
                                        R.color.material_red_500
                                    )
                                )
                        }
                    } catch (e: DfuException) {
                        e.printStackTrace()
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(e.message)
                        findViewById<SettingsItem>(R.id.mFilePathView)
                            .setSubTextColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.material_red_500
                                )
                            )
                    }
                }
            }
            // During OTA only Stop is visible. Otherwise Upload is visible and is enabled only
            // when otaDeviceInfo and binInfo are both non-null.
            if (isOtaProcessing) {
                (findViewById<View>(R.id.btnUpload) as Button).visibility = View.GONE
                (findViewById<View>(R.id.btnStop) as Button).visibility = View.VISIBLE
            } else {
                findViewById<MessageView>(R.id.mMessageView).setProgress(null)
                (findViewById<View>(R.id.btnUpload) as Button).visibility = View.VISIBLE
                (findViewById<View>(R.id.btnStop) as Button).visibility = View.GONE
                (findViewById<View>(R.id.btnUpload) as Button).isEnabled =
                    otaDeviceInfo != null && binInfo != null
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * Disconnects the classic link before opening the scanner, so the next pick starts without a
     * connection. The scanner requires named devices, and request code 0x24 identifies its result.
     */
    fun clickTargetInfo() {
        if (isOtaProcessing) {
            warnOtaProcessing()
        } else {
            findViewById<MessageView>(R.id.mMessageView).setMessage(null)
            beeProManager.disconnect()
            val scannerParams = ScannerParams(32)
            scannerParams.setNameNullable(false)
            val intent = Intent(this, LegacyScannerActivity::class.java)
            intent.putExtra("scannerParams", scannerParams)
            startActivityForResult(intent, 0x24)
        }
    }

    /**
     * Copies the flow-control switch, the flow-control interval and the IC-check flag from
     * SettingsHelper into mDfuConfig. startOtaProcess calls it on every run, so settings changes
     * take effect on the next cycle.
     */
    fun configureDfuConfig() {
        mDfuConfig.setFlowControlEnabled(
            SettingsHelper.getInstance()!!.isDfuFlowControlEnabled
        )
        mDfuConfig.setFlowControlInterval(
            SettingsHelper.getInstance()!!.dfuFlowControlInterval
        )
        mDfuConfig.setIcCheckEnabled(SettingsHelper.getInstance()!!.isDfuChipTypeCheckEnabled)
    }

    /**
     * Shows a progress bar with a 120 s timeout (120 * 1000 ms) and asks the classic side to
     * advertise. The LE connect is posted 2000 ms later on uiHandler, which onDestroy clears.
     */
    fun connectLeDevice(device: BluetoothDevice) {
        notifyProcessStateChanged(STATE_OTA_CONNECTING_LE)
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.address), 120 * 1000)
        ZLogger.v("attempt to connect le device:" + device.address)
        triggerBleAdvertise()
        uiHandler.postDelayed(Runnable {
            dfuHelper.connectDevice(
                device.address,
                false,
                4
            )
        }, 2000)
    }

    /**
     * Counts one classic reconnect attempt per call. An abort or a missing device ends the test
     * first. Calls 1, 3 and 4 wait 500 ms and reconnect. Call 2 waits for EVB correction instead
     * when the key assistant is enabled. Call 5 reports the limit of 4 as a type 2 error.
     */
    override fun onEvbCorrectionTimeout() {
        notifyProcessStateChanged(STATE_OTA_RECONNECTING_BREDR)
        // The scan is stopped on every call, including one from onNewDeviceScanned after the
        // classic device was found, so no further scan results arrive.
        scanPresenter!!.stopScan()
        if (aborted) {
            val message = getString(R.string.rtk_toast_pressure_aborted)
            notifyTestError(
                2,
                TestResult(1, message)
            )
            return
        }
        if (mSelectedDevice == null) {
            aborted = true
            notifyTestError(
                2,
                TestResult(2, "selected device is null")
            )
            return
        }
        mReconTimes++
        ZLogger.v("mReconTimes=$mReconTimes")
        if (mReconTimes > 4) {
            notifyTestError(
                2,
                TestResult(
                    2,
                    "reconnect br/edr times exceed to max: 4"
                )
            )
        } else {
            if (mReconTimes == 2) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
                    waitForEvbCorrection()
                } else {
                    try {
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    val beeError = beeProManager.connect(mSelectedDevice)
                    // A non-zero BeeError code ends the test with a type 2 error carrying the
                    // manager's message.
                    if (beeError.code != 0) {
                        notifyTestError(
                            2,
                            TestResult(2, beeError.message)
                        )
                    }
                }
            } else {
                try {
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                val beeError = beeProManager.connect(mSelectedDevice)
                if (beeError.code != 0) {
                    notifyTestError(
                        2,
                        TestResult(2, beeError.message)
                    )
                }
            }
        }
    }

    /**
     * Fetches the manager once and registers beeCallback only at that time, so the callback is
     * never added twice.
     */
    override fun getBeeProManager(): BeeProManager {
        if (mBeeProManager == null) {
            mBeeProManager = BeeProManager.getInstance(this)
            mBeeProManager!!.addManagerCallback(beeCallback)
        }
        return mBeeProManager!!
    }

    fun setMToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
    }

    /**
     * Refreshes the result view, then ends the test if it was aborted or no device is selected.
     * Type 0 starts the wait for the new image. Types 2 and 3 may stop the test according to their
     * preferences. Every other non-zero type, such as an abort, goes on to EVB correction or
     * completion.
     */
    override fun handleAutoTestResult(testResult: TestResult) {
        super.handleAutoTestResult(testResult)
        findViewById<TestResultView>(R.id.mTestResultView).refresh(testReport)
        if (aborted) {
            ZLogger.w(true, "auto test already aborted")
            onTestCompleted()
            return
        }
        if (mSelectedDevice == null) {
            ZLogger.w(true, "mSelectedDevice == null")
            onTestCompleted()
            return
        }

        // reset reconnect times
        mReconTimes = 0
        // A successful cycle clears assistantFlag and posts scheduleRunnable after mWaitActiveTime
        // milliseconds. This happens while the state is STATE_OTA_WAIT_ACTIVE_IMAGE.
        if (testResult.type == 0) {
            checkStatus()
            notifyProcessStateChanged(STATE_OTA_WAIT_ACTIVE_IMAGE)

            assistantFlag = 0
            ZLogger.d("wait image to active for: $mWaitActiveTime")
            scheduleHandler.postDelayed(scheduleRunnable, mWaitActiveTime.toLong())
        } else {
            if (testResult.type == 2) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestStopWithException) {
                    ZLogger.w(true, "stop with exception to analysis")
                    // Stopping on a type 2 or type 3 result disconnects the classic link before
                    // completing, so the device stays in its failed state.
                    beeProManager.disconnect()
                    onTestCompleted()
                    return
                }
            }
            if (testResult.type == 3) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestStopWithError) {
                    ZLogger.w(true, "stop with error to analysis")
                    beeProManager.disconnect()
                    onTestCompleted()
                    return
                }
            }
            checkStatus()
            // Unless the test stopped on an error, a failure waits for EVB correction when the key
            // assistant is enabled and ends the test when it is not.
            if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
                waitForEvbCorrection()
            } else {
                onTestCompleted()
            }
        }
    }

    /**
     * During OTA an error counts as a failed cycle and the log restarts. Outside OTA the panel is
     * refreshed and the report is exported.
     */
    override fun handleDfuError(testResult: TestResult) {
        super.handleDfuError(testResult)
        findViewById<MessageView>(R.id.mMessageView).setMessage(testResult.message)
        if (isOtaProcessing) {
            handleAutoTestResult(testResult)
            WriteLog.getInstance().restartLog()
        } else {
            checkStatus()
            exportTestReport()
        }
    }

    /**
     * Message 1 shows the key assistant's connection state and may press a key. Message 9
     * refreshes the panel, message 16 decides the next step once the LE address is known, and
     * message 10 connects over LE.
     */
    override fun handleMessageImpl(msg: Message) {
        super.handleMessageImpl(msg)
        when (msg.what) {
            1 -> {
                val state = keyAssistantConnectionState
                ZLogger.d(String.format("key assistent' state =0x%04X", state))
                // Both 0x300 bits are tested first, so any state with 0x100 and 0x200 together
                // stops here. Only exactly 773 (0x305) counts as connected. Larger values show as
                // not supported. A value such as 0x304 shows as connecting.
                if ((state and 0x300) == 0x300) {
                    if (state == 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView)
                            .setSubTitle(getString(R.string.rtk_dfu_connection_state_connected))
                        findViewById<SettingsItem>(R.id.mKeyAssistantView)
                            .setSubTextColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.material_green_500
                                )
                            )
                        // An even assistantFlag enables pairing mode and an odd one resets the
                        // EVB. A failed key press ends the test with a type 2 error.
                        if (assistantFlag % 2 == 0) {
                            if (!enableEvb2PairMode()) {
                                notifyTestError(
                                    2,
                                    TestResult(2, "press key failed")
                                )
                            }
                        } else {
                            if (!resetEvb()) {
                                notifyTestError(
                                    2,
                                    TestResult(2, "press key failed")
                                )
                            }
                        }
                    } else if (state > 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView)
                            .setSubTitle(getString(R.string.rtk_dfu_connection_state_not_supported))
                        findViewById<SettingsItem>(R.id.mKeyAssistantView)
                            .setSubTextColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.material_red_500
                                )
                            )
                    } else {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView)
                            .setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting))
                        findViewById<SettingsItem>(R.id.mKeyAssistantView)
                            .setSubTextColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.material_orange_500
                                )
                            )
                    }
                } else if ((state and 0x400) == 0x400) {
                    notifyTestError(
                        2,
                        TestResult(2, "key assistant not ready")
                    )
                    findViewById<SettingsItem>(R.id.mKeyAssistantView)
                        .setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnecting))
                    findViewById<SettingsItem>(R.id.mKeyAssistantView)
                        .setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_orange_500
                            )
                        )
                } else if ((state and 0x200) == 0x200) {
                    notifyTestError(
                        2,
                        TestResult(2, "key assistant not ready")
                    )
                    findViewById<SettingsItem>(R.id.mKeyAssistantView)
                        .setSubTitle(getString(R.string.rtk_dfu_connection_state_connecting))
                    findViewById<SettingsItem>(R.id.mKeyAssistantView)
                        .setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_orange_500
                            )
                        )
                } else if ((state and 0x100) == 0x100 || (state and 0x101) == 0x101) {
                    findViewById<SettingsItem>(R.id.mKeyAssistantView)
                        .setSubTitle(getString(R.string.rtk_dfu_connection_state_disconnected))
                    findViewById<SettingsItem>(R.id.mKeyAssistantView)
                        .setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_grey_500
                            )
                        )
                    if (isOtaProcessing) {
                        val error = getString(R.string.rtk_toast_pressure_key_assistant_disconnected)
                        handleAutoTestResult(TestResult(3, error))
                    }
                }
            }

            9 -> {
                cancelProgressBar()
                checkStatus()
            }

            // While the state is STATE_OTA_RECONNECTING_BREDR, a known LE address starts OTA at
            // once. In other states without bit 0x800, a message flagged true triggers advertising
            // and a 30 s LE scan.
            16 -> {
                if (TextUtils.isEmpty(mDeviceLeAddr)) {
                    mDeviceLeAddr = beeProManager.deviceLeAddr
                }
                ZLogger.v("mstate= $state, mDeviceLeAddr= $mDeviceLeAddr")
                checkStatus()
                if (!TextUtils.isEmpty(mDeviceLeAddr)) {
                    if (state == STATE_OTA_RECONNECTING_BREDR) {
                        ZLogger.v("MSG_REFRESH: start ota ")
                        startOtaProcess()
                    } else if ((state and 0x800) != 0x800) {
                        // msg.obj is cast to Boolean, which relies on every message 16 being
                        // posted with a Boolean.
                        if (msg.obj as Boolean) {
                            triggerBleAdvertise()
                            ZLogger.d("scan LE device to reconnect")
                            notifyProcessStateChanged(STATE_OTA_SCANNING_LE)
                            // Cleared so that a scan end without a match counts as a timeout in
                            // notifyScanStateChaned.
                            isTargetScanned = false
                            val scannerParams = ScannerParams(17)
                            scannerParams.setScanPeriod(30 * 1000)
                            scanPresenter!!.setScannerParams(scannerParams)
                            scanPresenter!!.startScan()
                        }
                    }
                }
            }

            // Posted when the LE scan matches the address or times out outside OTA. Either way,
            // the connect goes to the stored LE address.
            10 -> connectLeDevice(getRemoteDevice(mDeviceLeAddr))
        }
    }

    /**
     * The presenter scans for 30000 ms per run. handleMessageImpl later resets the period to 30 s
     * through setScannerParams.
     */
    override fun initScanPresenter() {
        val scannerParams = ScannerParams(17)
        scannerParams.setScanPeriod(30000)
        scanPresenter = LeScannerPresenter(this, scannerParams, scannerCallback)
    }

    override fun initialize() {
        super.initialize()
        initScanPresenter()
    }

    /**
     * Called only after a scan ends. If the classic device was not found, another reconnect
     * attempt is counted. If the LE scan timed out outside OTA, the LE connect by address is tried
     * anyway.
     */
    fun notifyScanStateChaned(state: Int) {
        ZLogger.v("notifyScanStateChaned:$state")
        if (this.state == STATE_OTA_SCANNING_BREDR) {
            // In STATE_OTA_SCANNING_BREDR a scan ending without the classic device counts as
            // another reconnect attempt.
            if (!isTargetScanned) {
                onEvbCorrectionTimeout()
            }
        } else if (this.state == STATE_OTA_SCANNING_LE) {
            if (!isTargetScanned) {
                ZLogger.d("scan le device time out")
                scanPresenter!!.stopScan()
                if (!isOtaProcessing) sendProcessStateMessage(10)
            } else {
                // A matched LE device already posted message 10 in onNewDeviceScanned, so the scan
                // is only stopped here.
                scanPresenter!!.stopScan()
            }
        }
    }

    /**
     * Retries the EVB correction 2000 ms after the key is released. This happens only when state
     * has all bits of 0x801 or of 0x802; for example, 0x803 matches both.
     */
    override fun onAssiatantKeyUp() {
        super.onAssiatantKeyUp()
        if ((state and 0x801) == 0x801 || (state and 0x802) == 0x802) {
            ZLogger.d(true, "retry to recconnect spp ")
            keyAssistantHandler?.postDelayed(evbCorrectionTask, 2000)
        }
    }

    /**
     * A newly picked classic device clears the old LE address, so the address is read again for
     * this device. A BeeError closes the progress bar and shows a toast.
     */
    override fun onBtScannerCallback(bluetoothDevice: BluetoothDevice, specScanRecord: SpecScanRecord) {
        super.onBtScannerCallback(bluetoothDevice, specScanRecord)
        mSelectedDevice = bluetoothDevice
        mDeviceLeAddr = null // reset le address
        ZLogger.v("mDeviceLeAddr=$mDeviceLeAddr")
        notifyProcessStateChanged(STATE_BREDR_CONNECTING)
        showProgressBar(getString(R.string.rtk_dfu_connect_device, bluetoothDevice.address))
        val beeError = beeProManager.connect(bluetoothDevice)
        if (beeError.code != 0) {
            cancelProgressBar()
            showShortToast(beeError.message)
        }
    }

    /**
     * Sets up the views and their click handlers before any Bluetooth work. initialize and the
     * scan presenter run only when Bluetooth is enabled. dfuHelper.initialize runs whenever setup
     * is not cut short.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_pressure_bbpro)
        toolbar = findViewById<View>(R.id.toolbar_actionbar) as Toolbar
        findViewById<SettingsItem>(R.id.mFilePathView)
            .setOnClickListener { selectFile() }
        findViewById<SettingsItem>(R.id.mDeviceView)
            .setOnClickListener { clickTargetInfo() }
        findViewById<TestResultView>(R.id.mTestResultView)
            .setOnClickListener { showTestResult() }
        val layout =
            findViewById<SlidingPaneLayout>(R.id.slidingPaneLayout)
        layout.setPanelSlideListener(object : SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {}

            override fun onPanelOpened(panel: View) {}

            override fun onPanelClosed(panel: View) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
                    (findViewById<View>(R.id.mKeyAssistantView) as RelativeLayout).visibility =
                        View.VISIBLE
                } else {
                    (findViewById<View>(R.id.mKeyAssistantView) as RelativeLayout).visibility =
                        View.GONE
                }
            }
        })
        toolbar!!.setTitle(R.string.rtk_dfu_quality_title_pressure_test)
        toolbar!!.setSubtitle("8763B")
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar!!.setNavigationOnClickListener { onBackPressed() }
        findViewById<MessageView>(R.id.mMessageView).setMessage(null)
        (findViewById<View>(R.id.btnUpload) as Button).setOnClickListener(object :
            NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                // Starting a run begins a new report record before process-state message 5 is
                // posted.
                testReport.startRecord()
                findViewById<TestResultView>(R.id.mTestResultView).refresh(
                    testReport
                )
                sendProcessStateMessage(5)
            }
        })
        (findViewById<View>(R.id.btnStop) as Button).setOnClickListener(object :
            NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                ZLogger.v("click stop, mState=$state")
                // During OTA, stop only marks STATE_ABORT_PROCESSING and aborts the helper, leaving
                // completion to the DFU callbacks. A repeated press in that state does nothing.
                if (state == STATE_OTA_PROCESSING) {
                    notifyProcessStateChanged(STATE_ABORT_PROCESSING)
                    aborted = true
                    dfuHelper.abort()
                } else {
                    if (state == STATE_ABORT_PROCESSING) {
                        ZLogger.v("is alreay in abort processing")
                    } else {
                        // Outside OTA an abort also cancels the pending schedule, EVB and
                        // key-assistant tasks, releases the scan lock and refreshes the panel.
                        aborted = true
                        dfuHelper.abort()
                        notifyProcessStateChanged(STATE_ABORTED)
                        scheduleHandler?.removeCallbacks(scheduleRunnable)
                        evbHandler?.removeCallbacks(evbCorrectionRunnable)
                        keyAssistantHandler?.removeCallbacks(
                            evbCorrectionTask
                        )
                        notifyScanLock()
                        checkStatus()
                    }
                }
            }
        })
        findViewById<SettingsItem>(R.id.mKeyAssistantView)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View) {
                    super.onNoDoubleClick(v)
                    openKeyAssistant()
                }
            })
        findViewById<SettingsItem>(R.id.mLeAddrView)
            .setOnClickListener(object : NoDoubleClickListener() {
                // With a device selected and connected, the LE connect starts as soon as an
                // address is known. Without a connection, the classic link is connected first.
                override fun onNoDoubleClick(v: View) {
                    super.onNoDoubleClick(v)
                    if (isOtaProcessing) {
                        warnOtaProcessing()
                    } else if (mSelectedDevice == null) {
                    } else if (beeProManager.isConnected) {
                        if (TextUtils.isEmpty(mDeviceLeAddr)) {
                            mDeviceLeAddr = beeProManager.deviceLeAddr
                        }
                        ZLogger.v("mDeviceLeAddr=$mDeviceLeAddr")
                        if (TextUtils.isEmpty(mDeviceLeAddr)) {
                            beeProManager.leAddr
                        } else {
                            val device = getRemoteDevice(mDeviceLeAddr)
                            connectLeDevice(device)
                        }
                    } else {
                        showProgressBar(
                            getString(
                                R.string.rtk_dfu_connect_device,
                                mSelectedDevice!!.address
                            )
                        )
                        val beeError = beeProManager.connect(mSelectedDevice)
                        if (beeError.code != 0) {
                            cancelProgressBar()
                            showShortToast(beeError.message)
                        }
                    }
                }
            })
        findViewById<SettingsItem>(R.id.mWorkModeView)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View) {
                    super.onNoDoubleClick(v)
                    // The work mode can be changed only while idle and after target info has been
                    // read.
                    if (!isOtaProcessing && otaDeviceInfo != null) {
                        selectWorkMode()
                    }
                }
            })
        isBLESupported()
        // If the activity is already finishing at this point, the rest of setup is skipped,
        // including dfuHelper.initialize.
        if (isFinishing) return
        if (!isBLEEnabled) {
            redirect2EnableBT()
        } else {
            super.initialize()
            initScanPresenter()
        }
        dfuHelper.initialize(dfuHelperCallback)
        if (!QualityPrefHelper.getInstance()!!.isCertified) {
            showCertificationDialog()
        }
    }

    /**
     * Clears the delayed LE connect and OTA start first. The callback is removed before the
     * manager is disconnected and destroyed. Then the scan presenter is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        uiHandler.removeCallbacksAndMessages(null)
        if (mBeeProManager != null) {
            mBeeProManager!!.removeManagerCallback(beeCallback)
            mBeeProManager!!.disconnect()
            mBeeProManager!!.destroy()
        }
        if (scanPresenter != null) {
            scanPresenter!!.onDestroy()
        }
    }

    fun onNewDeviceScanned(device: BluetoothDevice) {
        // In STATE_OTA_SCANNING_BREDR scan results are matched on the classic address. In
        // STATE_OTA_SCANNING_LE they are matched on the LE address.
        if (state == STATE_OTA_SCANNING_BREDR) {
            if (mSelectedDevice != null && device.address == mSelectedDevice!!.address) {
                isTargetScanned = true
                ZLogger.d("onNewDeviceScanned: $device")
                // A match on the classic address ends the scan wait through
                // onEvbCorrectionTimeout, which also stops the scan and counts the attempt.
                onEvbCorrectionTimeout()
            }
        } else if (state == STATE_OTA_SCANNING_LE) {
            if (mDeviceLeAddr != null && mDeviceLeAddr == device.address) {
                isTargetScanned = true
                ZLogger.d("find le: $device")
                scanPresenter!!.stopScan()
                // The scan is stopped before message 10, so notifyScanStateChaned sees
                // isTargetScanned and does not post a second connect.
                if (!isOtaProcessing) sendProcessStateMessage(10)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops scanning while the activity is paused.
        if (scanPresenter != null) scanPresenter!!.stopScan()
    }

    /**
     * Keeps the key-assistant item in step with the preference, as closing the sliding panel does.
     */
    override fun onResume() {
        super.onResume()
        if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
            (findViewById<View>(R.id.mKeyAssistantView) as RelativeLayout).visibility =
                View.VISIBLE
        } else {
            (findViewById<View>(R.id.mKeyAssistantView) as RelativeLayout).visibility =
                View.GONE
        }
    }

    override fun redirect2Settings() {
        super.redirect2Settings()
        SettingsActivity.newInstance(this, 1)
    }

    /**
     * Requires a selected device and an LE address. Without an address, the leAddr getter is
     * called and no OTA starts. The LE address becomes the DFU target, and protocolType falls back
     * to 0 without target info.
     */
    override fun startOtaProcess() {
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device)
            return
        }
        if (TextUtils.isEmpty(mDeviceLeAddr)) {
            mDeviceLeAddr = beeProManager.deviceLeAddr
        }
        ZLogger.v("mDeviceLeAddr=$mDeviceLeAddr")
        if (TextUtils.isEmpty(mDeviceLeAddr)) {
            beeProManager.leAddr
            return
        }
        WriteLog.getInstance().restartLog()
        // The state is set to STATE_OTA_PROCESSING before pending schedule, EVB and
        // key-assistant tasks are removed, so nothing queued restarts a reconnect during OTA.
        notifyProcessStateChanged(STATE_OTA_PROCESSING)
        triggerBleAdvertise()
        scanPresenter!!.stopScan()
        scheduleHandler.removeCallbacks(scheduleRunnable)
        evbHandler?.removeCallbacks(evbCorrectionRunnable)
        keyAssistantHandler.removeCallbacks(evbCorrectionTask)
        cancelProgressBar()
        configureDfuConfig()
        dfuConfig.address = mDeviceLeAddr
        if (otaDeviceInfo != null) {
            dfuConfig.protocolType = otaDeviceInfo!!.protocolType
        } else {
            dfuConfig.protocolType = 0
        }
        checkStatus()
        findViewById<MessageView>(R.id.mMessageView).setProgress(null)
        // aborted is cleared before the 1 s delay, so a Stop pressed during that delay is caught
        // by the runnable.
        aborted = false
        uiHandler.postDelayed(Runnable {
            if (aborted) {
                val message = getString(R.string.rtk_toast_pressure_aborted)
                notifyTestError(
                    2,
                    TestResult(1, message)
                )
                return@Runnable
            }
            // If startOtaProcedure returns false, the cycle is reported as a type 2 failure.
            val result: Boolean = dfuHelper.startOtaProcedure(dfuConfig)
            if (!result) {
                handleAutoTestResult(
                    TestResult(
                        2,
                        getString(R.string.rtk_dfu_toast_operation_failed)
                    )
                )
            }
        }, 1000)
    }

    /**
     * Clears ackReceived before advertising, so any acknowledgement that follows belongs to this
     * round.
     */
    fun triggerBleAdvertise() {
        ackReceived = false
        beeProManager.triggerBleAdvertising()
    }

    override fun updateMessageView(message: String) {
        super.updateMessageView(message)
        findViewById<MessageView>(R.id.mMessageView).setMessage(message)
    }

    /**
     * Fetches the adapter once and registers dfuHelperCallback only then.
     */
    override fun getDfuHelper(): GattDfuAdapter {
        if (mDfuAdapter == null) {
            val instance = GattDfuAdapter.getInstance(this)
            mDfuAdapter = instance
            instance!!.addDfuHelperCallback(dfuHelperCallback)
        }
        return mDfuAdapter!! as GattDfuAdapter
    }

    /**
     * Shows the total progress in the message view.
     */
    override fun updateMessageView(progress: Int) {
        super.updateMessageView(progress)
        findViewById<MessageView>(R.id.mMessageView).setProgress(progress)
    }

    companion object {
    }
}
