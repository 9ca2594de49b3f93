/*
 * Runs a screen for an automated HRP test over GATT. It redraws the Start and Stop buttons, the
 * progress bar, the device line and the automator and result views from the state of an HRP
 * manager. onCreate wires the buttons, checks Bluetooth, restarts the log and initializes
 * HrpManager with hrpCallback. It also shows a certification dialog when the preference says the
 * device is not certified. handleMessageImpl routes the state, progress and failure messages, and
 * checkStatus redraws the screen from the manager's connection state, address, OTA flag and test
 * report. onDestroy destroys the manager and stops the log restarted in onCreate.
 */
package com.realsil.sdk.dfu.quality.hrp.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import app.util2.LogUtil
import com.realsil.sdk.core.logger.WriteLog
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.quality.CertificationDialogFragment
import com.realsil.sdk.dfu.quality.R
import com.realsil.sdk.dfu.quality.automator.AutomatorView
import com.realsil.sdk.dfu.quality.automator.TestResultView
import com.realsil.sdk.dfu.quality.hrp.base.BaseHrpManager
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.support.view.SettingsItem
import listener.NoDoubleClickListener
import kotlin.math.min

/**
 * The manager, message codes, dialog and progress helpers it uses are not declared here; this
 * class only adds the Bluetooth adapter, the toolbar and the screen logic.
 */
class GattHrpActivity : BaseHrpActivity() {
    /**
     * Set only by initialize, so it stays null when Bluetooth was off at creation and initialize
     * was skipped.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null

    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dfu_quality_hrp)

        mToolbar = findViewById(R.id.toolbar_actionbar)
        mToolbar.setTitle(R.string.title_hrp_test)
        setSupportActionBar(mToolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The toolbar's up arrow behaves like the system back key.
        mToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        val tvAdbCommand = findViewById<TextView>(R.id.tvAdbCommand)
        tvAdbCommand.setText(R.string.text_adb_command_hrp_gatt)

        val mAutomatorView = findViewById<AutomatorView>(R.id.mAutomatorView)
        mAutomatorView.setMessage(null)

        // Start only asks the manager to begin UDP; button visibility is not changed here but by
        // later state messages or checkStatus.
        findViewById<View>(R.id.btnStart).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                getHrpManager().startUdp()
            }
        })
        findViewById<View>(R.id.btnStop).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                ZLogger.v("aborted: click stop button")

                // Stop shows a waiting bar and hides itself before stopping. checkStatus runs
                // before stopHrp, so while the link is still connected it sets Stop visible again
                // from the connection state.
                showProgressBar("Waiting...")
                findViewById<View>(R.id.btnStop).visibility = View.GONE
                checkStatus()
                getHrpManager().stopHrp()
            }
        })

        // finish only schedules closing, so the rest of onCreate still runs after the toast.
        if (!isBLESupported) {
            showShortToast(R.string.rtk_dfu_toast_no_ble)
            finish()
        }
        // With Bluetooth off, initialize is skipped and bluetoothAdapter stays null.
        if (!this.isBLEEnabled) {
            redirect2EnableBT()
        } else {
            initialize()
        }

        // The log is restarted on each creation and stopped in onDestroy.
        WriteLog.getInstance().restartLog()

        HrpManager.initialize(this, hrpCallback)

        //check if it has been certificated
        if (!QualityPrefHelper.getInstance()!!.isCertified) {
            try {
                // One dialog instance is kept and reused across calls.
                if (certificationDialog == null) {
                    certificationDialog = CertificationDialogFragment.getInstance(
                        null,
                        dialogListener
                    )
                }
                val transaction = supportFragmentManager.beginTransaction()
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                // An already added dialog is dismissed rather than shown a second time.
                if (certificationDialog!!.isAdded) {
                    certificationDialog!!.dismiss()
                } else {
                    certificationDialog!!.show(transaction, "CertificationDialogFragment")
                }
            } catch (e: Exception) {
                // A failing fragment transaction is only logged, so the rest of the activity keeps
                // working without the dialog.
                LogUtil.logException(e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (hrpManager != null) {
            hrpManager.destroy()
        }

        WriteLog.getInstance().stopLog()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every return to the foreground, since the connection and test report may have
        // changed while paused.
        checkStatus()
    }

    /**
     * The base class handles the message first. Codes not listed below are left to it and change
     * nothing here.
     */
    override fun handleMessageImpl(msg: Message) {
        super.handleMessageImpl(msg)
        when (msg.what) {
            MSG_HRP_CONNECTION_STATE_CHANGED ->
                checkStatus()

            MSG_HRP_STATE_CHANGED -> {
                // The state is read from the manager, not from the message, so it is the current
                // state when the message is handled.
                val state = hrpManager.state
                when (state) {
                    // Ready shows Stop and hides Start. The progress bar stays up while an OTA is
                    // running. With no link, UDP is restarted at once without a button press.
                    BaseHrpManager.STATE_HRP_READY -> {
                        findViewById<View>(R.id.btnStart).visibility = View.GONE
                        findViewById<View>(R.id.btnStop).visibility = View.VISIBLE
                        if (!hrpManager.isOtaProcessing) {
                            cancelProgressBar()
                        }

                        if (hrpManager.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                            getHrpManager().startUdp()
                        } else {
                            ZLogger.d("udp already started")
                        }
                    }

                    // While initializing or binding, both buttons are hidden so no start or stop
                    // can be sent.
                    BaseHrpManager.STATE_INT,
                    BaseHrpManager.STATE_HRP_BINDING -> {
                        findViewById<View>(R.id.btnStart).visibility = View.GONE
                        findViewById<View>(R.id.btnStop).visibility = View.GONE
                        if (!hrpManager.isOtaProcessing) {
                            cancelProgressBar()
                        }
                    }

                    BaseHrpManager.STATE_OTA_CONNECTING,
                    BaseHrpManager.STATE_OTA_PROCESSING -> checkStatus()

                    // STATE_OTA_CONNECTED changes nothing here but the state text set after this
                    // block.
                    BaseHrpManager.STATE_OTA_CONNECTED -> {}

                    // A new result makes both views reload the manager's whole test report.
                    BaseHrpManager.STATE_OTA_RESULT_UPDATED -> {
                        val mResultView = findViewById<TestResultView?>(R.id.mResultView)
                        mResultView!!.refresh(hrpManager.testReport)
                        val mAutomatorView = findViewById<AutomatorView?>(R.id.mAutomatorView)
                        mAutomatorView!!.refresh(hrpManager.testReport)
                    }

                    BaseHrpManager.STATE_OTA_REPORT_EXPORTING -> showProgressBar(R.string.message_export_test_report_peocessing)
                    BaseHrpManager.STATE_OTA_TEST_COMPLETED -> {
                        cancelProgressBar()
                        checkStatus()
                    }

                    else -> if (!hrpManager.isOtaProcessing) {
                        // Any other state redraws the screen only when no OTA is running, so an
                        // ongoing OTA keeps its progress display.
                        checkStatus()
                        cancelProgressBar()
                    }
                }

                // After every HRP state message, the automator shows the text parseState gives for
                // that state, including the states above.
                val mAutomatorView = findViewById<AutomatorView?>(R.id.mAutomatorView)
                mAutomatorView!!.updateProcessState(BaseHrpManager.parseState(this, state))
            }

            // msg.obj carries the DFU state
            MSG_OTA_STATE_CHANGED -> {
                // The cast throws if the sender put anything other than an Int in obj.
                val newState = msg.obj as Int

                // The DFU state number is mapped to a string resource before it is shown.
                updateDfuProcessState(getString(DfuHelperImpl.getStateResId(newState)))
            }

            // msg.obj carries the DFU progress
            MSG_OTA_PROGRESS_CHANGED -> {
                val progressInfo = msg.obj as DfuProgressInfo

                notifyDfuProcessChanged(progressInfo)
            }

            MSG_OTA_FAILED -> {
                ZLogger.w("aborted: start ota failed")
                // obj must be the failure text as a String; it is shown as a toast before the
                // screen is redrawn.
                showShortToast(msg.obj as String)
                cancelProgressBar()
                checkStatus()
            }

            MSG_EXPORT_TEST_REPORT_SUCCESS -> cancelProgressBar()
        }
    }

