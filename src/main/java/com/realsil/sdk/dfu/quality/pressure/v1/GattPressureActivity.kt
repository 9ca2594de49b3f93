/*
 * Runs repeated GATT firmware-update rounds against one chosen BLE device and keeps the screen in
 * step with each round. The user picks a device through the scanner activity, and
 * onBtScannerCallback connects to it. The helper callback then stores otaDeviceInfo, and
 * checkStatus loads the image chosen in pendingMessage into binInfo and enables the upload button.
 * Each round goes through startOtaProcess to the helper, and helper callbacks arrive off the UI
 * thread and are posted back with runOnUiThread. Every outcome ends in handleAutoTestResult, which
 * either stops the test or waits mWaitActiveTime before the next round. The shared state that ties
 * these steps together is otaDeviceInfo, binInfo, aborted, mProcessState, mDfuProgressInfo and
 * mWaitActiveTime.
 */
package com.realsil.sdk.dfu.quality.pressure.v1

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord
import com.realsil.sdk.core.logger.WriteLog
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.DfuException
import com.realsil.sdk.dfu.image.BinFactory
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.quality.R
import com.realsil.sdk.dfu.quality.TestResult
import com.realsil.sdk.dfu.quality.pressure.TestResultView
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.support.settings.SettingsActivity
import com.realsil.sdk.dfu.support.view.MessageView
import com.realsil.sdk.dfu.utils.ConnectParams
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.GattDfuAdapter
import com.realsil.sdk.support.scanner.LeScannerActivity
import com.realsil.sdk.support.view.SettingsItem
import listener.NoDoubleClickListener

class GattPressureActivity : BaseBluetoothPressureActivity<GattDfuAdapter>() {
    lateinit var mToolbar: Toolbar

