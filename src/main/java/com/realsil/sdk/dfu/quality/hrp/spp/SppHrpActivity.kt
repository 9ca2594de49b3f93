/*
 * Runs the HRP test screen: start and stop buttons, the device address, progress and a test result
 * view, all driven by messages that the base class posts from HrpManager callbacks. onCreate
 * builds the toolbar and button listeners, checks BLE, restarts logging, initializes HrpManager
 * with hrpCallback, and shows the certification dialog if the app is not yet certified.
 * handleMessageImpl reacts to each message code, often by calling checkStatus, which reads
 * connection, OTA and report state from the manager and redraws the views. onDestroy destroys the
 * manager and stops the log started in onCreate.
 */
package com.realsil.sdk.dfu.quality.hrp.spp

import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.Button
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

class SppHrpActivity : BaseHrpActivity() {
    lateinit var mToolbar: Toolbar
    var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Rebuilds the visible state from the manager. When connected, Stop is shown and Start hidden,
     * otherwise the reverse. The address subtitle is green while an OTA is processing and red
     * otherwise, and progress resets to -1 when none is processing. Any exception, such as a
     * missing view, is logged and skips the remaining updates.
     */
    fun checkStatus() {
        try {
            if (getHrpManager().isConnected()) {
                findViewById<Button?>(R.id.btnStart)!!.visibility = View.GONE
                findViewById<Button?>(R.id.btnStop)!!.visibility = View.VISIBLE
            } else {
                findViewById<Button?>(R.id.btnStart)!!.visibility = View.VISIBLE
                findViewById<Button?>(R.id.btnStop)!!.visibility = View.GONE
            }
            findViewById<SettingsItem?>(R.id.mDeviceView)!!.subTitle =
                getHrpManager().getBtAddr()

            if (getHrpManager().isOtaProcessing()) {
                findViewById<SettingsItem?>(R.id.mDeviceView)!!.setSubTextColor(
                    ContextCompat.getColor(
                        getApplicationContext(),
                        R.color.material_green_500
                    )
                )
            } else {
                findViewById<AutomatorView?>(R.id.mAutomatorView)!!.setProgress(-1)
                findViewById<SettingsItem?>(R.id.mDeviceView)!!.setSubTextColor(
                    ContextCompat.getColor(
                        getApplicationContext(),
                        R.color.material_red_500
                    )
                )
            }

            // Both views refresh from the same report, so the result list and the automator stay
            // in step.
            findViewById<TestResultView?>(R.id.mResultView)!!.refresh(
                getHrpManager().getTestReport()
            )
            findViewById<AutomatorView?>(R.id.mAutomatorView)!!.refresh(
                getHrpManager().getTestReport()
            )
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
    }

    override fun handleMessageImpl(msg: Message) {
        super.handleMessageImpl(msg)

        when (msg.what) {
            // msg.obj is the DfuProgressInfo sent by onDfuProgressChanged; the cast assumes that
            // payload type for this code.
            MSG_OTA_PROGRESS_CHANGED -> {
                notifyDfuProcessChanged(msg.obj as DfuProgressInfo)
            }

            MSG_HRP_STATE_CHANGED -> {
                // This message carries no payload, so the state is read when the message is
                // handled and can already be later than the one that triggered it.
                val state = getHrpManager().getState()
                when (state) {
                    // While initializing or binding, both buttons are hidden. The progress bar is
                    // only cleared when no OTA is processing, so it stays up during a transfer.
                    BaseHrpManager.STATE_INT, BaseHrpManager.STATE_HRP_BINDING -> {
                        findViewById<View?>(R.id.btnStart)!!.visibility = View.GONE
                        findViewById<View?>(R.id.btnStop)!!.visibility = View.GONE
                        if (!getHrpManager().isOtaProcessing()) {
                            cancelProgressBar()
                        }
                    }

                    BaseHrpManager.STATE_HRP_READY -> {
                        findViewById<View?>(R.id.btnStart)!!.visibility = View.GONE
                        findViewById<View?>(R.id.btnStop)!!.visibility = View.VISIBLE
                        if (!getHrpManager().isOtaProcessing()) {
                            cancelProgressBar()
                        }

                        // Starts UDP only when the connection state is 0; any other value is
                        // treated as already started and only logged.
                        if (getHrpManager().getConnectionState() == 0) {
                            getHrpManager().startUdp()
                        } else {
                            ZLogger.d("udp already started")
                        }
                    }

                    BaseHrpManager.STATE_OTA_RESULT_UPDATED -> {
                        findViewById<TestResultView?>(R.id.mResultView)!!.refresh(
                            getHrpManager().getTestReport()
                        )
                        findViewById<AutomatorView?>(R.id.mAutomatorView)!!.refresh(
                            getHrpManager().getTestReport()
                        )
                    }

                    BaseHrpManager.STATE_OTA_REPORT_EXPORTING -> {
                        showProgressBar(R.string.message_export_test_report_peocessing)
                    }

                    // Test finished: clear the export or stop progress bar and redraw from the
                    // manager.
                    BaseHrpManager.STATE_OTA_TEST_COMPLETED -> {
                        cancelProgressBar()
                        checkStatus()
                    }

                    BaseHrpManager.STATE_OTA_CONNECTING -> {
                        checkStatus()
                    }

                    // Connected needs no view change; only the state tip below is updated.
                    BaseHrpManager.STATE_OTA_CONNECTED -> {}
                    BaseHrpManager.STATE_OTA_PROCESSING -> {
                        checkStatus()
                    }

                    else -> {
                        // States not listed above redraw and clear the progress bar only when no
                        // OTA is processing.
                        if (!getHrpManager().isOtaProcessing()) {
                            checkStatus()
                            cancelProgressBar()
                        }
                    }
                }
                // Every HRP state, including the empty branches, ends with its parsed text logged
                // and shown in the automator view.
                val tip = BaseHrpManager.parseState(this, state)
                ZLogger.v(tip)
                findViewById<AutomatorView?>(R.id.mAutomatorView)!!.updateProcessState(tip)
            }

            MSG_OTA_STATE_CHANGED -> {
                // msg.obj is the Int OTA state from onOtaStateChanged, mapped to a string resource
                // by DfuHelperImpl.
                updateDfuProcessState(getString(DfuHelperImpl.getStateResId(msg.obj as Int)))
            }

            MSG_HRP_CONNECTION_STATE_CHANGED -> {
                checkStatus()
            }

            MSG_EXPORT_TEST_REPORT_SUCCESS -> {
                cancelProgressBar()
            }

            MSG_OTA_FAILED -> {
                ZLogger.d("aborted: start ota failed")
                // Expects the failure text as a String in msg.obj.
                showShortToast(msg.obj as String)
                cancelProgressBar()
                checkStatus()
            }

            else -> {}
        }
    }

    /**
     * With no default adapter the activity finishes. finish() does not return from onCreate, so
     * the code after this call still runs.
     */
    fun initialize() {
        ZLogger.v("initialize")
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter == null) {
            ZLogger.e(true, "Bluetooth Not Suppoerted !!!")
            finish()
        }
    }