    fun initialize() {
        ZLogger.v("initialize")

        // getDefaultAdapter returns null on a device with no Bluetooth, and the activity then
        // closes.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (null == bluetoothAdapter) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!")
            finish()
        }
    }

    fun updateDfuProcessState(info: String?) {
        val mAutomatorView = findViewById<AutomatorView?>(R.id.mAutomatorView)
        mAutomatorView!!.updateProcessState(info)
    }

    fun notifyDfuProcessChanged(progressInfo: DfuProgressInfo) {
        val mAutomatorView = findViewById<AutomatorView?>(R.id.mAutomatorView)
        mAutomatorView!!.setProgress(progressInfo.totalProgress)
        // currentFileIndex counts from zero, so index 1 of 3 files shows file 2 of 3. min keeps an
        // index past the last file, such as 3 of 3, showing 3 of 3 instead of 4 of 3.
        updateDfuProcessState(
            getString(
                R.string.rtk_dfu_state_ota_send_file,
                min(
                    progressInfo.currentFileIndex + 1,
                    progressInfo.maxFileCount
                ),
                progressInfo.maxFileCount
            )
        )
    }

    fun checkStatus() {
        try {
            // A connected link shows Stop; any other connection state shows Start.
            if (getHrpManager().connectionState == BluetoothProfile.STATE_CONNECTED) {
                findViewById<View?>(R.id.btnStart)!!.visibility = View.GONE
                findViewById<View?>(R.id.btnStop)!!.visibility = View.VISIBLE
            } else {
                findViewById<View?>(R.id.btnStart)!!.visibility = View.VISIBLE
                findViewById<View?>(R.id.btnStop)!!.visibility = View.GONE
            }

            val mDeviceView = findViewById<SettingsItem?>(R.id.mDeviceView)
            mDeviceView!!.setSubTitle(getHrpManager().btAddr)
            // With no OTA running, progress is set to -1 and the address turns red; during an OTA
            // it turns green and progress is left to the progress messages.
            if (!getHrpManager().isOtaProcessing) {
                findViewById<AutomatorView?>(R.id.mAutomatorView)!!.setProgress(-1)
                mDeviceView.setSubTextColor(
                    ContextCompat.getColor(
                        this.applicationContext,
                        R.color.material_red_500
                    )
                )
            } else {
                mDeviceView.setSubTextColor(
                    ContextCompat.getColor(
                        this.applicationContext,
                        R.color.material_green_500
                    )
                )
            }

            val mResultView = findViewById<TestResultView?>(R.id.mResultView)
            mResultView!!.refresh(getHrpManager().testReport)
            val mAutomatorView = findViewById<AutomatorView?>(R.id.mAutomatorView)
            mAutomatorView!!.refresh(getHrpManager().testReport)
        } catch (e: Exception) {
            // Any exception, such as a missing view hit by !!, is logged and swallowed, so a
            // failed redraw does not break message handling or the click that called it.
            LogUtil.logException(e)
        }
    }

    companion object
}
