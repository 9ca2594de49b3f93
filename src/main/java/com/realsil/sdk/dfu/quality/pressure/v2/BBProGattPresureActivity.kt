/*
 * A Bluetooth firmware-update stress-test screen: it lets the user pick a target device, load a
 * firmware image, choose a work mode, and start or stop repeated update runs through a shared
 * pressure manager. The manager reports its progress through mPressureCallback, which posts
 * message codes. handleMessageImpl turns those codes into view updates, and checkStatus redraws
 * the device, address, file and button state from the manager and the cached binInfo. The manager
 * must be initialized and given the adapter and callback before use; onCreate does this through
 * the pressureManager getter.
 */
package com.realsil.sdk.dfu.quality.pressure.v2

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.util2.LogUtil
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.DfuException
import com.realsil.sdk.dfu.image.FirmwareLoaderX
import com.realsil.sdk.dfu.image.LoadParams
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.quality.R
import com.realsil.sdk.dfu.quality.TestResult
import com.realsil.sdk.dfu.quality.keyassistant.KeyAssistantActivity
import com.realsil.sdk.dfu.quality.pressure.PressureManagerCallback
import com.realsil.sdk.dfu.quality.pressure.TestResultView
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.support.view.MessageView
import com.realsil.sdk.dfu.utils.GattDfuAdapter
import com.realsil.sdk.support.scanner.LegacyScannerActivity
import com.realsil.sdk.support.view.SettingsItem
import listener.NoDoubleClickListener

class BBProGattPresureActivity : BasePressureActivity<GattDfuAdapter, GattPressureManagerImpl>() {

    /**
     * Set once in onCreate; later uses assume onCreate has already run.
     */
    var mToolbar: Toolbar? = null

    fun configureDfuConfig() {}

    /**
     * The base class handles the mode change first, then the work-mode row's subtitle shows the
     * readable name for the new mode.
     */
    override fun changeWorkMode(workMode: Int) {
        super.changeWorkMode(workMode)
        val mWorkModeView = findViewById<SettingsItem>(R.id.mWorkModeView)
        mWorkModeView.setSubTitle(getString(DfuHelperImpl.getWorkModeNameResId(workMode)))
    }

    /**
     * Redraws every status row from the selected device, the manager's device info and binInfo.
     * Rows turn green when the device info or image is present, grey when the device info is
     * absent, and red when loading fails. The whole body is wrapped in a catch, so a null manager
     * or a missing view is logged instead of crashing the screen.
     */
    override fun checkStatus() {
        try {
            if (mSelectedDevice != null) {
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTitle(
                    String.format(
                        "%s/%s",
                        mSelectedDevice!!.name,
                        mSelectedDevice!!.address
                    )
                )
                // The address subtitle is set whether or not device info exists yet; only its
                // colour depends on the check below.
                findViewById<SettingsItem>(R.id.mLeAddrView).setSubTitle(mPressureManager!!.getDeviceLeAddr())
                // Device info present means the target has been read, so the work mode stored in
                // the manager's DFU config is shown alongside the green rows.
                if (mPressureManager!!.getOtaDeviceInfo() != null) {
                    findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_green_500
                        )
                    )

                    findViewById<SettingsItem>(R.id.mLeAddrView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_green_500
                        )
                    )

                    findViewById<SettingsItem>(R.id.mWorkModeView).setSubTitle(
                        getString(
                            DfuHelperImpl.getWorkModeNameResId(
                                mPressureManager!!.getDfuConfig().otaWorkMode
                            )
                        )
                    )
                } else {
                    findViewById<SettingsItem>(R.id.mLeAddrView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_grey_500
                        )
                    )

                    // Without device info there is no work mode to show, so the subtitle is
                    // cleared.
                    findViewById<SettingsItem>(R.id.mWorkModeView).setSubTitle(null)

