/*
 * Runs a repeated firmware-update pressure test against a HID Bluetooth device and shows its
 * progress and results on one screen. The Upload button starts a test record and posts
 * process-state message 5 to the inherited base activity. startOtaProcess connects through the
 * HidDfuAdapter. The adapter callback then loads the device info on state 527 and launches the
 * procedure. A success or failure goes to handleAutoTestResult, which either ends the run or
 * schedules the next round. The shared state lives in fields that are read here but not declared
 * here: state, aborted, otaDeviceInfo, binInfo, mProcessState, mDfuProgressInfo and dfuConfig.
 * checkStatus is called after most transitions to bring the device, file and button views back in
 * line with that state.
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
import com.realsil.sdk.dfu.utils.HidDfuAdapter
import com.realsil.sdk.support.scanner.ScannerActivity
import com.realsil.sdk.support.view.SettingsItem
import listener.NoDoubleClickListener

/**
 * HID variant of the base pressure activity, typed on HidDfuAdapter, so dfuHelper always refers to
 * the adapter created in getDfuHelper.
 */
class HidPressureActivity : BaseBluetoothPressureActivity<HidDfuAdapter>() {
    lateinit var mToolbar: Toolbar

    /**
     * Set only by startOtaProcess and cleared only by startOtaAfterConnect. It decides whether a
     * connection that reaches state 527 goes on to launch an update or only loads device info.
     */
    var needtoStartOta = false
    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_pressure)
        mToolbar = findViewById<View>(R.id.toolbar_actionbar) as Toolbar
        mToolbar.title = title
        mToolbar.subtitle = subTitle
        setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar.setNavigationOnClickListener { onBackPressed() }

        // Tapping the file row opens file selection. The chosen path reaches checkStatus as
        // pendingMessage.
        findViewById<SettingsItem>(R.id.mFilePathView).setOnClickListener {
            selectFile()
        }
        findViewById<SettingsItem>(R.id.mDeviceView)
            .setOnClickListener { clickTargetInfo() }

        val leftDrawable = findViewById<SlidingPaneLayout>(R.id.slidePanelLayout)
        leftDrawable.setPanelSlideListener(object : SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {}
            override fun onPanelOpened(panel: View) {}
            override fun onPanelClosed(panel: View) {}
        })

        findViewById<MessageView>(R.id.mMessageView).setMessage(null)

        // NoDoubleClickListener drops rapid repeat taps, so one click starts at most one test
        // record.
        findViewById<Button>(R.id.btnUpload).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                if (mSelectedDevice == null) {
                    showShortToast(R.string.rtk_toast_no_device)
                    return
                }
                // The log is restarted and the report record begun before message 5 is posted, so
                // the first round is logged and counted from a clean start.
                WriteLog.getInstance().restartLog()

                testReport.startRecord()
                findViewById<TestResultView>(R.id.mTestResultView).refresh(testReport)
                sendProcessStateMessage(5)
            }
        })

        findViewById<Button>(R.id.btnStop).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                super.onNoDoubleClick(v)
                ZLogger.v("click stop, mState=$state")
                // A second stop while STATE_ABORT_PROCESSING is set does nothing. From
                // STATE_OTA_PROCESSING the state moves to STATE_ABORT_PROCESSING and the adapter is
                // aborted. In any other state the run is ended here directly.
                if (state == STATE_ABORT_PROCESSING) {
                    ZLogger.v("is alreay in abort processing")
                } else if (state == STATE_OTA_PROCESSING) {
                    notifyProcessStateChanged(STATE_ABORT_PROCESSING)
                    aborted = true

                    // The flag is set before abort() so that when the aborted round's result
                    // reaches handleAutoTestResult, the loop ends instead of scheduling another
                    // round.
                    dfuHelper!!.abort()
                } else {
                    aborted = true
                    dfuHelper!!.abort()

                    notifyProcessStateChanged(STATE_ABORTED)

                    // Drops a pending image-activation wait, so a round that was waiting cannot
                    // restart after the stop.
                    if (mActiveHandler != null) {
                        mActiveHandler!!.removeCallbacks(mActiveRunnable)
                    }

                    // Outside an active update nothing will report back, so the run is closed and
                    // the screen refreshed right here.
                    notifyScanLock()

                    checkStatus()
                }
            }
        })

        findViewById<SettingsItem>(R.id.mWorkModeView)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    super.onNoDoubleClick(v)
                    // The work mode can be changed only while idle and only once device info has
                    // been read, since the mode list depends on the connected device.
                    if (!isOtaProcessing()) {
                        if (otaDeviceInfo != null) {
                            selectWorkMode()
                        }
                    }
                }
            })

        isBLESupported()
        // isBLESupported may finish the activity. The return avoids initializing the adapter for a
        // screen that is closing.
        if (isFinishing) return
        if (!isBLEEnabled()) {
            redirect2EnableBT()
        } else {
            initialize()
        }

        // The callback must be registered before any connect or start call, or state and progress
        // events would go unhandled. dfuHelper resolves through getDfuHelper, which creates the
        // adapter lazily.
        dfuHelper!!.initialize(dfuHelperCallback)

        if (!QualityPrefHelper.getInstance()!!.isCertified) {
            showCertificationDialog()
        }
    }

    /**
     * create HidDfuAdapter instance
     */
    override fun getDfuHelper(): HidDfuAdapter? {
        // Creates the adapter once and then reuses mDfuAdapter, so every later dfuHelper access
        // returns that same instance.
        if (mDfuAdapter == null) {
            mDfuAdapter = HidDfuAdapter.getInstance(this)
        }
        return mDfuAdapter
    }

    override fun handleDfuError(autoTestResult: TestResult?) {
        super.handleDfuError(autoTestResult)
        // Errors arrive from adapter callbacks, so the view work is moved to the UI thread.
        runOnUiThread {
            cancelProgressBar()
            findViewById<MessageView>(R.id.mMessageView).setMessage(if (autoTestResult != null) autoTestResult.message else null)

            // During a run the error counts as a finished round and goes through the usual
            // stop-or-continue logic. Outside a run, device info is dropped and the report is
            // exported.
            if (isOtaProcessing()) {
                handleAutoTestResult(autoTestResult)
                WriteLog.getInstance().restartLog()
            } else {
                otaDeviceInfo = null
                checkStatus()
                exportTestReport()
            }
        }
    }

    override fun checkStatus() {
        super.checkStatus()

        // Every view update is wrapped, so a failure while refreshing is only logged and never
        // reaches the caller.
        try {
            // The device row turns green only once a device is selected and its info has been
            // read. A selection whose info is not yet loaded shows grey.
            if (mSelectedDevice == null || otaDeviceInfo == null) {
                findViewById<SettingsItem>(R.id.mDeviceView).subTitle = null
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.material_grey_500
                    )
                )

                findViewById<SettingsItem>(R.id.mWorkModeView).subTitle = null
            } else {
                findViewById<SettingsItem>(R.id.mDeviceView).subTitle = mSelectedDevice!!.name
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.material_green_500
                    )
                )

                findViewById<SettingsItem>(R.id.mWorkModeView).setSubTitle(
                    getString(
                        DfuHelperImpl.getWorkModeNameResId(
                            dfuConfig.otaWorkMode
                        )
                    )
                )
            }

            // pendingMessage is treated as the file path. Empty clears the loaded image. The image
            // is loaded only while binInfo is null, so it is parsed once per selection.
            if (TextUtils.isEmpty(pendingMessage)) {
                binInfo = null
                findViewById<SettingsItem>(R.id.mFilePathView).subTitle = null
            } else if (binInfo == null) {
                try {
                    // The image is parsed against the current device info and the version-check
                    // setting, so what it returns depends on which device is loaded.
                    val imageBinInfo = BinFactory.loadImageBinInfo(
                        pendingMessage,
                        otaDeviceInfo,
                        dfuConfig.isVersionCheckEnabled
                    )
                    // A null result leaves binInfo null, so the next checkStatus tries the same
                    // path again.
                    if (imageBinInfo != null) {
                        binInfo = imageBinInfo
                        dfuConfig.filePath = pendingMessage
                        findViewById<SettingsItem>(R.id.mFilePathView).subTitle =
                            imageBinInfo.fileName
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                            ContextCompat.getColor(applicationContext, R.color.material_green_500)
                        )
                    } else {
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(null)
                    }
                } catch (e: DfuException) {
                    e.printStackTrace()
                    findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(
                        DfuHelperImpl.parseErrorCode(
                            this,
                            e.errorNumber
                        )
                    )
                    findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_red_500
                        )
                    )
                }
            }
            val processing = isOtaProcessing()
            // During an update only Stop is shown. Otherwise only Upload is shown and the progress
            // bar is cleared.
            if (processing) {
                findViewById<Button>(R.id.btnUpload).visibility = View.GONE
                findViewById<Button>(R.id.btnStop).visibility = View.VISIBLE
            } else {
                findViewById<MessageView>(R.id.mMessageView).setProgress(null)
                findViewById<Button>(R.id.btnUpload).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnStop).visibility = View.GONE
                // Upload is enabled only when device info and a parsed image are both present.
                findViewById<Button>(R.id.btnUpload).isEnabled =
                    otaDeviceInfo != null && binInfo != null
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    override fun redirect2Settings() {
        super.redirect2Settings()
        SettingsActivity.newInstance(this, 3)
    }

    /**
     * The row title comes straight from the new mode index rather than from dfuConfig, so it
     * updates even before checkStatus runs again.
     */
    override fun changeWorkMode(modeIndex: Int) {
        super.changeWorkMode(modeIndex)
        findViewById<SettingsItem>(R.id.mWorkModeView).setSubTitle(
            getString(
                DfuHelperImpl.getWorkModeNameResId(
                    modeIndex
                )
            )
        )
    }

    /**
     * Both overloads forward to the base class first and then mirror the value into the message
     * view: text here, a progress number in the next one.
     */
    override fun updateMessageView(message: String) {
        super.updateMessageView(message)
        findViewById<MessageView>(R.id.mMessageView).setMessage(message)
    }

    override fun updateMessageView(progress: Int) {
        super.updateMessageView(progress)
        findViewById<MessageView>(R.id.mMessageView).setProgress(progress)
    }

    override fun startOtaProcess() {
        // This only connects. The procedure itself starts in startOtaAfterConnect once onStateChanged
        // reports 527 while this flag is set. A connection made from the scanner callback leaves
        // the flag unchanged, so by itself it only loads device info.
        needtoStartOta = true

        connectLeDevice(mSelectedDevice!!)
    }

    /**
     * mDfuAdapter.connect
     */
    fun connectLeDevice(device: BluetoothDevice) {
        // The state moves to connecting and the view is refreshed before the request goes out, so
        // the screen reflects the pending connection at once.
        notifyProcessStateChanged(STATE_OTA_CONNECTING_LE)
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.address))
        checkStatus()

        // The address is read from mSelectedDevice, not the parameter. Both callers pass that same
        // device or assign it first, so the two match.
        val params = ConnectParams.Builder()
            .address(mSelectedDevice!!.address)
            .hid(true)
            .build()
        dfuHelper!!.connectDevice(params)
    }

    /**
     * A scan result with no device is ignored. Otherwise the device becomes the selection and is
     * connected at once, without setting needtoStartOta.
     */
    override fun onBtScannerCallback(device: BluetoothDevice?, record: SpecScanRecord?) {
        if (device == null) return
        mSelectedDevice = device

        // The advertised name is copied into dfuConfig, and a missing scan record clears any name
        // left from an earlier device.
        if (record != null) {
            dfuConfig.localName = record.deviceName
        } else {
            dfuConfig.localName = null
        }
        connectLeDevice(device)
    }

    private val dfuHelperCallback: DfuAdapter.DfuHelperCallback = object : DfuAdapter.DfuHelperCallback() {
        override fun onError(type: Int, errorCode: Int) {
            super.onError(type, errorCode)
            runOnUiThread {
                try {
                    cancelProgressBar()
                    val errorMsg = DfuHelperImpl.parseError(
                        applicationContext,
                        type, errorCode
                    )
                    // Error codes 256 and 265 produce a type 2 result and every other code a type
                    // 3. For example, 265 becomes TestResult(2, 265, msg). handleAutoTestResult
                    // checks type 2 against the stop-with-exception setting and type 3 against the
                    // stop-with-error setting.
                    if (errorCode == 256 || errorCode == 265) {
                        handleDfuError(
                            TestResult(
                                2,
                                errorCode,
                                errorMsg
                            )
                        )
                    } else {
                        handleDfuError(
                            TestResult(
                                3,
                                errorCode,
                                errorMsg
                            )
                        )
                    }
                } catch (e: Exception) {
                    ZLogger.e(e.toString())
                }
            }
        }

        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            runOnUiThread(Runnable {
                // State 258 only dismisses the progress bar here. Round completion is handled in
                // onProcessStateChanged.
                if (state == 258) {
                    cancelProgressBar()
                } else if (state == 527) {
                    cancelProgressBar()
                    // Device info is read from the adapter only on 527, and the launch follows
                    // only when startOtaProcess asked for it.
                    otaDeviceInfo = dfuHelper!!.otaDeviceInfo

                    sendProcessStateMessage(4)

                    if (needtoStartOta) {
                        startOtaAfterConnect()
                    }
                } else if (state == 4097 || state == 4098) {
                    cancelProgressBar()
                    // On 4097 or 4098, device info is cleared only while no update is running.
                    // During a run the outcome arrives through the process and error callbacks
                    // instead.
                    if (!isOtaProcessing()) {
                        otaDeviceInfo = null
                        sendProcessStateMessage(4)
                    }
                }
            })
        }

        override fun onProcessStateChanged(state: Int, throughput: Throughput?) {
            super.onProcessStateChanged(state, throughput)
            // Process events that arrive while no update is running are logged and dropped.
            if (!isOtaProcessing()) {
                ZLogger.v(
                    String.format(
                        ">>igore onProcessStateChanged when mstate= 0x%04X", this@HidPressureActivity.state
                    )
                )
                return
            }
            runOnUiThread(object : Runnable {
                override fun run() {
                    cancelProgressBar()
                    // The state is stored so that onProgressChanged can tell when state 521 should
                    // show a per-file message.
                    mProcessState = state

                    val resId = DfuHelperImpl.getProgressStateResId(state)
                    val messageStr = getString(resId)

                    updateMessageView(messageStr)
                    // On 258 the activation wait is computed first, because handleAutoTestResult
                    // may post a delay of mWaitActiveTime.
                    if (state == 258) {
                        calcuActiveImageTime()
                        if (isOtaProcessing()) {
                            handleAutoTestResult(
                                TestResult(
                                    0,
                                    0,
                                    messageStr
                                )
                            )

                            // The log restart takes the inverse of the save-success-log setting.
                            // When that setting is true, restartLog(false) is called.
                            WriteLog.getInstance()
                                .restartLog(!QualityPrefHelper.getInstance()!!.isSavePressureSuccessLog)
                        }
                    }
                }
            })
        }

        override fun onProgressChanged(dfuProgressInfo: DfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo)

            // Progress that arrives outside a run is treated as stray, so the adapter is aborted
            // and aborted is set.
            if (!isOtaProcessing()) {
                ZLogger.v(
                    String.format(
                        ">>igore onProcessStateChanged when mstate= 0x%04X", state
                    )
                )
                aborted = true
                dfuHelper!!.abort()
                return
            }

            runOnUiThread(object : Runnable {
                override fun run() {
                    mDfuProgressInfo = dfuProgressInfo
                    updateMessageView(dfuProgressInfo.totalProgress)
                    // In state 521 the text names the current file. With currentFileIndex 1 and
                    // maxFileCount 3 it reads 2 of 3, and min keeps an index of 3 from showing 4
                    // of 3.
                    if (mProcessState == 521) {
                        updateMessageView(
                            getString(
                                R.string.rtk_dfu_state_ota_send_file,
                                Math.min(
                                    dfuProgressInfo.currentFileIndex + 1,
                                    dfuProgressInfo.maxFileCount
                                ),
                                dfuProgressInfo.maxFileCount
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * The checks run in a fixed order: a type 2 stop, a type 3 stop, a manual abort, a missing
     * device, and only then the next round. An earlier stop wins over the later checks.
     */
    override fun handleAutoTestResult(result: TestResult?) {
        super.handleAutoTestResult(result)
        findViewById<TestResultView>(R.id.mTestResultView).refresh(testReport)
        if (result != null && result.type == 2) {
            if (QualityPrefHelper.getInstance()!!.isAutoTestStopWithException) {
                ZLogger.w(true, "stop with exception to analysis")
                onTestCompleted()
                return
            }
        }

        if (result != null && result.type == 3) {
            if (QualityPrefHelper.getInstance()!!.isAutoTestStopWithError) {
                ZLogger.w(true, "stop with error to analysis")
                onTestCompleted()
                return
            }
        }

        // A manual stop also clears device info, so the next run must connect and read the device
        // again.
        if (aborted) {
            ZLogger.w(true, "auto test finished manually")
            otaDeviceInfo = null
            onTestCompleted()
            return
        }

        if (mSelectedDevice == null) {
            ZLogger.w(true, "mSelectedDevice == null")
            onTestCompleted()
            return
        }

        // With a handler present, the next round waits mWaitActiveTime ms in the wait-active state
        // before mActiveRunnable runs. Without one it starts at once via message 5.
        if (mActiveHandler != null) {
            ZLogger.d("wait image active time: $mWaitActiveTime")
            notifyProcessStateChanged(STATE_OTA_WAIT_ACTIVE_IMAGE)
            mActiveHandler!!.postDelayed(mActiveRunnable, mWaitActiveTime.toLong())
        } else {
            ZLogger.v(true, "continue the next round ")
            sendProcessStateMessage(5)
        }
    }

    /**
     * The wait is activeImageSize / 30 in integer milliseconds, capped at 20000. A size of 300000
     * gives 10000, and 900000 gives 30000, which is capped to 20000. With no progress info the
     * wait is 20000.
     */
    override fun calcuActiveImageTime() {
        if (mDfuProgressInfo != null) {
            mWaitActiveTime =
                Math.min((mDfuProgressInfo!!.activeImageSize / 30), 20 * 1000)
        } else {
            mWaitActiveTime = 20 * 1000
        }
        ZLogger.v("mWaitActiveTime= $mWaitActiveTime")
    }

    fun startOtaAfterConnect() {
        // The flag is cleared first, so a later state 527 on the same connection does not launch a
        // second procedure.
        needtoStartOta = false
        cancelProgressBar()
        configureDfuConfig()

        if (otaDeviceInfo != null) {
            // The protocol type comes from the connected device, and is 0 when no device info was
            // loaded.
            dfuConfig.protocolType = otaDeviceInfo!!.protocolType
        } else {
            dfuConfig.protocolType = 0
        }

        // The state is set to processing before checkStatus, so the view swaps Upload for Stop and
        // the callbacks stop ignoring events.
        notifyProcessStateChanged(STATE_OTA_PROCESSING)

        checkStatus()
        findViewById<MessageView>(R.id.mMessageView).setProgress(null)

        // The abort flag left from an earlier round is reset before starting. Otherwise the new
        // round would end as soon as it reported a result.
        aborted = false
        val result = dfuHelper!!.startOtaProcedure(dfuConfig)

        if (!result) {
            val message = getString(R.string.rtk_dfu_toast_operation_failed)
            // A start that is refused is recorded as a type 2 result, so the stop-with-exception
            // setting and the round loop apply to it as well.
            handleAutoTestResult(TestResult(2, message))
        }
    }

    /**
     * Configure HidDfuAdapter Parameter
     */
    fun configureDfuConfig() {
        // Only the address and the HID flag are set here. Every other dfuConfig field keeps its
        // earlier value.
        dfuConfig.address = mSelectedDevice?.address
        dfuConfig.isHid = true
    }

    fun clickTargetInfo() {
        // While idle and without device info, any current connection is dropped and the scanner is
        // opened. In every other case the device info dialog is shown.
        if (!isOtaProcessing()) {
            findViewById<MessageView>(R.id.mMessageView).setMessage(null)

            if (otaDeviceInfo == null) {
                //当前还没有绑定相应的设备
                dfuHelper!!.disconnect()
                val scannerParams =
                    ScannerParams(17)
                scannerParams.isNameNullable = false
                val intent = Intent(
                    this,
                    ScannerActivity::class.java
                )
                // The scanner gets ScannerParams(17) with isNameNullable false, passed as the
                // scannerParams extra and started with request code 36.
                intent.putExtra("scannerParams", scannerParams)
                startActivityForResult(intent, 36)
            } else {
                showDeviceInfoDialogFragment()
            }
        } else {
            showDeviceInfoDialogFragment()
        }
    }

    companion object {
    }
}