    /**
     * Receives every event from the adapter; state, error and process changes are handed to the UI
     * thread before touching views or shared fields.
     */
    private val dfuHelperCallback = object : DfuAdapter.DfuHelperCallback() {
        override fun onStateChanged(stateCode: Int) {
            super.onStateChanged(stateCode)
            runOnUiThread {
                when (stateCode) {
                    // State code 258 only hides the progress bar and leaves device info and the
                    // round untouched.
                    258 -> {
                        cancelProgressBar()
                    }
                    // State 527 is the only place otaDeviceInfo is filled from the helper; process
                    // message 4 is sent afterwards so later steps see the new info.
                    527 -> {
                        cancelProgressBar()
                        otaDeviceInfo = dfuHelper!!.otaDeviceInfo
                        sendProcessStateMessage(4)
                    }
                    // During an OTA round these two codes only hide the progress bar; device info
                    // is kept, and the round's own error or result path decides what happens next.
                    4097, 4098 -> {
                        cancelProgressBar()
                        if (!isOtaProcessing) {
                            //未进入OTA流程,Reset AttachedDevice info
                            otaDeviceInfo = null
                            sendProcessStateMessage(4)
                        }
                    }
                }
            }
        }

        override fun onProgressChanged(dfuProgressInfo: DfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo)
            // isOtaProcessing is read on the callback's thread before posting; progress arriving
            // outside a round sets aborted and stops the transfer instead of updating the screen.
            if (!isOtaProcessing) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", state))
                aborted = true
                dfuHelper!!.abort()
                return
            }
            runOnUiThread {
                mDfuProgressInfo = dfuProgressInfo
                updateMessageView(dfuProgressInfo.totalProgress)
                // The file counter is shown only while mProcessState is 521, and the index is
                // clamped, e.g. currentFileIndex 2 with maxFileCount 2 shows 2 of 2, not 3 of 2.
                if (mProcessState == 521) {
                    updateMessageView(
                        getString(
                            R.string.rtk_dfu_state_ota_send_file,
                            Math.min(dfuProgressInfo.currentFileIndex + 1, dfuProgressInfo.maxFileCount),
                            dfuProgressInfo.maxFileCount
                        )
                    )
                }
            }
        }

        override fun onError(errorType: Int, errorCode: Int) {
            super.onError(errorType, errorCode)
            runOnUiThread(object : Runnable {
                override fun run() {
                    try {
                        cancelProgressBar()
                        val message =
                            DfuHelperImpl.parseError(applicationContext, errorType, errorCode)
                        // Error codes 256 and 265 become type 2 results and all others type 3;
                        // handleAutoTestResult uses the type to choose between the
                        // stop-with-exception and stop-with-error settings. Any exception while
                        // parsing or reporting is only logged.
                        if (errorCode != 256 && errorCode != 265) {
                            handleDfuError(TestResult(3, errorCode, message))
                        } else {
                            handleDfuError(TestResult(2, errorCode, message))
                        }
                    } catch (e: Exception) {
                        ZLogger.e(e.toString())
                    }
                }
            })
        }

        override fun onProcessStateChanged(processState: Int, throughput: Throughput?) {
            super.onProcessStateChanged(processState, throughput)
            // Process changes outside a round are dropped without touching mProcessState.
            if (!isOtaProcessing) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", state))
                return
            }
            runOnUiThread {
                cancelProgressBar()
                // Stored so onProgressChanged can tell when to show the file counter.
                mProcessState = processState
                val message = getString(DfuHelperImpl.getProgressStateResId(processState))
                updateMessageView(message)
                // The wait time is computed before the success result is handled, because
                // handleAutoTestResult posts mActiveRunnable with mWaitActiveTime.
                if (processState == 258) {
                    calcuActiveImageTime()
                    if (isOtaProcessing) {
                        handleAutoTestResult(TestResult(0, 0, message))
                        //不保存非异常的日志
                        WriteLog.getInstance()
                            .restartLog(!QualityPrefHelper.getInstance()!!.isSavePressureSuccessLog)
                    }
                }
            }
        }
    }

    /**
     * Lazily fetches the adapter instance once and caches it in mDfuAdapter; callers dereference
     * the result with !!.
     */
    override fun getDfuHelper(): GattDfuAdapter? {
        if (null == mDfuAdapter) {
            mDfuAdapter = GattDfuAdapter.getInstance(this)
        }
        return mDfuAdapter
    }

    /**
     * Mirrors the base progress update onto the on-screen MessageView.
     */
    override fun updateMessageView(progress: Int) {
        super.updateMessageView(progress)
        (findViewById<MessageView>(R.id.mMessageView)).setProgress(
            progress
        )
    }

    override fun updateMessageView(message: String?) {
        super.updateMessageView(message)
        findViewById<MessageView>(R.id.mMessageView).setMessage(message)
    }

    override fun changeWorkMode(workMode: Int) {
        super.changeWorkMode(workMode)
        (findViewById<SettingsItem>(R.id.mWorkModeView)).setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(workMode)))
    }

    /**
     * Rebuilds the device, work-mode, file and button rows from the current state; any exception
     * thrown while doing so is logged and the rest of the refresh is skipped.
     */
    override fun checkStatus() {
        super.checkStatus()
        try {
            // The device row turns green only when both a device is selected and its OTA info has
            // arrived; otherwise all device fields are cleared.
            if (null != mSelectedDevice && null != otaDeviceInfo) {
                (findViewById<SettingsItem>(R.id.mDeviceView)).setSubTitle(mSelectedDevice?.name)
                (findViewById<SettingsItem>(R.id.mDeviceView)).setSubTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.material_green_500
                    )
                )
                (findViewById<SettingsItem>(R.id.mWorkModeView)).setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(getDfuConfig().otaWorkMode)))
            } else {
                (findViewById<SettingsItem>(R.id.mDeviceView)).setSubTitle(null)
                (findViewById<SettingsItem>(R.id.mDeviceView)).setSubTextColor(
                    ContextCompat.getColor(applicationContext, R.color.material_grey_500)
                )
                (findViewById<SettingsItem>(R.id.mWorkModeView)).setSubTitle(null)
            }

            // pendingMessage holds the chosen image path; an empty path clears binInfo. A non-null
            // binInfo is kept across calls, so the file is parsed only while binInfo is null.
            if (TextUtils.isEmpty(pendingMessage)) {
                (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTitle(null)
                binInfo = null
            } else if (null == binInfo) {
                try {
                    //bin file as summary of the FilePathView
                    binInfo = BinFactory.loadImageBinInfo(
                        pendingMessage,
                        otaDeviceInfo,
                        getDfuConfig().isVersionCheckEnabled
                    )
                    if (binInfo != null) {
                        // Only status 4096 commits the path to the DFU config; any other status
                        // clears binInfo so the upload button stays disabled, and the error text
                        // is shown in red.
                        if (binInfo!!.status == 4096) {
                            //load successfully
                            getDfuConfig().setFilePath(pendingMessage)
                            (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTitle(binInfo!!.fileName)
                            (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTextColor(
                                ContextCompat.getColor(applicationContext, R.color.material_green_500)
                            )
                        } else {
                            val status = binInfo!!.status
                            binInfo = null
                            (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTitle(
                                DfuHelperImpl.parseBinInfoError(this, status)
                            )
                            (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTextColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.material_red_500
                                )
                            )
                        }
                    } else {
                        (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTitle(null)
                    }
                } catch (e: DfuException) {
                    // When loading throws, binInfo stays null, so the next checkStatus tries to
                    // load the file again.
                    e.printStackTrace()
                    (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTitle(
                        DfuHelperImpl.parseErrorCode(
                            this,
                            e.errorNumber
                        )
                    )
                    (findViewById<SettingsItem>(R.id.mFilePathView)).setSubTextColor(
                        ContextCompat.getColor(applicationContext, R.color.material_red_500)
                    )
                }
            }

            // Upload is enabled only when both otaDeviceInfo and binInfo are set, e.g. a loaded
            // file with no connected device still leaves it disabled.
            if (isOtaProcessing) {
                (findViewById<Button>(R.id.btnUpload)).visibility = View.GONE
                (findViewById<Button>(R.id.btnStop)).visibility = View.VISIBLE
            } else {
                (findViewById<MessageView>(R.id.mMessageView)).setProgress(null)
                (findViewById<Button>(R.id.btnUpload)).visibility = View.VISIBLE
                (findViewById<Button>(R.id.btnStop)).visibility = View.GONE
                (findViewById<Button>(R.id.btnUpload)).isEnabled =
                    otaDeviceInfo != null && binInfo != null
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * During a round, or once device info is known, this only shows the info dialog; otherwise it
     * drops the current connection and opens the scanner for request code 36.
     */
    fun clickTargetInfo() {
        if (isOtaProcessing) {
            showDeviceInfoDialogFragment()
        } else {
            findViewById<MessageView>(R.id.mMessageView).setMessage(null)
            if (otaDeviceInfo == null) {
                dfuHelper!!.disconnect()
                val scannerParams = ScannerParams(17)
                scannerParams.setNameNullable(false)
                val newIntent = Intent(this, LeScannerActivity::class.java).apply {
                    putExtra("scannerParams", scannerParams)
                }
                startActivityForResult(
                    newIntent, 36
                )
            } else {
                showDeviceInfoDialogFragment()
            }
        }
    }

    /**
     * Copies the selected device's address into the DFU config, or null when no device is chosen.
     */
    fun configureDfuConfig() {
        getDfuConfig().address = mSelectedDevice?.address
    }

    override fun startOtaProcess() {
        cancelProgressBar()
        configureDfuConfig()
        if (otaDeviceInfo != null) {
            // The protocol type comes from the connected device's info and falls back to 0 when
            // none has arrived.
            getDfuConfig().setProtocolType(otaDeviceInfo!!.protocolType)
        } else {
            getDfuConfig().setProtocolType(0)
        }
        // STATE_OTA_PROCESSING is set before the helper starts, so a stop pressed now takes its branch.
        // A false return from startOtaProcedure is recorded as a type 2 result.
        notifyProcessStateChanged(STATE_OTA_PROCESSING)
        checkStatus()
        findViewById<MessageView>(R.id.mMessageView).setProgress(null)
        // Cleared before starting so a stop pressed in an earlier round does not end this one.
        aborted = false
        if (!dfuHelper!!.startOtaProcedure(getDfuConfig())) {
            val message = getString(R.string.rtk_dfu_toast_operation_failed)
            handleAutoTestResult(TestResult(2, message))
        }
    }

    /**
     * Checks run in a fixed order: stop on a type 2 result if configured, stop on type 3 if
     * configured, stop on a manual abort, stop with no device, and otherwise continue. For
     * example, a type 3 result with stop-with-error off and no abort goes on to the reboot wait.
     */
    override fun handleAutoTestResult(result: TestResult?) {
        super.handleAutoTestResult(result)
        findViewById<TestResultView>(R.id.mTestResultView).refresh(getTestReport())
        if (result != null && result.type == 2
            && QualityPrefHelper.getInstance()!!.isAutoTestStopWithException
        ) {
            ZLogger.w(true, "stop with exception to analysis")
            onTestCompleted()
            return
        } else if (result != null && result.type == 3
            && QualityPrefHelper.getInstance()!!.isAutoTestStopWithError
        ) {
            ZLogger.w(true, "stop with error to analysis")
            onTestCompleted()
            return
        }

        if (aborted) {
            ZLogger.w(true, "auto test finished manually")
            // Clearing device info forces a fresh connection before the next test.
            otaDeviceInfo = null
            onTestCompleted()
            return
        }

        if (mSelectedDevice == null) {
            ZLogger.w(true, "mSelectedDevice == null")
            onTestCompleted()
            return
        }

        // With a handler present, the next round starts after mWaitActiveTime milliseconds;
        // without one, process message 5 continues at once.
        if (mActiveHandler != null) {
            ZLogger.d("wait image active time: $mWaitActiveTime")
            notifyProcessStateChanged(STATE_OTA_WAIT_ACTIVE_IMAGE)
            //等待测试机断电重启，然后进入下一轮的测试
            mActiveHandler.postDelayed(mActiveRunnable, mWaitActiveTime.toLong())
        } else {
            ZLogger.v(true, "continue the next round ")
            sendProcessStateMessage(5)
        }
    }

    /**
     * Inside a round, the error becomes that round's result and a new log file is started; outside
     * a round, device info is dropped, the screen is refreshed and the report is exported.
     */
    override fun handleDfuError(result: TestResult?) {
        super.handleDfuError(result)
        runOnUiThread(object : Runnable {
            override fun run() {
                cancelProgressBar()
                (findViewById<MessageView>(R.id.mMessageView)).setMessage(result?.message)
                if (isOtaProcessing) {
                    handleAutoTestResult(result)
                    //正在进入OTA流程，则保存到新的日志文件中
                    WriteLog.getInstance().restartLog()
                } else {
                    otaDeviceInfo = null
                    checkStatus()
                    exportTestReport()
                }
            }
        })
    }

    override fun onBtScannerCallback(device: BluetoothDevice?, record: SpecScanRecord?) {
        // A null device is ignored, so the current selection and state stay as they are.
        if (device == null) {
            return
        }

        mSelectedDevice = device
        if (record != null) {
            getDfuConfig().setLocalName(record.deviceName)
        } else {
            getDfuConfig().setLocalName(null)
        }
        notifyProcessStateChanged(STATE_OTA_CONNECTING_LE)
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.address))
        checkStatus()

        // Connects by address with hid(false); the device's OTA info arrives later through the 527
        // state callback.
        val connectionParams = ConnectParams.Builder()
            .address(mSelectedDevice!!.address)
            .hid(false).build()
        dfuHelper!!.connectDevice(connectionParams)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_pressure)
        mToolbar = findViewById(R.id.toolbar_actionbar)
        mToolbar.title = title
        mToolbar.subtitle = subTitle
        setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        // The listeners below are wired before any Bluetooth setup so the screen responds even if
        // setup redirects elsewhere.
        mToolbar.setNavigationOnClickListener { onBackPressed() }
        (findViewById<SettingsItem>(R.id.mFilePathView)).setOnClickListener { selectFile() }
        (findViewById<SettingsItem>(R.id.mDeviceView)).setOnClickListener { clickTargetInfo() }
        (findViewById<SlidingPaneLayout>(R.id.slidePanelLayout)).setPanelSlideListener(object :
            SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
            }

            override fun onPanelOpened(panel: View) {}
            override fun onPanelClosed(panel: View) {}
        })
        findViewById<MessageView>(R.id.mMessageView).setMessage(null)
        findViewById<Button>(R.id.btnUpload).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View) {
                super.onNoDoubleClick(v)
                // Upload needs a selected device; it restarts the log and starts a fresh report
                // before sending process message 5, which starts a round.
                if (mSelectedDevice == null) {
                    showShortToast(R.string.rtk_toast_no_device)
                    return
                }

                WriteLog.getInstance().restartLog()
                getTestReport().startRecord()
                findViewById<TestResultView>(R.id.mTestResultView).refresh(getTestReport())
                sendProcessStateMessage(5)
            }
        })
        findViewById<Button>(R.id.btnStop).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View) {
                super.onNoDoubleClick(v)
                ZLogger.v("click stop, mState=$state")
                // STATE_ABORT_PROCESSING is the state set below on abort, so a repeat press is
                // ignored. In STATE_OTA_PROCESSING, only the abort is requested and callbacks finish
                // the round. In any other state, the abort is followed by an immediate reset to
                // STATE_ABORTED, cancelling the pending reboot wait and releasing the scan lock.
                if (state == STATE_ABORT_PROCESSING) {
                    ZLogger.v("is alreay in abort processing")
                } else if (state == STATE_OTA_PROCESSING) {
                    notifyProcessStateChanged(STATE_ABORT_PROCESSING)
                    aborted = true
                    dfuHelper!!.abort()
                } else {
                    aborted = true
                    dfuHelper!!.abort()
                    notifyProcessStateChanged(STATE_ABORTED)
                    mActiveHandler?.removeCallbacks(mActiveRunnable)
                    notifyScanLock()
                    checkStatus()
                }
            }
        })
        (findViewById<SettingsItem>(R.id.mWorkModeView)).setOnClickListener(object :
            NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View) {
                super.onNoDoubleClick(v)
                // The work mode can only be changed between rounds and only once device info is
                // known.
                if (!isOtaProcessing) {
                    if (otaDeviceInfo != null) {
                        selectWorkMode()
                    }
                }
            }
        })
        configureDfuConfig()
        isBLESupported()
        // When the BLE check has already finished the activity, it returns before the helper is
        // initialized.
        if (isFinishing) return
        if (!isBLEEnabled) {
            redirect2EnableBT()
        } else {
            initialize()
        }
        // The helper gets the callback only here, so no events are received before onCreate
        // reaches this line.
        dfuHelper!!.initialize(dfuHelperCallback)
        if (!QualityPrefHelper.getInstance()!!.isCertified) {
            showCertificationDialog()
        }
    }

    override fun redirect2Settings() {
        super.redirect2Settings()
        // Opens the settings screen with argument 3.
        SettingsActivity.newInstance(this, 3)
    }

    /**
     * 计算等待测试机重启的时长
     */
    override fun calcuActiveImageTime() {
        // The wait is the active image size divided by 30 with integer division, capped at 20000
        // ms, e.g. 300000 gives 10000 and 900000 is capped at 20000. With no progress info, the
        // full 20000 is used.
        if (mDfuProgressInfo != null) {
            mWaitActiveTime =
                Math.min(mDfuProgressInfo!!.activeImageSize / 30, 20000)
        } else {
            mWaitActiveTime = 20000
        }
        ZLogger.v("mWaitActiveTime= $mWaitActiveTime")
    }

    companion object
}
