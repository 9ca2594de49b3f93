/*
 * Routes HRP manager callbacks onto the main thread and guards navigation while an OTA runs. Each
 * callback in hrpCallback posts a message with an MSG_ code to messageHandler, which is bound to
 * the main looper and passes it to handleMessageImpl for subclasses to override. The manager is
 * fetched lazily from the HrpManager singleton through getHrpManager. The back key and the
 * settings menu item both check isOtaProcessing first and show a warning dialog instead of leaving
 * while an OTA runs. The certification dialog listener closes the screen when the submitted result
 * is not valid.
 */
package com.realsil.sdk.dfu.quality.hrp.spp

import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import app.util2.LogUtil
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.quality.CertificationDialogFragment
import com.realsil.sdk.dfu.quality.R
import com.realsil.sdk.dfu.quality.hrp.base.HrpManagerCallback
import com.realsil.sdk.dfu.support.settings.SettingsActivity
import com.realsil.sdk.support.base.BaseActivity

abstract class BaseHrpActivity : BaseActivity() {
    @JvmField
    var hrpManager: HrpManager? = null
    var certificationDialog: CertificationDialogFragment? = null

    @JvmField
    var messageHandler: Handler? = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            handleMessageImpl(msg)
            super.handleMessage(msg)
        }
    }

    /**
     * Only progress and OTA state carry a payload (DfuProgressInfo and the Int state). Connection
     * and HRP state changes send a bare code, so the receiver has to read the state from the
     * manager. onError only calls super and posts nothing.
     */
    val hrpCallback: HrpManagerCallback = object : HrpManagerCallback() {
        override fun onDfuProgressChanged(dfuProgressInfo: DfuProgressInfo) {
            super.onDfuProgressChanged(dfuProgressInfo)
            sendMessageWithObject(MSG_OTA_PROGRESS_CHANGED, dfuProgressInfo)
        }

        override fun onError(errorCode: Int) {
            super.onError(errorCode)
        }

        override fun onHrpConnectionStateChanged(state: Int) {
            super.onHrpConnectionStateChanged(state)
            sendMessageWhat(MSG_HRP_CONNECTION_STATE_CHANGED)
        }

        override fun onOtaStateChanged(state: Int) {
            super.onOtaStateChanged(state)
            sendMessageWithObject(MSG_OTA_STATE_CHANGED, state)
        }

        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            sendMessageWhat(MSG_HRP_STATE_CHANGED)
        }
    }

    val dialogListener: CertificationDialogFragment.OnDialogListener =
        object : CertificationDialogFragment.OnDialogListener {
            // An invalid certification closes the activity; a valid one leaves it open.
            override fun onSubmit(valid: Boolean) {
                if (!valid) {
                    finish()
                }
            }
        }

    /**
     * Fills hrpManager from HrpManager.getInstance() on first use and returns the cached value on
     * later calls.
     */
    fun getHrpManager(): HrpManager {
        if (hrpManager == null) {
            hrpManager = HrpManager.getInstance()
        }
        return hrpManager!!
    }

    /**
     * Returns true only when the message was handed to the handler. A null handler or an exception
     * during sending yields false, and the exception is logged rather than thrown.
     */
    fun sendMessageWhat(what: Int): Boolean {
        var sent = false
        try {
            if (messageHandler != null) {
                messageHandler!!.obtainMessage(what).sendToTarget()
                sent = true
            } else {
                ZLogger.w("handler is null")
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
        return sent
    }

    /**
     * Same as sendMessageWhat but attaches the object as msg.obj, which handleMessageImpl casts
     * back according to the message code.
     */
    fun sendMessageWithObject(what: Int, `object`: Any?): Boolean {
        var sent = false
        try {
            if (messageHandler != null) {
                messageHandler!!.obtainMessage(what, `object`).sendToTarget()
                sent = true
            } else {
                ZLogger.w("handler is null")
            }
        } catch (e: Exception) {
            LogUtil.logException(e)
        }
        return sent
    }

    /**
     * Empty hook, called for every message before Handler.handleMessage; subclasses switch on
     * msg.what.
     */
    open fun handleMessageImpl(msg: Message) {}

    /**
     * False when the device has no adapter or Bluetooth is turned off.
     */
    fun isBLEEnabled(): Boolean {
        val bluetoothAdapter = (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }

    fun isBLESupported(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    @Deprecated("Deprecated in Java", ReplaceWith("super.onBackPressed()", "androidx.appcompat.app.AppCompatActivity"))
    override fun onBackPressed() {
        val manager = getHrpManager()
        if (manager.isOtaProcessing) {
            warnOtaProcessing()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_automator, menu)
        return true
    }

    /**
     * Only action_pressure_settings is acted on, but every item returns true, so the event is
     * reported as consumed even for ids not matched here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (R.id.action_pressure_settings == item.itemId) {
            if (getHrpManager().isOtaProcessing) {
                warnOtaProcessing()
            } else {
                redirect2Settings()
            }
        }
        return true
    }

    fun redirect2Settings() {
        SettingsActivity.newInstance(this, 11)
    }

    fun warnOtaProcessing() {
        // The single OK button has no listener, so it only dismisses the dialog.
        val dialog = AlertDialog.Builder(this)
            .setMessage(R.string.rtk_dfu_toast_ota_is_processing)
            .setPositiveButton(R.string.rtk_ok, null)
            .create()
        dialog.show()
    }

    companion object {
        /**
         * Message codes shared by the send helpers and subclass handlers. Each must stay distinct
         * because handleMessageImpl dispatches on them.
         */
        const val MSG_HRP_STATE_CHANGED: Int = 0x01
        const val MSG_HRP_CONNECTION_STATE_CHANGED: Int = 0x02
        const val MSG_OTA_STATE_CHANGED: Int = 0x03
        const val MSG_OTA_PROGRESS_CHANGED: Int = 0x04
        const val MSG_EXPORT_TEST_REPORT_SUCCESS: Int = 0x05
        const val MSG_OTA_FAILED: Int = 0x06
        const val MSG_PROCESS_STATE_CHANGED: Int = 0x07
    }
}
