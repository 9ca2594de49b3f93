/*
 * Runs a repeated firmware update stress test against a device reached through SppDfuAdapter, and
 * records the result of each round in a test report shown on screen. Two callback objects feed it.
 * The BeeProManager callback turns link changes into checkState decisions, and the DFU helper
 * callback turns progress, state and error events into view updates and round results on the UI
 * thread. A round starts in startOtaProcess and ends in handleAutoTestResult. After that comes
 * either a delayed wait for the new image to activate or a reconnect through
 * onEvbCorrectionTimeout. Shared fields such as state, testCompleted, otaDeviceInfo, binInfo,
 * assistantFlag and mReconTimes carry progress between these paths, and checkStatus re-syncs the
 * views with them.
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
import androidx.fragment.app.FragmentTransaction
import androidx.slidingpanelayout.widget.SlidingPaneLayout

import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.BumblebeeCallback
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord
import com.realsil.sdk.core.logger.WriteLog
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.DfuException
import com.realsil.sdk.dfu.image.FirmwareLoaderX
import com.realsil.sdk.dfu.image.LoadParams
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.params.QcConfig
import com.realsil.sdk.dfu.quality.R
import com.realsil.sdk.dfu.quality.TestResult
import com.realsil.sdk.dfu.quality.pressure.TestResultView
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.support.settings.SettingsActivity
import com.realsil.sdk.dfu.support.settings.SettingsDialogFragment
import com.realsil.sdk.dfu.support.settings.SettingsHelper
import com.realsil.sdk.dfu.support.view.MessageView
import com.realsil.sdk.dfu.utils.ConnectParams
import com.realsil.sdk.dfu.utils.DfuAdapter
import com.realsil.sdk.dfu.utils.SppDfuAdapter
import com.realsil.sdk.support.scanner.LegacyScannerActivity
import com.realsil.sdk.support.view.SettingsItem

import listener.NoDoubleClickListener

class BBproSppPressureActivity : BBProPressureActivity<SppDfuAdapter>() {
    /**
     * Assigned in onCreate right after setContentView; being lateinit, any read before that
     * throws.
     */
    lateinit var mToolbar: Toolbar
    /**
     * Created on the first tap of the test-parameter item and reused afterwards. Later taps call
     * reload with the current otaDeviceInfo instead of creating a new dialog.
     */
    var settingsDialog: SettingsDialogFragment? = null
    /**
     * The no-argument Handler binds to the thread that constructs the activity. It carries the
     * one-second delayed start posted by startOtaProcess, and onDestroy clears every pending
     * callback on it so that start never runs after the activity is gone.
     */
    protected var uiHandler = Handler()

    /**
     * Registered with the manager only inside getBeeProManager and removed in onDestroy. Both
     * overrides ignore the values they receive and re-read the manager's connection state through
     * checkState.
     */
    private val mManagerCallback = object : BumblebeeCallback() {
        override fun onConnectionStateChanged(device: BluetoothDevice?, status: Int, newState: Int) {
            super.onConnectionStateChanged(device, status, newState)
            checkState()
        }

        override fun onServiceConnectionStateChanged(status: Boolean) {
            super.onServiceConnectionStateChanged(status)
            ZLogger.d("onServiceConnectionStateChanged, status=$status")
            checkState()
        }
    }

    /**
     * Registered in getDfuHelper and also handed to initialize in onCreate. Every handler that
     * touches views posts its work through runOnUiThread so view changes happen on the main
     * thread.
     */
    private val dfuHelperCallback = object : DfuAdapter.DfuHelperCallback() {
        override fun onError(type: Int, code: Int) {
            super.onError(type, code)
            // The error is turned into readable text and recorded as a type 3 TestResult through
            // handleDfuError. The try keeps a failure while parsing or handling it from escaping
            // the posted runnable.
            runOnUiThread {
                try {
                    cancelProgressBar()
                    val message = DfuHelperImpl.parseError(applicationContext, type, code)
                    if (code != 256 && code != 265) {
                        handleDfuError(TestResult(3, code, message))
                    } else {
                        handleDfuError(TestResult(3, code, message))
                    }
                } catch (e: Exception) {
                    ZLogger.e(e.toString())
                }
            }
        }

        override fun onProcessStateChanged(processState: Int, throughput: Throughput?) {
            super.onProcessStateChanged(processState, throughput)
            // Events are dropped unless a run is in progress, so a late callback after stop or
            // between rounds neither changes the message view nor records a result.
            if (!isOtaProcessing) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", state))
                return
            }
            runOnUiThread {
                cancelProgressBar()
                // Kept so onProgressChanged can tell when to replace the progress text with the
                // per-file line.
                mProcessState = processState
                val stateText = getString(DfuHelperImpl.getProgressStateResId(processState))
                when (processState) {
                    258 -> {
                        // For process state 258, the image activation wait is computed from the
                        // last stored progress and the round is recorded as a success (type 0).
                        // restartLog then receives the save-success-log preference.
                        calcuActiveImageTime()
                        updateMessageView(stateText)
                        if (isOtaProcessing) {
                            handleAutoTestResult(TestResult(0, 0, stateText))
                            WriteLog.getInstance().restartLog(QualityPrefHelper.getInstance()!!.isSavePressureSuccessLog)
                        }
                    }
                    521 -> updateMessageView(stateText)
                    515, 516, 519, 520 -> updateMessageView(stateText)
                    else -> updateMessageView(stateText)
                }
            }
        }

        override fun onProgressChanged(dfuProgressInfo: DfuProgressInfo) {
            super.onProgressChanged(dfuProgressInfo)
            if (!isOtaProcessing) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", state))
                return
            }
            runOnUiThread {
                // Stored so calcuActiveImageTime can read activeImageSize once the transfer
                // reaches state 258.
                mDfuProgressInfo = dfuProgressInfo
                updateMessageView(dfuProgressInfo.totalProgress)
                // While mProcessState is 521 the line shows a one-based file number capped at
                // maxFileCount. For example, index 1 of 3 shows 2/3, and index 3 of 3 still shows
                // 3/3 rather than 4/3.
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

        // Runs on the UI thread. Only state 527 and the two states 4097 and 4098 are acted on; all
        // other values are ignored here.
        override fun onStateChanged(newState: Int) {
            super.onStateChanged(newState)
            runOnUiThread {
                // 527 is where device info becomes available. It is copied here, and the state is
                // reported as STATE_BREDR_CONNECTED before the UI refresh message.
                if (newState == 527) {
                    cancelProgressBar()
                    ZLogger.v("onTargetInfoChanged...")
                    notifyProcessStateChanged(STATE_BREDR_CONNECTED)
                    otaDeviceInfo = getDfuHelper().otaDeviceInfo
                    sendProcessStateMessage(4)
                } else if ((newState == 4097 || newState == 4098) && !isOtaProcessing) {
                    otaDeviceInfo = null
                    sendProcessStateMessage(4)
                }
            }
        }
    }

    // Reacts to connection changes reported by the BeeProManager
    private fun checkState() {
        try {
            val connState = getBeeProManager().connState
            val msg = String.format("connState: 0x%04X, mState= 0x%04X", connState, state)
            ZLogger.d(msg)
            // A connection state of 0 sets assistantFlag to 1, so the next key-assistant connect
            // in handleMessageImpl presses reset instead of pairing mode. Test states 2052 and
            // 2050 go straight to the reconnect path; 2049 and every other state send message 9,
            // which dismisses the progress bar and refreshes.
            if (connState == 0) {
                assistantFlag = 1
                when (state) {
                    2049 -> {
                        sendProcessStateMessage(9)
                    }
                    2052 -> {
                        onEvbCorrectionTimeout()
                    }
                    2050 -> {
                        onEvbCorrectionTimeout()
                    }
                    else -> {
                        sendProcessStateMessage(9)
                    }
                }
            } else if (connState == 512) {
                assistantFlag = 0
                sendMessage(16, false)
            }else{
                ZLogger.d("ignore state: $connState")
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * Sets the image activation wait, in milliseconds since it is passed to postDelayed, to
     * activeImageSize / 30 capped at 20000. For example, 300000 bytes gives 10000, and 900000
     * gives 30000, which is capped to 20000. With no progress info yet it uses 20000.
     */
    override fun calcuActiveImageTime() {
        mWaitActiveTime = if(mDfuProgressInfo!=null){
            Math.min(
                mDfuProgressInfo!!.activeImageSize / 30,
                20000
            )
        }else{
            20000
        }
        ZLogger.v("mWaitActiveTime= $mWaitActiveTime")
    }

    /**
     * The base class applies the mode first; this only refreshes the subtitle of the work mode
     * row.
     */
    override fun changeWorkMode(mode: Int) {
        super.changeWorkMode(mode)
        findViewById<SettingsItem>(R.id.mWorkModeView)
            .setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(mode)))
    }

    /**
     * Rebuilds the device, work mode, test parameter, file and button views from the current
     * fields. It catches and logs every exception, so a failure midway leaves the remaining views
     * unchanged.
     */
    override fun checkStatus() {
        super.checkStatus()

        try {
            if (mSelectedDevice != null) {
                findViewById<SettingsItem>(R.id.mDeviceView).subTitle =
                    String.format(
                        "%s/%s",
                        mSelectedDevice!!.name,
                        mSelectedDevice!!.address
                    )
                if (otaDeviceInfo != null) {
                    findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext, R.color.material_green_500
                        )
                    )
                    findViewById<SettingsItem>(R.id.mWorkModeView)
                        .setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(dfuConfig.otaWorkMode)))
                    // The test parameter row is shown only for protocol type 17 with specVersion 6
                    // or higher. For example, protocol 17 with version 5 hides it, as does any
                    // other protocol.
                    if(otaDeviceInfo!!.protocolType==17){
                        if(otaDeviceInfo!!.specVersion>= 6){
                            findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.VISIBLE
                        }else{
                            findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                        }
                    }else{
                        findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                    }
                } else {
                    findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext, R.color.material_grey_500
                        )
                    )
                    findViewById<SettingsItem>(R.id.mWorkModeView).setSubTitle(null)
                    findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                }
            } else {
                findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTitle(null)
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                    ContextCompat.getColor(
                        applicationContext, R.color.material_grey_500
                    )
                )
            }
            // pendingMessage holds the chosen file path. An empty path clears binInfo, while a
            // non-empty one is loaded only while binInfo is null, so repeated calls do not reload
            // the same file.
            if (TextUtils.isEmpty(pendingMessage)) {
                binInfo = null
                findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(null)
            } else if (binInfo == null) {
                try {
                    // The image is validated against the connected device's info and the config's
                    // section size, IC and version check switches. otaDeviceInfo may still be null
                    // at this point.
                    val fwParams = LoadParams.Builder()
                        .setFilePath(pendingMessage)
                        .setOtaDeviceInfo(otaDeviceInfo)
                        .setSectionSizeCheckEnabled(dfuConfig.isSectionSizeCheckEnabled)
                        .setIcCheckEnabled(dfuConfig.isIcCheckEnabled)
                        .setVersionCheckEnabled(dfuConfig.isVersionCheckEnabled)
                        .build()
                    binInfo = FirmwareLoaderX.loadImageBinInfo(fwParams)
                    if (binInfo != null) {
                        // The config's file path changes only after a successful load. A null
                        // result or a DfuException leaves binInfo null and shows the row in red.
                        getDfuConfig().filePath = pendingMessage
                        findViewById<SettingsItem>(R.id.mFilePathView).subTitle =
                            getDfuConfig().filePath
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_green_500
                            )
                        )
                    } else {
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(null)
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_red_500
                            )
                        )
                    }
                } catch (e: DfuException) {
                    findViewById<SettingsItem>(R.id.mFilePathView).subTitle = e.message
                    findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext, R.color.material_red_500
                        )
                    )
                }
            }
            if (isOtaProcessing) {
                findViewById<Button>(R.id.btnUpload).visibility = View.GONE
                findViewById<Button>(R.id.btnStop).visibility = View.VISIBLE
            } else {
                findViewById<MessageView>(R.id.mMessageView).setProgress(null)
                findViewById<Button>(R.id.btnUpload).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnStop).visibility = View.GONE
                // Upload is enabled only when both the device info and the parsed image are
                // present.
                findViewById<Button>(R.id.btnUpload).isEnabled =
                    !(otaDeviceInfo == null || binInfo == null)
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * 设备信息
     */
    fun clickTargetInfo() {
        // During a run this only shows the device info dialog. Otherwise, with no device info, it
        // disconnects and opens the scanner with request code 36, filtering out devices without a
        // name.
        if (isOtaProcessing) {
            showDeviceInfoDialogFragment()
        } else {

            findViewById<MessageView>(R.id.mMessageView).setMessage(null)
            if (otaDeviceInfo == null) {
                getDfuHelper().disconnect()
                val params = ScannerParams(32)
                params.isNameNullable = false
                val intent = Intent(this@BBproSppPressureActivity, LegacyScannerActivity::class.java)
                intent.putExtra(
                    "scannerParams",
                    params
                )
                startActivityForResult(
                    intent,
                    36
                )
            } else {
                showDeviceInfoDialogFragment()
            }
        }
    }

    /**
     * Runs at the start of every round from startOtaProcess, so channel type 1 and a primary MTU
     * of 256 overwrite whatever the config held before.
     */
    fun configureDfuConfig() {
        dfuConfig.channelType = 1
        dfuConfig.setPrimaryMtuSize(256)
    }

    override fun onEvbCorrectionTimeout() {
        // Setting STATE_OTA_RECONNECTING_BREDR first lets the refresh message that follows a
        // successful reconnect start the next run. A stopped test instead reports an abort with
        // type 1.
        notifyProcessStateChanged(STATE_OTA_RECONNECTING_BREDR)
        if (testCompleted) {
            val msg = getString(R.string.rtk_toast_pressure_aborted)
            notifyTestError(2, TestResult(1, msg))
        } else {
            if (mSelectedDevice == null) {
                // With no device to reconnect to, testCompleted is set so later delayed steps also
                // stop.
                testCompleted = true
                notifyTestError(
                    2,
                    TestResult(2, "selected device is null")
                )
            } else {
                // mReconTimes is reset to 0 in handleAutoTestResult and counts calls since the
                // last round result. Calls 1, 3 and 4 reconnect; the fifth call fails the round
                // with type 2.
                mReconTimes++
                ZLogger.v("mReconTimes=$mReconTimes")
                if (mReconTimes > 4) {
                    notifyTestError(
                        2,
                        TestResult(
                            2,
                            "reconnect br/edr times exceed to max: " + 4
                        )
                    )
                } else {
                    // On the second attempt, with the key assistant enabled, a key-driven
                    // correction replaces the direct reconnect.
                    if (mReconTimes == 2) {
                        if (QualityPrefHelper.getInstance()?.isAutoTestKeyAssistantEnabled!!) {
                            waitForEvbCorrection()
                        } else {
                            try {
                                // Blocks the calling thread for 500 ms before reconnecting, with
                                // one reconnect retry. A false return from connectDevice is
                                // reported at once as a type 2 error.
                                Thread.sleep(500)
                            } catch (ignored: InterruptedException) {
                            }
                            val params = ConnectParams.Builder()
                                .address(mSelectedDevice!!.address)
                                .reconnectTimes(1)
                                .build()
                            if (!getDfuHelper().connectDevice(params)) {
                                notifyTestError(
                                    2,
                                    TestResult(2, "connect failed")
                                )
                            }
                        }
                    } else {
                        try {
                            Thread.sleep(500)
                        } catch (ignored: InterruptedException) {
                        }
                        val params = ConnectParams.Builder()
                            .address(mSelectedDevice!!.address)
                            .reconnectTimes(1)
                            .build()
                        if (!getDfuHelper().connectDevice(params)) {
                            notifyTestError(
                                2,
                                TestResult(2, "connect failed")
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the manager on first use and registers mManagerCallback at that point only, so the
     * callback is attached once. onDestroy tears the manager down only if this ran.
     */
    override fun getBeeProManager(): BeeProManager {
        if (mBeeProManager == null) {
            mBeeProManager = BeeProManager.getInstance(this)
            mBeeProManager.addManagerCallback(mManagerCallback)
        }
        return mBeeProManager
    }

    /**
     * The base class records the result first, then the report view is refreshed. Each early exit
     * ends the test: an already stopped test, a null result, or no selected device.
     */
    override fun handleAutoTestResult(testResult: TestResult?) {
        super.handleAutoTestResult(testResult)
        findViewById<TestResultView>(R.id.mTestResultView).refresh(testReport)
        if (testCompleted) {
            ZLogger.w(true, "auto test already aborted")
            onTestCompleted()
        } else if (testResult == null) {
            ZLogger.w(true, "testResult == null")
            onTestCompleted()
        } else if (mSelectedDevice == null) {
            ZLogger.w(false, "mSelectedDevice == null")
            onTestCompleted()
        } else {
            // A result arrived, so reconnect counting starts over for the next round.
            mReconTimes = 0
            // A successful round clears assistantFlag. It then waits mWaitActiveTime for the image
            // to activate before mActiveRunnable runs; without mActiveHandler it sends message 5
            // for the next round at once.
            if (testResult.type == 0) {
                checkStatus()
                assistantFlag = 0
                ZLogger.d("wait image active time: $mWaitActiveTime")
                if (mActiveHandler != null) {
                    notifyProcessStateChanged(STATE_OTA_WAIT_ACTIVE_IMAGE)
                    mActiveHandler!!.postDelayed(mActiveRunnable, mWaitActiveTime.toLong())
                } else {
                    ZLogger.v(true, "continue the next round ")
                    sendProcessStateMessage(5)
                }
            } else {
                // Type 2 and type 3 results stop the whole test and disconnect only when their
                // stop preference is set. Any other failure, including type 1, waits for
                // key-assistant correction when that is enabled, or else ends the test.
                if (testResult.type == 2 && QualityPrefHelper.getInstance()?.isAutoTestStopWithException!!) {
                    ZLogger.w(true, "stop with exception to analysis")
                    getDfuHelper().disconnect()
                    onTestCompleted()
                } else if (testResult.type == 3 && QualityPrefHelper.getInstance()?.isAutoTestStopWithError!!) {
                    ZLogger.w(true, "stop with error to analysis")
                    getDfuHelper().disconnect()
                    onTestCompleted()
                } else {
                    checkStatus()
                    if (QualityPrefHelper.getInstance()?.isAutoTestKeyAssistantEnabled!!) {
                        waitForEvbCorrection()
                    } else {
                        onTestCompleted()
                    }
                }
            }
        }
    }

    /**
     * During a run the error becomes the round's result and the log restarts for the next round.
     * When idle, the views are refreshed and the report exported instead.
     */
    override fun handleDfuError(testResult: TestResult?) {
        super.handleDfuError(testResult)
        updateMessageView(testResult?.message)
        if (isOtaProcessing) {
            handleAutoTestResult(testResult)
            WriteLog.getInstance().restartLog()
        } else {
            checkStatus()
            exportTestReport()
        }
    }

    override fun handleMessageImpl(message: Message) {
        super.handleMessageImpl(message)
        // Message 1 reports the key assistant's connection state, message 16 is a refresh that may
        // start or continue a round, and message 9 dismisses the progress bar and refreshes.
        when (message.what) {
            1 -> {
                val assistantState = keyAssistantConnectionState
                val msg =
                    String.format("key assistent' state =0x%04X", assistantState)
                ZLogger.d(msg)
                // With bits 0x200 and 0x100 both set, exactly 773 counts as connected and presses
                // a key. That key is pairing mode when assistantFlag is 0 and reset when it is 1.
                // Values above 773 are shown as unsupported and lower ones as connecting.
                if (assistantState and 0x300 == 0x300) {
                    if (assistantState == 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle =
                            getString(R.string.rtk_dfu_connection_state_connected)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_green_500
                            )
                        )
                        if (assistantFlag == 0) {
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
                    } else if (assistantState > 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle =
                            getString(R.string.rtk_dfu_connection_state_not_supported)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_red_500
                            )
                        )
                    } else {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle =
                            getString(R.string.rtk_dfu_connection_state_connecting)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_orange_500
                            )
                        )
                    }
                } else {
                    // Without both bits, 0x400 is tested first, then 0x200, then 0x100. For
                    // example, 0x600 takes the first branch and reports an error before 0x200 is
                    // considered.
                    if (assistantState and 0x400 == 0x400) {
                        notifyTestError(
                            2,
                            TestResult(2, "key assistant not ready")
                        )
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle =
                            getString(R.string.rtk_dfu_connection_state_disconnecting)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_orange_500
                            )
                        )
                    } else if (assistantState and 0x200 == 0x200) {
                        notifyTestError(
                            2,
                            TestResult(2, "key assistant not ready")
                        )
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle =
                            getString(R.string.rtk_dfu_connection_state_connecting)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_orange_500
                            )
                        )
                    } else if (assistantState and 0x100 == 0x100 || assistantState and 0x101 == 0x101) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle =
                            getString(R.string.rtk_dfu_connection_state_disconnected)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext, R.color.material_grey_500
                            )
                        )

                        // A key assistant that drops during a run fails the round with type 3.
                        if(isOtaProcessing){
                            handleAutoTestResult(
                                TestResult(
                                    3,
                                    getString(R.string.rtk_toast_pressure_key_assistant_disconnected)
                                )
                            )
                        }
                    }
                }
            }
            16 -> {
                checkStatus()
                // STATE_OTA_RECONNECTING_BREDR is the state onEvbCorrectionTimeout sets, so a
                // refresh in that state starts the next OTA run.
                if (state == STATE_OTA_RECONNECTING_BREDR) {
                    ZLogger.d("MSG_REFRESH: start ota ")
                    startOtaProcess()
                } else if (state == STATE_OTA_WAIT_ACTIVE_IMAGE) {
                    ZLogger.d("active image success, start to reconnect spp")
                    // In STATE_OTA_WAIT_ACTIVE_IMAGE the pending schedule task is dropped before
                    // the reconnect so it does not run on top of it.
                    scheduleHandler!!.removeCallbacks(scheduleRunnable)
                    onEvbCorrectionTimeout()
                } else if (state and 0x100 == 0x100) {
                    cancelProgressBar()
                }
            }
            9 -> {
                cancelProgressBar()
                checkStatus()
            }
        }
    }

    override fun onAssiatantKeyUp() {
        super.onAssiatantKeyUp()
        // Both tests require every bit of their mask, so 2049 and 2050 match, while 2052 (0x804)
        // does not. A match schedules evbCorrectionTask 2000 ms later; startOtaProcess and the
        // stop button remove it.
        if (state and 0x801 == 0x801 ||
            state and 0x802 == 0x802
        ) {
            ZLogger.d(true, "retry to recconnect spp ")
            keyAssistantHandler?.postDelayed(evbCorrectionTask, 2000)
        }
    }

    override fun onBtScannerCallback(device: BluetoothDevice?, scanRecord: SpecScanRecord?) {
        // A null device is ignored. Otherwise it replaces the selection, clears the LE address and
        // connects with one retry, bonding only if SPP pairing is enabled in settings.
        device ?: return
        mSelectedDevice = device
        mDeviceLeAddr = null
        ZLogger.v("mDeviceLeAddr=$mDeviceLeAddr")
        notifyProcessStateChanged(STATE_BREDR_CONNECTING)
        showProgressBar(
            getString(
                R.string.rtk_dfu_connect_device,
                device.address
            )
        )
        val params = ConnectParams.Builder()
            .address(mSelectedDevice!!.address)
            .createBond(SettingsHelper.getInstance()?.isSppConnectionPairEnabled!!)
            .reconnectTimes(1)
            .build()
        // Only a false return from connectDevice drops the progress bar here. Otherwise the bar
        // stays until the DFU callback's state 527 or a later refresh dismisses it.
        if (!getDfuHelper().connectDevice(params)) {
            cancelProgressBar()
            showShortToast("connect failed")
        }
    }


    class PressureExecutor : Thread()

    /**
     * The key assistant row follows the preference on every resume. The same check runs when the
     * sliding pane closes, so a change made in settings shows up without a restart.
     */
    override fun onResume() {
        super.onResume()
        if(QualityPrefHelper.getInstance()?.isAutoTestKeyAssistantEnabled!!){
            findViewById<RelativeLayout>(R.id.mKeyAssistantView).visibility = View.VISIBLE
        }else{
            findViewById<RelativeLayout>(R.id.mKeyAssistantView).visibility = View.GONE
        }
    }

    override fun redirect2Settings() {
        super.redirect2Settings()
        SettingsActivity.newInstance(this@BBproSppPressureActivity, 11)
    }

    override fun startOtaProcess() {
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device)
        } else {
            // Each run gets a fresh log and STATE_OTA_PROCESSING before anything else, so the stop
            // button sees that state and aborts through the helper.
            WriteLog.getInstance().restartLog()
            notifyProcessStateChanged(STATE_OTA_PROCESSING)
            // Timers left from a previous round are cleared so none fires in the middle of this
            // run. scheduleHandler and keyAssistantHandler must already exist, since they are
            // dereferenced with !!.
            scheduleHandler!!.removeCallbacks(scheduleRunnable)
            evbHandler?.removeCallbacks(evbCorrectionRunnable)
            keyAssistantHandler!!.removeCallbacks(evbCorrectionTask)
            cancelProgressBar()
            configureDfuConfig()
            getDfuConfig().address = mSelectedDevice?.address
            // Without device info the protocol type falls back to 0.
            if (otaDeviceInfo != null) {
                getDfuConfig().setProtocolType(otaDeviceInfo!!.protocolType)
            } else {
                getDfuConfig().setProtocolType(0)
            }
            checkStatus()
            findViewById<MessageView>(R.id.mMessageView).setProgress(null)
            // Cleared here and read again when the delayed start fires. A stop pressed within that
            // second reports an abort with type 1 instead of starting the procedure.
            testCompleted = false
            uiHandler.postDelayed(object : Runnable {
                override fun run() {
                    if (testCompleted) {
                        val msg = getString(R.string.rtk_toast_pressure_aborted)
                        notifyTestError(2, TestResult(1, msg))
                        return
                    }
                    // The QC test flags are read from settings at start time, so changes made
                    // during the one-second delay still apply.
                    val params = QcConfig.Builder()
                        .aes(SettingsHelper.getInstance()?.isTestParamsAesEncryptEnabled!!)
                        .buffercheck(SettingsHelper.getInstance()?.isTestParamsBufferCheckEnabled!!)
                        .copyFail(SettingsHelper.getInstance()?.isTestParamsCopyFailEnabled!!)
                        .skipFail(SettingsHelper.getInstance()?.isTestParamsSkipFailEnabled!!)
                        .stress(SettingsHelper.getInstance()?.isTestParamsStressTestEnabled!!)
                        .build()
                    // A procedure that fails to start becomes a type 2 round result, which goes
                    // through the same stop or correction rules as other failures.
                    if (!getDfuHelper().startOtaProcedure(otaDeviceInfo, dfuConfig, params, false)) {
                        handleAutoTestResult(TestResult(2, getString(R.string.rtk_dfu_toast_operation_failed)))
                    }
                }
            }, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        // Views are bound and listeners set before the Bluetooth checks. If isBLESupported
        // finishes the activity, the method returns before the helper is initialised or the
        // certification dialog is shown.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_pressure_bbpro_spp)
        mToolbar = findViewById<View>(R.id.toolbar_actionbar) as Toolbar
        mToolbar.setTitle(R.string.rtk_dfu_quality_title_pressure_test)
        mToolbar.subtitle = "8763B"
        setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })
        findViewById<SettingsItem>(R.id.itemTestParams)
            .setOnClickListener(object : View.OnClickListener {
                // Each tap toggles the dialog: it is dismissed if already added, and shown with a
                // fade otherwise.
                override fun onClick(v: View) {
                    try {
                        if (settingsDialog == null) {
                            settingsDialog = SettingsDialogFragment.getInstance(
                                null,
                                otaDeviceInfo
                            )
                        } else {
                            settingsDialog!!.reload(otaDeviceInfo)
                        }

                        val ft = supportFragmentManager.beginTransaction()
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        if (settingsDialog!!.isAdded) {
                            settingsDialog!!.dismiss()
                        } else {
                            settingsDialog!!.show(ft, "SettingsDialogFragment")
                        }
                    } catch (e: Exception) {
                        ZLogger.e(e.toString())
                    }
                }
            })
        findViewById<SettingsItem>(R.id.mFilePathView)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    selectFile()
                }
            })
        findViewById<SettingsItem>(R.id.mDeviceView)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    clickTargetInfo()
                }
            })

        findViewById<SlidingPaneLayout>(R.id.slidePanelLayout)
            .setPanelSlideListener(object : SlidingPaneLayout.PanelSlideListener {
                override fun onPanelClosed(panel: View) {
                    if(QualityPrefHelper.getInstance()?.isAutoTestKeyAssistantEnabled!!){
                        findViewById<RelativeLayout>(R.id.mKeyAssistantView).visibility = View.VISIBLE
                    }else{
                        findViewById<RelativeLayout>(R.id.mKeyAssistantView).visibility = View.GONE
                    }
                }

                override fun onPanelOpened(panel: View) {}
                override fun onPanelSlide(panel: View, slideOffset: Float) {}
            })
        findViewById<MessageView>(R.id.mMessageView).setMessage(null)
        // Starts a new report recording and sends message 5, the same message handleAutoTestResult
        // uses to begin the next round.
        findViewById<Button>(R.id.btnUpload).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View) {
                super.onNoDoubleClick(v)
                testReport.startRecord()
                findViewById<TestResultView>(R.id.mTestResultView).refresh(testReport)
                sendProcessStateMessage(5)
            }
        })
        findViewById<Button>(R.id.btnStop).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View) {
                super.onNoDoubleClick(v)
                ZLogger.v("click stop, mState=$state")
                // A second stop during STATE_ABORT_PROCESSING does nothing. In STATE_OTA_PROCESSING
                // the state goes to STATE_ABORT_PROCESSING and the helper abort does the cleanup. In
                // any other state the timers are cleared and the screen is reset here.
                if (state == STATE_ABORT_PROCESSING) {
                    ZLogger.v("is alreay in abort processing")
                } else if (state == STATE_OTA_PROCESSING) {
                    notifyProcessStateChanged(STATE_ABORT_PROCESSING)
                    testCompleted = true
                    getDfuHelper().abort()
                } else {
                    testCompleted = true
                    getDfuHelper().abort()
                    notifyProcessStateChanged(STATE_ABORTED)
                    scheduleHandler?.removeCallbacks(scheduleRunnable)
                    evbHandler?.removeCallbacks(evbCorrectionRunnable)
                    keyAssistantHandler?.removeCallbacks(evbCorrectionTask)
                    notifyScanLock()
                    checkStatus()
                }
            }
        })
        findViewById<SettingsItem>(R.id.mKeyAssistantView).setOnClickListener(
            object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View) {
                    super.onNoDoubleClick(v)
                    openKeyAssistant()
                }
            })
        findViewById<SettingsItem>(R.id.mWorkModeView)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View) {
                    super.onNoDoubleClick(v)
                    // The work mode can be changed only when idle and after a device has reported
                    // its info.
                    if (!isOtaProcessing && otaDeviceInfo != null) {
                        selectWorkMode()
                    }
                }
            })
        isBLESupported()
        if (isFinishing) return
        if (!isBLEEnabled()) {
            redirect2EnableBT()
        } else {
            initialize()
        }
        // Runs even when Bluetooth is off and redirect2EnableBT was called instead of initialize.
        getDfuHelper().initialize(dfuHelperCallback)
        if(!QualityPrefHelper.getInstance()?.isCertified!!){
            showCertificationDialog()
        }
    }

    /**
     * Removes pending UI callbacks first, so the delayed OTA start cannot fire afterwards. The
     * manager is unhooked, disconnected and destroyed only if getBeeProManager created it.
     */
    override fun onDestroy() {
        super.onDestroy()
        uiHandler.removeCallbacksAndMessages(null)
        if (mBeeProManager != null) {
            mBeeProManager.removeManagerCallback(mManagerCallback)
            mBeeProManager.disconnect()
            mBeeProManager.destroy()
        }
    }

    /**
     * The base class handles the text first; the message view then displays it, with null clearing
     * it.
     */
    override fun updateMessageView(filename: String?) {
        super.updateMessageView(filename)
        findViewById<MessageView>(R.id.mMessageView).setMessage(filename)

    }

    /**
     * Creates the adapter on first use and registers dfuHelperCallback at that point only. Every
     * helper call in this activity goes through this getter, so creation and registration happen
     * on the first such call.
     */
    override fun getDfuHelper(): SppDfuAdapter {
        if (mDfuAdapter == null) {
            mDfuAdapter = SppDfuAdapter.getInstance(this@BBproSppPressureActivity)
            mDfuAdapter.addDfuHelperCallback(dfuHelperCallback)
        }
        return mDfuAdapter
    }

    /**
     * Sets the message view's progress value; checkStatus resets it to null whenever no run is in
     * progress.
     */
    override fun updateMessageView(progress: Int) {
        super.updateMessageView(progress)
        findViewById<MessageView>(R.id.mMessageView).setProgress(progress)
    }

    companion object
}