    /**
     * Total progress drives the bar, and the text shows a one-based file number capped at the file
     * count. For example, index 1 of 3 shows 2 of 3, and index 3 of 3 still shows 3 of 3 because
     * of min.
     */
    fun notifyDfuProcessChanged(targetProgressInfo: DfuProgressInfo) {
        findViewById<AutomatorView?>(R.id.mAutomatorView)!!.setProgress(
            targetProgressInfo.getTotalProgress())
        updateDfuProcessState(
            getString(
                R.string.rtk_dfu_state_ota_send_file,
                min(
                    targetProgressInfo.getCurrentFileIndex() + 1,
                    targetProgressInfo.getMaxFileCount()
                ), targetProgressInfo.getMaxFileCount()
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dfu_quality_hrp)

        mToolbar = findViewById<View?>(R.id.toolbar_actionbar) as Toolbar
        mToolbar.setTitle(R.string.title_hrp_test)
        setSupportActionBar(mToolbar)
        if (null != getSupportActionBar()) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
        }
        mToolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<AutomatorView>(R.id.mAutomatorView).setMessage(null)
        findViewById<Button>(R.id.btnStart).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                // Start calls startUdp directly, without the connection-state check used in
                // STATE_HRP_READY.
                getHrpManager().startUdp()
            }
        })
        findViewById<Button>(R.id.btnStop).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View) {
                super.onNoDoubleClick(view)
                ZLogger.i("aborted: click stop button")
                // The progress bar appears before stopHrp is called. It is cleared later by state
                // STATE_OTA_TEST_COMPLETED, the fallback branch or MSG_OTA_FAILED.
                showProgressBar("Waiting...")
                findViewById<View?>(R.id.btnStop)!!.visibility = View.GONE
                checkStatus()
                getHrpManager().stopHrp()
            }
        })

        //Check BT and BLE HW status
        if (!isBLESupported()) {
            showShortToast(R.string.rtk_dfu_toast_no_ble)
            finish()
        }
        if (!isBLEEnabled()) {
            redirect2EnableBT()
        } else {
            initialize()
        }

        // The log restarted here is stopped in onDestroy.
        WriteLog.getInstance().restartLog()
        // Registers hrpCallback, the source of the progress, OTA state, HRP state and connection
        // messages handled above.
        HrpManager.initialize(this@SppHrpActivity, hrpCallback)

        //Check the authorization information.
        val helper: QualityPrefHelper = QualityPrefHelper.getInstance()!!
        if (!helper.isCertified()
        ) {
            try {
                // The dialog is created once per activity and then reused. If it is already added
                // it is dismissed instead of shown again, and any exception is logged.
                if (certificationDialog == null) {
                    certificationDialog =
                        CertificationDialogFragment.getInstance(
                            null,
                            dialogListener
                        )
                }
                val fragmentManager = getSupportFragmentManager()
                val fragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                if (certificationDialog!!.isAdded()) {
                    certificationDialog!!.dismiss()
                } else {
                    certificationDialog!!.show(fragmentTransaction, "CertificationDialogFragment")
                }
            } catch (e: Exception) {
                LogUtil.logException(e)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // hrpManager is only set once getHrpManager has run, so destroy is skipped when the
        // manager was never fetched.
        if (null != hrpManager) {
            hrpManager!!.destroy()
        }
        WriteLog.getInstance().stopLog()
    }

    override fun onResume() {
        super.onResume()
        // Redraws from the manager's current state each time the screen returns to the foreground.
        checkStatus()
    }

    /**
     * Single sink for status text from the progress and OTA state messages.
     */
    fun updateDfuProcessState(state: String?) {
        findViewById<AutomatorView?>(R.id.mAutomatorView)!!.updateProcessState(state)
    }

    companion object
}