                    findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.material_grey_500
                        )
                    )
                }
            } else {
                findViewById<SettingsItem>(R.id.mDeviceView).setSubTitle(null)

                findViewById<SettingsItem>(R.id.mDeviceView).setSubTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.material_grey_500
                    )
                )

                findViewById<SettingsItem>(R.id.mLeAddrView).setSubTitle(null)

                findViewById<SettingsItem>(R.id.mLeAddrView).setSubTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.material_grey_500
                    )
                )
            }

            // deviceAddress is used here as the image path. An empty value also discards any
            // cached binInfo, so a later non-empty value forces a fresh load.
            if (TextUtils.isEmpty(deviceAddress)) {
                binInfo = null
                findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(null)
            } else {
                // The image is loaded only while binInfo is null, so repeated calls reuse the
                // cached result. A failed load leaves binInfo null, so the next call tries again.
                if (binInfo == null) {
                    try {
                        // The loader is told about the current device info and the DFU config's
                        // section-size, IC and version checks. Changing those settings therefore
                        // only takes effect once binInfo is cleared.
                        val params: LoadParams = LoadParams.Builder()
                            .setFilePath(deviceAddress)
                            .setOtaDeviceInfo(mPressureManager!!.getOtaDeviceInfo())
                            .setSectionSizeCheckEnabled(mPressureManager!!.getDfuConfig().isSectionSizeCheckEnabled)
                            .setIcCheckEnabled(mPressureManager!!.getDfuConfig().isIcCheckEnabled)
                            .setVersionCheckEnabled(mPressureManager!!.getDfuConfig().isVersionCheckEnabled)
                            .build()
                        binInfo = FirmwareLoaderX.loadImageBinInfo(
                            params
                        )
                        if (binInfo != null) {
                            // The path is copied into the DFU config only after a successful load,
                            // so the config never points at an image that failed to parse.
                            mPressureManager!!.getDfuConfig().filePath = deviceAddress
                            findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(
                                mPressureManager!!.getDfuConfig().filePath
                            )
                            findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.material_green_500
                                )
                            )
                        } else {
                            findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(null)

                            findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.material_red_500
                                )
                            )
                        }
                    } catch (e: DfuException) {
                        // The exception text replaces the file subtitle in red, and binInfo keeps
                        // its null value.
                        e.printStackTrace()
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTitle(e.message)
                        findViewById<SettingsItem>(R.id.mFilePathView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_red_500
                            )
                        )
                    }
                }
            }
            // While a run is active only Stop is visible. Otherwise the progress display is
            // cleared and Upload reappears.
            if (mPressureManager!!.isOtaProcessing()) {
                findViewById<Button>(R.id.btnUpload).visibility = (View.GONE)
                findViewById<Button>(R.id.btnStop).visibility = (View.VISIBLE)
            } else {
                findViewById<MessageView>(R.id.mMessageView).setProgress(null)
                findViewById<Button>(R.id.btnUpload).visibility = (View.VISIBLE)
                findViewById<Button>(R.id.btnStop).visibility = (View.GONE)

                // Upload is enabled only when both the device info and a loaded image exist. With
                // device info present but binInfo null, for example, the button stays visible but
                // disabled.
                findViewById<Button>(R.id.btnUpload).isEnabled =
                    mPressureManager!!.getOtaDeviceInfo() != null && binInfo != null
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    /**
     * Opens the scanner to choose a new target unless an update is running. The current device is
     * disconnected first, and the scanner's choice comes back through onActivityResult under
     * request code 36.
     */
    fun clickTargetInfo() {
        if (mPressureManager!!.isOtaProcessing()) {
            warnOtaProcessing()
        } else {
            findViewById<MessageView>(R.id.mMessageView).setMessage(null)
            mPressureManager!!.disconnectDevice()
            //在此界面内，默认的mSelectedContext 不需要扫描NULLNAME的设备
            val params = ScannerParams(32)
            params.setNameNullable(false)
            val intent = Intent(this, LegacyScannerActivity::class.java)
            intent.putExtra("scannerParams", params)
            startActivityForResult(intent, 36)
        }
    }

    /**
     * The superclass sees every message first; this override adds handling only for codes 7 and 8
     * from the companion object.
     */
    override fun handleMessageImpl(msg: Message) {
        super.handleMessageImpl(msg)
        when (msg.what) {
            MSG_ROBOT_CONNECTION_UPDATE -> {
                // The state arrives as a boxed Int from onAssistantStateChanged via sendMessage.
                val state = msg.obj as Int
                ZLogger.d(String.format("key assistent' state =0x%04X", state))
                // The bit tests are checked in order, so the first match wins. When both 0x300
                // bits are set, exactly 773 shows connected, anything above shows not supported,
                // and anything below shows connecting. For example, 0x301 (769) has both bits set
                // and is below 773, so it shows connecting.
                if ((state and 0x300) == 0x300) {
                    if (state == 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTitle(
                            getString(R.string.rtk_dfu_connection_state_connected)
                        )
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(
                                applicationContext,
                                R.color.material_green_500
                            )
                        )
                    } else if (state > 773) {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTitle(
                            getString(R.string.rtk_dfu_connection_state_not_supported)
                        )
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(applicationContext, R.color.material_red_500)
                        )
                    } else {
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTitle(
                            getString(R.string.rtk_dfu_connection_state_connecting)
                        )
                        findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                            ContextCompat.getColor(applicationContext, R.color.material_orange_500)
                        )
                    }
                } else if ((state and 0x400) == 0x400) {
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTitle(
                        getString(R.string.rtk_dfu_connection_state_disconnecting)
                    )
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                        ContextCompat.getColor(applicationContext, R.color.material_orange_500)
                    )
                } else if ((state and 0x200) == 0x200) {
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTitle(
                        getString(R.string.rtk_dfu_connection_state_connecting)
                    )
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                        ContextCompat.getColor(applicationContext, R.color.material_orange_500)
                    )
                } else if ((state and 0x100) == 0x100 || (state and 0x101) == 0x101) {
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTitle(
                        getString(R.string.rtk_dfu_connection_state_disconnected)
                    )
                    findViewById<SettingsItem>(R.id.mKeyAssistantView).setSubTextColor(
                        ContextCompat.getColor(applicationContext, R.color.material_grey_500)
                    )
                }
            }

            MSG_BREDR_CONNECTION_STATE_CHANGED -> {
                // A connection change hides any progress bar and redraws all rows, which may also
                // reload the image if binInfo is null.
                cancelProgressBar()
                checkStatus()
            }
        }
    }

    /**
     * Wires the views and toolbar, checks Bluetooth, then prepares the pressure manager. Listeners
     * are attached before the manager exists, so they must not fire before onCreate finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_pressure_bbpro)
        mToolbar = findViewById(R.id.toolbar_actionbar)
        findViewById<SettingsItem>(R.id.mFilePathView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                longClickFile()
            }
        })
        findViewById<SettingsItem>(R.id.mDeviceView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                clickTargetInfo()
            }
        })
        findViewById<TestResultView>(R.id.mTestResultView).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                showTestResult()
            }
        })
        mToolbar!!.setTitle(R.string.rtk_dfu_quality_title_pressure_test)
        // The toolbar subtitle is a fixed string and does not follow the selected device.
        mToolbar!!.subtitle = "8763B"
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        mToolbar!!.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        findViewById<MessageView>(R.id.mMessageView).setMessage(null)

        // Reading pressureManager re-registers the adapter and callback before starting. The
        // report view is refreshed only when start returns true, so a refused start leaves the
        // previous report on screen.
        findViewById<Button>(R.id.btnUpload).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                if (pressureManager.start(mSelectedDevice)) {
                    findViewById<TestResultView>(R.id.mTestResultView).refresh(
                        mPressureManager!!.getTestReport()
                    )
                }
            }
        })
        findViewById<Button>(R.id.btnStop).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                // After aborting, checkStatus swaps Stop back to Upload and clears the progress
                // display.
                mPressureManager!!.abort()
                checkStatus()
            }
        })
        findViewById<SettingsItem>(R.id.mKeyAssistantView)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(view: View) {
                    super.onNoDoubleClick(view)
                    val intent = Intent(this@BBProGattPresureActivity, KeyAssistantActivity::class.java)
                    startActivity(intent)
                }
            })
        findViewById<SettingsItem>(R.id.mWorkModeView).setOnClickListener(object :
            NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                // The work mode can be chosen only while idle and after the target's device info
                // has been read.
                if (!mPressureManager!!.isOtaProcessing()) {
                    if (mPressureManager!!.getOtaDeviceInfo() != null) {
                        selectWorkMode()
                    }
                }
            }
        })

        // isBLESupported may finish the activity, so the method stops here instead of touching
        // Bluetooth on a closing screen.
        isBLESupported()
        if (isFinishing) return

        // When Bluetooth is off the user is sent to enable it; otherwise the base initialization
        // runs right away.
        if (!isBLEEnabled()) {
            redirect2EnableBT()
        } else {
            initialize()
        }

        // The manager is initialized with this context before getInstance is called. The bare
        // pressureManager read then runs the getter only for its side effect of attaching the
        // adapter and callback.
        GattPressureManagerImpl.initialize(this)
        pressureManager
    }

    /**
     * Called after the base refresh. Errors are logged rather than thrown, so a missing manager
     * does not break the caller.
     */
    override fun refreshTestResult() {
        super.refreshTestResult()
        try {
            findViewById<TestResultView>(R.id.mTestResultView).refresh(
                mPressureManager!!.getTestReport()
            )
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    override fun updateMessageView(message: String) {
        super.updateMessageView(message)
        findViewById<MessageView>(R.id.mMessageView).setMessage(message)
    }

    override fun updateMessageView(percentage: Int) {
        super.updateMessageView(percentage)
        findViewById<MessageView>(R.id.mMessageView).setProgress(percentage)
    }

    /**
     * Creates the adapter lazily on first use and caches it in mDfuHelper, so later calls return
     * the same instance.
     */
    override fun getDfuHelper(): GattDfuAdapter {
        if (mDfuHelper == null) {
            mDfuHelper = GattDfuAdapter.getInstance(this)
        }
        return mDfuHelper!! as GattDfuAdapter
    }

    /**
     * Each call fetches the manager singleton again and re-registers the adapter and this screen's
     * callback. The null check skips registration when no instance exists.
     */
    override fun getPressureManager(): GattPressureManagerImpl {
        mPressureManager = GattPressureManagerImpl.getInstance()
        if (mPressureManager != null) {
            mPressureManager!!.setDfuAdapter(dfuHelper, mPressureCallback)
        }
        return mPressureManager as GattPressureManagerImpl
    }


    /**
     * The callback touches no views itself. It either posts a message code for the handler, which
     * the superclass receives first, or calls back into the manager.
     */
    private val mPressureCallback: PressureManagerCallback = object : PressureManagerCallback() {
        override fun onPressureStateChanged(state: Int) {
            super.onPressureStateChanged(state)
            postMessageWhat(1)
        }

        override fun onOtaProcessStateChanged(state: Int) {
            super.onOtaProcessStateChanged(state)
            // For these four process states the manager is asked to start BLE advertising. Message
            // 5 is posted for every process state, whether or not it matched.
            if (state == 515 ||
                state == 516 ||
                state == 519 ||
                state == 520
            ) {
                mPressureManager!!.triggerBleAdvertise()
            }
            postMessageWhat(5)
        }

        override fun onOtaStateChanged(state: Int) {
            super.onOtaStateChanged(state)
            // State 535 only triggers advertising. State 527 drops the cached image and posts
            // message 4, so the next checkStatus reloads it. All other states post nothing.
            if (state == 535) {
                mPressureManager!!.triggerBleAdvertise()
            } else if (state == 527) {
                binInfo = null
                postMessageWhat(4)
            }
        }

        override fun onOtaProgressChanged(dfuProgressInfo: DfuProgressInfo) {
            super.onOtaProgressChanged(dfuProgressInfo)
            // The progress object travels in the message, unlike the state callbacks above, which
            // post a bare code.
            sendMessage(6, dfuProgressInfo)
        }

        override fun onAssistantStateChanged(state: Int) {
            super.onAssistantStateChanged(state)
            // Routed to the MSG_ROBOT_CONNECTION_UPDATE branch of handleMessageImpl with the state
            // as msg.obj.
            sendMessage(MSG_ROBOT_CONNECTION_UPDATE, state)
        }

        override fun onTestResultChanged(testResult: TestResult) {
            super.onTestResultChanged(testResult)
            postMessageWhat(2)
        }
    }

    /**
     * Message codes handled by this class's handleMessageImpl, in addition to the codes posted to
     * the superclass.
     */
    companion object {
        const val MSG_ROBOT_CONNECTION_UPDATE: Int = 7

        const val MSG_BREDR_CONNECTION_STATE_CHANGED: Int = 8
    }
}
