/*
 * Runs a repeated firmware-update stress test on a headset. The user picks a device and an image
 * file and presses upload; each round then starts an OTA procedure through HeadsetDfuAdapter,
 * waits for the new image to become active, reconnects, and starts the next round. Two callback
 * objects feed this flow: dfuHelperCallback carries progress, process state, connection state and
 * errors from the adapter, and managerCallback carries BeeProManager connection changes. Most
 * reactions go through sendProcessStateMessage or sendMessage into handleMessageImpl, where the
 * inherited state field picks the branch. handleAutoTestResult decides whether to schedule the
 * next round, wait for the key assistant or end the test, and checkStatus redraws the views after
 * each change.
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
import com.realsil.sdk.dfu.utils.HeadsetDfuAdapter
import com.realsil.sdk.support.scanner.LegacyScannerActivity
import com.realsil.sdk.support.view.SettingsItem
import listener.NoDoubleClickListener

class HeadsetPressureActivity : BBProPressureActivity<HeadsetDfuAdapter>() {

    /**
     * Assigned in onCreate before any use; its subtitle is a fixed chip name rather than one read
     * from the connected device.
     */
    lateinit var mToolbar: Toolbar
    /**
     * Created lazily on the first click of the test-parameters item and kept afterwards, so later
     * clicks only reload it with the current otaDeviceInfo.
     */
    private var settingsFragment: SettingsDialogFragment? = null
    /**
     * Used only to delay the start of the OTA procedure in startOtaProcess by one second.
     */
    private val mHandler = Handler()

    /**
     * Registered exactly once, when getBeeProManager first creates the manager, and removed again
     * in onDestroy.
     */
    private val managerCallback = object : BumblebeeCallback() {
        // Logs both connection state and activity state in hex. For example, connState 0x0200 with
        // state 0x0804 logs "connState: 0x0200, mState= 0x0804".
        override fun onConnectionStateChanged(device: BluetoothDevice?, status: Int, newState: Int) {
            super.onConnectionStateChanged(device, status, newState)
            try {
                val connState = beeProManager.connState
                val msg = String.format("connState: 0x%04X, mState= 0x%04X", connState, state)
                ZLogger.d(msg)
                // A connState of 0 sets assistantFlag to 1, which makes the key-assistant handler
                // call resetEvb instead of enableEvb2PairMode. It also either refreshes the views
                // or retries the connection, depending on the activity state.
                if (connState == 0) {
                    assistantFlag = 1
                    when (state) {
                        // Only 2050 and 2052 trigger a reconnect attempt; 2049 and every other
                        // state just send process message 9.
                        2049 -> sendProcessStateMessage(9)

                        2052 -> onEvbCorrectionTimeout()

                        2050 -> onEvbCorrectionTimeout()

                        else -> sendProcessStateMessage(9)
                    }
                } else if (connState == 512) {
                    // A connState of 512 clears assistantFlag and posts message 16;
                    // handleMessageImpl then decides whether to start OTA or reconnect.
                    assistantFlag = 0
                    sendMessage(16, false)
                } else {
                    // Any other connection state is only logged and changes nothing.
                    ZLogger.d("ignore state: $connState")
                }
            } catch (e: Exception) {
                // Exceptions from reading the manager state or posting messages are logged and
                // swallowed, so a failure here never reaches the caller.
                ZLogger.e(e.toString())
            }
        }

        // Applies the same decision as onConnectionStateChanged, with the same branches for
        // connState 0 and 512, but reacts to changes in the service connection.
        override fun onServiceConnectionStateChanged(status: Boolean) {
            super.onServiceConnectionStateChanged(status)
            ZLogger.d("onServiceConnectionStateChanged, status=$status")
            try {
                val connState = beeProManager.connState
                val msg = String.format("connState: 0x%04X, mState= 0x%04X", connState, state)
                ZLogger.d(msg)
                if (connState == 0) {
                    assistantFlag = 1
                    when (state) {
                        2049 -> sendProcessStateMessage(9)

                        2052 -> onEvbCorrectionTimeout()

                        2050 -> onEvbCorrectionTimeout()

                        else -> sendProcessStateMessage(9)
                    }
                } else if (connState == 512) {
                    assistantFlag = 0
                    sendMessage(16, false)
                } else {
                    ZLogger.d("ignore state: $connState")
                }
            } catch (e: Exception) {
                ZLogger.e(e.toString())
            }
        }
    }

    /**
     * Handles adapter events. Process-state and progress events are dropped unless a round is
     * running; connection-state and error events are always handled. Every handler moves its work
     * onto the UI thread.
     */
    private val dfuHelperCallback = object : DfuAdapter.DfuHelperCallback() {
        override fun onProcessStateChanged(state: Int, throughput: Throughput?) {
            super.onProcessStateChanged(state, throughput)
            // Events that arrive outside a round are only logged, so a late callback from an
            // aborted round cannot update the views or report a result.
            if (!isOtaProcessing) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", this@HeadsetPressureActivity.state))
                return
            }
            runOnUiThread {
                cancelProgressBar()
                // Stored so that onProgressChanged knows when to show the per-file counter, which
                // it does only while this value is 521.
                mProcessState = state
                val stateString = getString(DfuHelperImpl.getProgressStateResId(state))
                when (state) {
                    // State 258 closes a round. The wait time for image activation is computed
                    // first, because handleAutoTestResult reads mWaitActiveTime when it schedules
                    // the next step. The log is then restarted, keeping it only when the
                    // preference to save success logs is set.
                    258 -> {
                        calcuActiveImageTime()
                        updateMessageView(stateString)
                        if (isOtaProcessing) {
                            handleAutoTestResult(TestResult(0, 0, stateString))
                            WriteLog.getInstance().restartLog(QualityPrefHelper.getInstance()!!.isSavePressureSuccessLog)
                        }
                    }

                    521 -> updateMessageView(stateString)
                    515, 516, 519, 520 -> updateMessageView(stateString)

                    else -> updateMessageView(stateString)
                }
            }
        }

        // make sure warp this funciton as runOnUiThread
        override fun onProgressChanged(progress: DfuProgressInfo) {
            super.onProgressChanged(progress)
            if (!isOtaProcessing) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", this@HeadsetPressureActivity.state))
                return
            }
            runOnUiThread {
                // Kept so that calcuActiveImageTime can later base the activation wait on
                // activeImageSize.
                mDfuProgressInfo = progress
                updateMessageView(progress.totalProgress)
                if (mProcessState == 521) {
                    val currentFile = progress.currentFileIndex
                    val total = progress.maxFileCount
                    // The file index is zero-based, so one is added for display and the result is
                    // capped at the file count. For example, index 2 of 3 shows "3/3", and an
                    // index of 3 that runs past the end still shows "3/3".
                    val progressBinIndex = Math.min(currentFile + 1, total)
                    updateMessageView(
                        getString(
                            R.string.rtk_dfu_state_ota_send_file,
                            progressBinIndex,
                            total
                        )
                    )
                }
            }
        }

        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            runOnUiThread {
                when (state) {
                    527 -> {
                        // 527 during STATE_OTA_WAIT_ACTIVE_IMAGE is the reconnect after a successful
                        // round, so the next round starts with message 5. Otherwise it is a first
                        // connection, and the device info is read before the view refreshes.
                        if (this@HeadsetPressureActivity.state == STATE_OTA_WAIT_ACTIVE_IMAGE) {
                            ZLogger.v(true, "continue the next round ")
                            sendProcessStateMessage(5)
                        } else {
                            // A first connection refreshes the state to STATE_BREDR_CONNECTED and
                            // caches the adapter's device info before message 4 is posted.
                            // checkStatus and the settings dialog read this cached copy.
                            cancelProgressBar()
                            ZLogger.v("onTargetInfoChanged...")
                            notifyProcessStateChanged(STATE_BREDR_CONNECTED)
                            otaDeviceInfo = dfuHelper.otaDeviceInfo
                            sendProcessStateMessage(4)
                        }
                    }

                    // 4097 and 4098 also start the next round during STATE_OTA_WAIT_ACTIVE_IMAGE.
                    // When no round is running, the stale device info is cleared.
                    4097, 4098 -> {
                        if (this@HeadsetPressureActivity.state == STATE_OTA_WAIT_ACTIVE_IMAGE) {
                            ZLogger.v(true, "continue the next round ")
                            sendProcessStateMessage(5)
                        } else if (!isOtaProcessing) {
                            otaDeviceInfo = null
                            sendProcessStateMessage(4)
                        }
                    }
                }
            }
        }

        // Every error code, including 256 and 265, becomes a type-3 TestResult carrying the parsed
        // error text. handleDfuError then either ends the round or refreshes the idle view.
        override fun onError(type: Int, errorCode: Int) {
            super.onError(type, errorCode)
            runOnUiThread {
                try {
                    cancelProgressBar()
                    val errorInfo = DfuHelperImpl.parseError(applicationContext, type, errorCode)
                    when (errorCode) {
                        256, 265 -> handleDfuError(TestResult(3, errorCode, errorInfo))

                        else -> handleDfuError(TestResult(3, errorCode, errorInfo))
                    }
                } catch (e: Exception) {
                    ZLogger.e(e.toString())
                }
            }
        }
    }

    /**
     * Wires every view before the Bluetooth checks. isBLESupported can finish the activity, and
     * the early return then skips initialization and the adapter callback registration.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_pressure_bbpro_spp)
        mToolbar = findViewById<View>(R.id.toolbar_actionbar) as Toolbar
        mToolbar.setTitle(R.string.rtk_dfu_quality_title_pressure_test)
        mToolbar.subtitle = "8763B" // hardcode 8763B
        setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        mToolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<SettingsItem>(R.id.itemTestParams).setOnClickListener {
            try {
                // Clicking the test-parameters item alternates between showing and dismissing the
                // same dialog fragment. Its device info is refreshed before every show.
                if (settingsFragment == null) {
                    settingsFragment = SettingsDialogFragment.getInstance(null, otaDeviceInfo)
                } else {
                    settingsFragment!!.reload(otaDeviceInfo)
                }
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                if (settingsFragment!!.isAdded) {
                    settingsFragment!!.dismiss()
                } else {
                    settingsFragment!!.show(transaction, "SettingsDialogFragment")
                }
            } catch (e: Exception) {
                ZLogger.e(e.toString())
            }
        }
        findViewById<SettingsItem>(R.id.mFilePathView).setOnClickListener { selectFile() }
        findViewById<SettingsItem>(R.id.mDeviceView).setOnClickListener { clickTargetInfo() }
        val slidingPaneLayout = findViewById<SlidingPaneLayout>(R.id.slidePanelLayout)
        slidingPaneLayout.setPanelSlideListener(object : SlidingPaneLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View, slideOffset: Float) {
            }

            override fun onPanelOpened(panel: View) {
            }

            // The key-assistant item is shown only when the auto-test key-assistant preference is
            // on; the same check runs again in onResume.
            override fun onPanelClosed(panel: View) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).visibility = View.VISIBLE
                } else {
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).visibility = View.GONE
                }
            }
        })
        // Clears the message area so that no message appears before the first round.
        findViewById<MessageView>(R.id.mMessageView).setMessage(null)
        val btnUpload = findViewById<Button>(R.id.btnUpload)
        // Starts a new test. The report begins recording and is redrawn before message 5 is
        // posted, so the result view is reset when the first round reports.
        btnUpload.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                testReport.startRecord()
                findViewById<TestResultView>(R.id.mTestResultView).refresh(testReport)
                // Message 5 is also what the adapter callbacks post to start each following round.
                sendProcessStateMessage(5)
            }
        })
        val btnStop = findViewById<Button>(R.id.btnStop)
        btnStop.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                ZLogger.v("click stop, mState=$state")
                // STATE_ABORT_PROCESSING means an abort is already underway. STATE_OTA_PROCESSING
                // is set by startOtaProcess before the delayed start, so the abort is left to the
                // adapter callbacks to finish.
                if (state == STATE_ABORT_PROCESSING) {
                    ZLogger.v("is alreay in abort processing")
                } else if (state == STATE_OTA_PROCESSING) {
                    notifyProcessStateChanged(STATE_ABORT_PROCESSING)
                    testCompleted = true
                    dfuHelper.abort()
                } else {
                    // Outside a running procedure nothing will call back, so the activity marks
                    // itself aborted right away. It also cancels every pending scheduled round,
                    // EVB correction and key-assistant task, so none of them can restart the test
                    // after Stop.
                    testCompleted = true
                    dfuHelper.abort()
                    notifyProcessStateChanged(STATE_ABORTED)
                    scheduleHandler?.removeCallbacks(scheduleRunnable)
                    evbHandler?.removeCallbacks(evbCorrectionRunnable)
                    keyAssistantHandler?.removeCallbacks(evbCorrectionTask)
                    notifyScanLock()
                    checkStatus()
                }
            }
        })
        findViewById<SettingsItem>(R.id.mKeyAssistantView).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                openKeyAssistant()
            }
        })
        // The work mode can only be changed while idle and after device info has been read. A
        // click at any other time is ignored.
        findViewById<SettingsItem>(R.id.mWorkModeView).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                if (!isOtaProcessing) {
                    if (otaDeviceInfo == null) {
                        return
                    }
                    selectWorkMode()
                }
            }
        })
        isBLESupported()
        if (isFinishing) return
        if (!isBLEEnabled) {
            redirect2EnableBT()
        } else {
            initialize()
        }
        // Registering the callback with initialize happens even when Bluetooth is off and the user
        // is sent to enable it.
        dfuHelper.initialize(dfuHelperCallback)
        if (!QualityPrefHelper.getInstance()!!.isCertified) {
            showCertificationDialog()
        }
    }

    /**
     * Unregisters the manager callback before disconnecting and destroying the manager, so the
     * shutdown does not call back into this finishing activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mBeeProManager != null) {
            mBeeProManager.removeManagerCallback(managerCallback)
            mBeeProManager.disconnect()
            mBeeProManager.destroy()
        }
    }

    override fun redirect2Settings() {
        super.redirect2Settings()
        // Opens the settings screen with request code 11.
        SettingsActivity.newInstance(this, 11)
    }

    override fun onResume() {
        super.onResume()
        if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
            findViewById<SettingsItem>(R.id.mKeyAssistantView).visibility = View.VISIBLE
        } else {
            findViewById<SettingsItem>(R.id.mKeyAssistantView).visibility = View.GONE
        }
    }

    /**
     * Both checks are bit masks: state and 0x801 equals 0x801 only when both of those bits are
     * set. For example, 2049 (0x801) matches the first and 2050 (0x802) the second. 2052 (0x804)
     * matches neither, so no retry is scheduled.
     */
    override fun onAssiatantKeyUp() {
        super.onAssiatantKeyUp()
        if (state and 0x801 == 0x801 ||
            state and 0x802 == 0x802
        ) {
            ZLogger.d(true, "retry to recconnect spp ")
            // The reconnect task is started 2 seconds after the key is released.
            keyAssistantHandler?.postDelayed(evbCorrectionTask, 2000)
        }
    }

    /**
     * Uses a device picked in the scanner and connects to it over BR/EDR, bonding if needed and
     * allowing one reconnect. A null device is ignored; a failed connect request only hides the
     * progress bar and shows a toast.
     */
    override fun onBtScannerCallback(device: BluetoothDevice?, scanRecord: SpecScanRecord?) {
        device ?: return
        mSelectedDevice = device
        // The LE address is cleared, so any address left from an earlier selection is not reused.
        mDeviceLeAddr = null
        ZLogger.v("mDeviceLeAddr=$mDeviceLeAddr")
        notifyProcessStateChanged(STATE_BREDR_CONNECTING)
        showProgressBar(getString(R.string.rtk_dfu_connect_device, device.address))
        val builder = ConnectParams.Builder()
        val connectParams = builder.address(device.address)
            .createBond(true)
            .reconnectTimes(1)
            .build()
        val result = dfuHelper.connectDevice(connectParams)
        if (!result) {
            cancelProgressBar()
            showShortToast("connect failed")
        }
    }

    /**
     * Retries the BR/EDR connection after a round or a lost link. pendingState counts the attempts
     * and is reset to 0 by handleAutoTestResult. Attempts 1, 3 and 4 reconnect directly, and
     * attempt 5 ends the round with a type-2 error. On attempt 2, when the key assistant is
     * enabled, the code waits for EVB correction instead of connecting.
     */
    override fun onEvbCorrectionTimeout() {
        notifyProcessStateChanged(STATE_OTA_RECONNECTING_BREDR)
        // A Stop pressed in the meantime is reported as a type-1 aborted result rather than as a
        // reconnect.
        if (testCompleted) {
            val msg = getString(R.string.rtk_toast_pressure_aborted)
            notifyTestError(2, TestResult(1, msg))
            return
        }
        val device = mSelectedDevice
        if (device == null) {
            // Without a selected device there is nothing to reconnect to, so the test is marked
            // complete before the error is reported.
            testCompleted = true
            notifyTestError(2, TestResult(2, "selected device is null"))
            return
        }
        pendingState++
        ZLogger.v("mReconTimes=$pendingState")
        if (pendingState > 4) {
            notifyTestError(2, TestResult(2, "reconnect br/edr times exceed to max: 4"))
        } else {
            if (pendingState == 2) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
                    waitForEvbCorrection()
                    return
                }
            }
            try {
                // Blocks the calling thread for half a second before each reconnect request.
                Thread.sleep(500)
            } catch (ignore: InterruptedException) {
            }
            val builder = ConnectParams.Builder()
            val connectParams = builder.address(device.address)
                .createBond(true)
                .reconnectTimes(1)
                .build()
            val result = dfuHelper.connectDevice(connectParams)
            if (!result) {
                notifyTestError(2, TestResult(2, "connect failed"))
            }
        }
    }

    /**
     * Prepares a round and then starts it one second later. The state changes to
     * STATE_OTA_PROCESSING at once, so the Stop button takes the abort path while the start is
     * still delayed. All pending schedule, EVB and key-assistant callbacks are removed, so they
     * cannot interfere with the new round.
     */
    override fun startOtaProcess() {
        if (mSelectedDevice == null) {
            showShortToast(R.string.rtk_toast_no_device)
            return
        }
        WriteLog.getInstance().restartLog()
        notifyProcessStateChanged(STATE_OTA_PROCESSING)
        scheduleHandler.removeCallbacks(scheduleRunnable)
        if (evbHandler != null) {
            evbHandler?.removeCallbacks(evbCorrectionRunnable)
        }
        keyAssistantHandler.removeCallbacks(evbCorrectionTask)
        cancelProgressBar()
        // The config is reset to channel type 1 and MTU 256 on every round, before the address and
        // protocol type are set for the selected device.
        configureDfuConfig()
        dfuConfig.address = mSelectedDevice?.address
        otaDeviceInfo?.let {
            dfuConfig.protocolType = it.protocolType
        } ?: dfuConfig.setProtocolType(0)
        checkStatus()
        findViewById<MessageView>(R.id.mMessageView).setProgress(null)
        // Cleared here so that only a Stop pressed during the one-second delay makes the delayed
        // block report an abort.
        testCompleted = false
        mHandler.postDelayed({
            if (testCompleted) {
                val msg = getString(R.string.rtk_toast_pressure_aborted)
                notifyTestError(2, TestResult(1, msg))
                return@postDelayed
            }
            // Test parameters are read from the settings when the round actually starts, so any
            // change made during the delay still applies.
            val qcConfig = QcConfig.Builder()
                .aes(SettingsHelper.getInstance()!!.isTestParamsAesEncryptEnabled)
                .buffercheck(SettingsHelper.getInstance()!!.isTestParamsBufferCheckEnabled)
                .copyFail(SettingsHelper.getInstance()!!.isTestParamsCopyFailEnabled)
                .skipFail(SettingsHelper.getInstance()!!.isTestParamsSkipFailEnabled)
                .stress(SettingsHelper.getInstance()!!.isTestParamsStressTestEnabled)
                .build()
            val result = dfuHelper.startOtaProcedure(otaDeviceInfo, dfuConfig, qcConfig, false)
            // If the adapter refuses to start, the refusal becomes a type-2 result, which goes
            // through the same retry or stop handling as a failed round.
            if (!result) {
                val msg = getString(R.string.rtk_dfu_toast_operation_failed)
                handleAutoTestResult(TestResult(2, msg))
            }
        }, 1000)
    }

    /**
     * While a round runs, or once device info exists, this only shows the device info dialog.
     * Otherwise it drops the current connection and opens the scanner with request code 36, and
     * the scanner requires devices to have a name.
     */
    fun clickTargetInfo() {
        if (isOtaProcessing) {
            showDeviceInfoDialogFragment()
        } else {
            findViewById<MessageView>(R.id.mMessageView).setMessage(null)
            if (otaDeviceInfo == null) {
                dfuHelper.disconnect()
                val scannerParams = ScannerParams(32)
                scannerParams.setNameNullable(false)
                val intent = Intent(this, LegacyScannerActivity::class.java)
                intent.putExtra("scannerParams", scannerParams)
                startActivityForResult(intent, 36)
            } else {
                showDeviceInfoDialogFragment()
            }
        }
    }


    /**
     * Message 16 is posted when the manager reports connState 512. Its outcome depends on the
     * state: in 2052 a new round starts, in 2049 the periodic schedule is cancelled and a
     * reconnect is tried, and in any other state with bit 0x100 set only the progress bar is
     * hidden.
     */
    override fun handleMessageImpl(msg: Message) {
        super.handleMessageImpl(msg)
        when (msg.what) {
            16 -> {
                checkStatus()
                when (state) {
                    2052 -> {
                        ZLogger.d("MSG_REFRESH: start ota ")
                        startOtaProcess()
                    }

                    2049 -> {
                        ZLogger.d("active image success, start to reconnect spp")
                        scheduleHandler.removeCallbacks(scheduleRunnable)
                        onEvbCorrectionTimeout()
                    }

                    else -> if (state and 0x100 == 0x100) {
                        cancelProgressBar()
                    }
                }
            }

            9 -> {
                cancelProgressBar()
                checkStatus()
            }

            // Message 1 reports the key-assistant connection state. The branches are checked in
            // order, so a value with both 0x300 bits set never reaches the 0x400 or 0x200 checks.
            1 -> {
                val connState = getKeyAssistantConnectionState()
                val msg = String.format("key assistent' state =0x%04X", connState)
                ZLogger.d(msg)
                if (connState and 0x300 == 0x300) {
                    // Only 773 (0x305) counts as connected and presses the key. Values above 773
                    // that share the 0x300 bits are shown as not supported, and lower ones as
                    // still connecting.
                    if (connState == 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle = getString(R.string.rtk_dfu_connection_state_connected)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_green_500))
                        // press the key
                        val pressResult =
                            if (assistantFlag == 0) enableEvb2PairMode() else resetEvb()
                        if (!pressResult) {
                            notifyTestError(2, TestResult(2, "press key failed"))
                        }
                    } else if (connState > 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle = getString(R.string.rtk_dfu_connection_state_not_supported)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_red_500))
                    } else {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle = getString(R.string.rtk_dfu_connection_state_connecting)
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_orange_500))
                    }
                } else if (connState and 0x400 == 0x400) {
                    // A key assistant that is not ready is reported as a type-2 error, which can
                    // stop the test when stop-on-exception is enabled.
                    notifyTestError(2, TestResult(2, "key assistant not ready"))
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle = getString(R.string.rtk_dfu_connection_state_disconnecting)
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_orange_500))
                } else if (connState and 0x200 == 0x200) {
                    notifyTestError(2, TestResult(2, "key assistant not ready"))
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle = getString(R.string.rtk_dfu_connection_state_connecting)
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_orange_500))
                } else if (connState and 0x100 == 0x100 || connState and 0x101 == 0x101) {
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).subTitle = getString(R.string.rtk_dfu_connection_state_disconnected)
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_grey_500))
                    // A key assistant that disconnects during a round ends that round with a
                    // type-3 result.
                    if (isOtaProcessing) {
                        val msg = getString(R.string.rtk_toast_pressure_key_assistant_disconnected)
                        handleAutoTestResult(TestResult(3, msg))
                    }
                }
            }
        }
    }

    /**
     * Updates the work-mode subtitle after the inherited code applies the mode.
     */
    override fun changeWorkMode(i: Int) {
        super.changeWorkMode(i)
        findViewById<SettingsItem>(R.id.mWorkModeView).subTitle = getString(
            DfuHelperImpl.getWorkModeNameResId(
                i
            )
        )
    }

    @Suppress("DEPRECATION")
    override fun onActiveImageDone() {
        ZLogger.w(true, "onActiveImageDone, start to connect")
        val builder = ConnectParams.Builder()
        // mSelectedDevice must be set here, because the non-null assertion throws otherwise.
        val params = builder.address(mSelectedDevice!!.address)
            .createBond(true)
            .reconnectTimes(1)
            .build()
        val result = dfuHelper.connectDevice(params)
        if (!result) {
            notifyTestError(2, TestResult(2, "connect failed"))
        }
    }

    /**
     * Forces channel type 1 and a 256-byte primary MTU; startOtaProcess calls it before each
     * round.
     */
    fun configureDfuConfig() {
        dfuConfig.channelType = 1
        dfuConfig.primaryMtuSize = 256
    }

    @Suppress("DEPRECATION")
    override fun checkStatus() {
        super.checkStatus()
        try {
            val device = mSelectedDevice
            if (device != null) {
                findViewById<SettingsItem>(R.id.mDeviceView).subTitle = String.format("%s/%s", device.name, device.address)
                if (otaDeviceInfo != null) {
                    val deviceInfo = otaDeviceInfo!!
                    findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_green_500))
                    findViewById<SettingsItem>(R.id.mWorkModeView).subTitle = getString(
                        DfuHelperImpl.getWorkModeNameResId(
                            dfuConfig.otaWorkMode
                        )
                    )
                    // The test-parameters item is shown only for protocol type 17 with spec
                    // version 6 or higher. For example, protocol 17 with spec 5 hides it.
                    if (deviceInfo.protocolType == 17) {
                        if (deviceInfo.specVersion >= 6) {
                            findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.VISIBLE
                        } else {
                            findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                        }
                    } else {
                        findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                    }
                } else {
                    findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_grey_500))
                    findViewById<SettingsItem>(R.id.mWorkModeView).subTitle = null
                    findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                }
            } else {
                findViewById<SettingsItem>(R.id.itemTestParams).visibility = View.GONE
                findViewById<SettingsItem>(R.id.mDeviceView).subTitle = null
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_grey_500))
            }

            // image
            if (TextUtils.isEmpty(pendingMessage)) {
                binInfo = null
                findViewById<SettingsItem>(R.id.mFilePathView).subTitle = null
            } else if (binInfo == null) {
                try {
                    val builder = LoadParams.Builder()
                    // The image is checked against the current device info and the section-size,
                    // IC and version check flags in dfuConfig. dfuConfig.filePath is set only when
                    // loading succeeds.
                    val params = builder.setFilePath(pendingMessage)
                        .setOtaDeviceInfo(otaDeviceInfo)
                        .setSectionSizeCheckEnabled(dfuConfig.isSectionSizeCheckEnabled)
                        .setIcCheckEnabled(dfuConfig.isIcCheckEnabled)
                        .setVersionCheckEnabled(dfuConfig.isVersionCheckEnabled)
                        .build()
                    binInfo = FirmwareLoaderX.loadImageBinInfo(params)
                    if (binInfo != null) {
                        dfuConfig.filePath = pendingMessage
                        findViewById<SettingsItem>(R.id.mFilePathView).subTitle = dfuConfig.filePath
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_green_500
                            )
                        )
                    } else {
                        findViewById<SettingsItem>(R.id.mFilePathView).subTitle = null
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_red_500
                            )
                        )
                    }
                } catch (e: DfuException) {
                    // A load failure shows the exception message in red in place of the path.
                    findViewById<SettingsItem>(R.id.mFilePathView).subTitle = e.message
                    findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_red_500
                        )
                    )
                }
            }

            // handle button
            if (isOtaProcessing) {
                findViewById<Button>(R.id.btnUpload).visibility = View.GONE
                findViewById<Button>(R.id.btnStop).visibility = View.VISIBLE
            } else {
                findViewById<MessageView>(R.id.mMessageView).setProgress(null)
                findViewById<Button>(R.id.btnUpload).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnStop).visibility = View.GONE
                // Upload is enabled only when both device info and a parsed image exist.
                findViewById<Button>(R.id.btnUpload).isEnabled = otaDeviceInfo != null && binInfo != null
            }
        } catch (e: Exception) {
            ZLogger.e(e.toString())
        }
    }

    /**
     * Decides what follows each round result. An abort, a null result or a missing device ends the
     * test. Type 0, which state 258 produces, schedules the activation wait. Types 2 and 3 can
     * stop the test, depending on their preferences. Any other non-zero result either waits for
     * the key assistant or ends the test.
     */
    override fun handleAutoTestResult(testResult: TestResult?) {
        super.handleAutoTestResult(testResult)
        findViewById<TestResultView>(R.id.mTestResultView).refresh(testReport)
        if (testCompleted) {
            ZLogger.w(true, "auto test already aborted")
            onTestCompleted()
            return
        }

        if (testResult == null) {
            ZLogger.w(true, "testResult == null")
            onTestCompleted()
            return
        }
        if (mSelectedDevice == null) {
            ZLogger.w(false, "mSelectedDevice == null")
            onTestCompleted()
            return
        }
        // A finished round resets the reconnect counter, so each round gets up to four reconnect
        // attempts.
        pendingState = 0
        if (testResult.type == 0) {
            checkStatus()
            assistantFlag = 0
            ZLogger.d("wait image active time: $mWaitActiveTime")
            notifyProcessStateChanged(STATE_OTA_WAIT_ACTIVE_IMAGE)
            // The wait is twice mWaitActiveTime, so it is at most 40000 ms when the computed time
            // is capped at 20000.
            mActiveHandler.postDelayed(mActiveRunnable, (mWaitActiveTime * 2).toLong())
        } else {
            if (testResult.type == 2) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestStopWithException) {
                    ZLogger.w(true, "stop with exception to analysis")
                    // Disconnecting before completing leaves the device as it was when the failure
                    // happened, so the failure can be analysed.
                    dfuHelper.disconnect()
                    onTestCompleted()
                    return
                }
            }
            if (testResult.type == 3) {
                if (QualityPrefHelper.getInstance()!!.isAutoTestStopWithError) {
                    ZLogger.w(true, "stop with error to analysis")
                    dfuHelper.disconnect()
                    onTestCompleted()
                    return
                }
            }

            checkStatus()
            if (QualityPrefHelper.getInstance()!!.isAutoTestKeyAssistantEnabled) {
                waitForEvbCorrection()
            } else {
                onTestCompleted()
            }
        }
    }

    /**
     * During a round, the error counts as that round's result and the log is restarted for the
     * next one. When idle, the views are refreshed and the report is exported instead.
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

    override fun updateMessageView(message: String?) {
        super.updateMessageView(message)
        findViewById<MessageView>(R.id.mMessageView).setMessage(message)
    }

    override fun updateMessageView(progress: Int) {
        super.updateMessageView(progress)
        findViewById<MessageView>(R.id.mMessageView).setProgress(progress)
    }


    /**
     * Creates the manager once and registers managerCallback only at creation, so repeated calls
     * never add duplicate callbacks.
     */
    override fun getBeeProManager(): BeeProManager {
        if (mBeeProManager == null) {
            mBeeProManager = BeeProManager.getInstance(this)
            mBeeProManager.addManagerCallback(managerCallback)
        }
        return mBeeProManager
    }

    /**
     * Creates the adapter once and adds dfuHelperCallback only at creation; onCreate also passes
     * the same callback to initialize.
     */
    override fun getDfuHelper(): HeadsetDfuAdapter {
        if (mDfuAdapter == null) {
            mDfuAdapter = HeadsetDfuAdapter.getInstance(this)
            mDfuAdapter.addDfuHelperCallback(dfuHelperCallback)
        }
        return mDfuAdapter
    }

    /**
     * Allows 1 ms for every 30 bytes of the active image, capped at 20000 ms. For example, 300000
     * bytes gives 10000 ms, and 900000 bytes gives 30000, which is capped to 20000. Without
     * progress info the cap is used.
     */
    override fun calcuActiveImageTime() {
        mWaitActiveTime = if (mDfuProgressInfo != null) {
            Math.min(
                mDfuProgressInfo!!.activeImageSize / 30,
                20000
            )
        } else {
            20000
        }
        ZLogger.v("mWaitActiveTime= $mWaitActiveTime")
    }

    companion object

}
