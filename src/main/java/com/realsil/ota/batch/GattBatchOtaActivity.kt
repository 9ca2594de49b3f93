/*
 * Drives a screen that runs one firmware image over BLE to several devices at once. A scanner
 * finds devices and feeds them to the list adapter, while the user picks an image file and a work
 * mode through settings rows. Scanner and batch-upgrade callbacks arrive as events and hand each
 * UI change to a task posted with runOnUiThread. checkStatus ties the buttons to two values:
 * whether an upgrade is running and whether binInfo holds an image that passed its check.
 */
package com.realsil.ota.batch

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.realsil.ota.R
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams
import com.realsil.sdk.core.logger.ZLogger
import com.realsil.sdk.dfu.DfuException
import com.realsil.sdk.dfu.batch.BatchDfuCallback
import com.realsil.sdk.dfu.image.BinFactory
import com.realsil.sdk.dfu.model.DfuProgressInfo
import com.realsil.sdk.dfu.model.Throughput
import com.realsil.sdk.dfu.support.DfuHelperImpl
import com.realsil.sdk.dfu.support.settings.SettingsActivity
import com.realsil.sdk.support.view.SettingsItem
import o.DeviceListener
import o.ErrorTask
import o.FilePathClickListener
import o.NavigationClickListener
import o.NewDeviceTask
import o.ProgressTask
import o.StartScanClickListener
import o.StateChangedTask
import o.StopClickListener
import o.StopScanClickListener
import o.UploadClickListener
import o.WorkModeClickListener

class GattBatchOtaActivity : BaseBluetoothBatchActivity() {
    /**
     * Assigned in onCreate before any callback can post work to it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var deviceAdapter: BatchDeviceAdapter
    lateinit var mToolbar: Toolbar
    /**
     * Stays null when onCreate finishes early on a device without BLE, which is why onDestroy
     * checks it.
     */
    var scannerPresenter: LeScannerPresenter? = null

    private val scannerCallback: ScannerCallback = object : ScannerCallback() {
        override fun onScanStateChanged(state: Int) {
            super.onScanStateChanged(state)
        }

        override fun onNewDevice(device: ExtendedBluetoothDevice) {
            super.onNewDevice(device)
            // Each discovered device is wrapped in a task and posted to the main thread rather
            // than touching the adapter from the scanner callback.
            this@GattBatchOtaActivity.runOnUiThread(NewDeviceTask(this@GattBatchOtaActivity, device))
        }
    }

    val batchDfuCallback: BatchDfuCallback = object : BatchDfuCallback() {
        // For a code of 261 the log reads "code=0x0105", since %04X pads the hex value to four
        // digits.
        override fun onError(address: String?, code: Int) {
            super.onError(address, code)
            val msg = String.format(">>onError:$address, code=0x%04X", code)
            ZLogger.i(msg)
            this@GattBatchOtaActivity.runOnUiThread(ErrorTask(this@GattBatchOtaActivity, address))
        }

        override fun onStateChanged(address: String?, state: Int, throughput: Throughput?) {
            super.onStateChanged(address, state, throughput)
            // Only the address and state are forwarded; the throughput argument is not used here.
            this@GattBatchOtaActivity.runOnUiThread(StateChangedTask(this@GattBatchOtaActivity, address, state))
        }

        override fun onProgressChanged(address: String?, dfuProgressInfo: DfuProgressInfo) {
            super.onProgressChanged(address, dfuProgressInfo)
            // A progress event that arrives while the activity is not in its processing state
            // makes it abort the whole batch instead of updating the view.
            if (!this@GattBatchOtaActivity.isOtaProcessing()) {
                ZLogger.v(String.format(">>igore onProcessStateChanged when mstate= 0x%04X", this@GattBatchOtaActivity.otaState))
                batchDfuManager!!.abort()
                return
            }
            val msg = String.format(">>onProgressChanged:$address, dfuProgressInfo:\n%s", dfuProgressInfo)
            ZLogger.i(msg)

            this@GattBatchOtaActivity.runOnUiThread(ProgressTask(this@GattBatchOtaActivity, address, dfuProgressInfo))
        }
    }

    /**
     * The file is reloaded only while binInfo is null, so a path that already loaded is not parsed
     * again on each status check; an empty path clears both binInfo and the row text.
     */
    fun refreshFileInfo() {
        if (TextUtils.isEmpty(message)) {
            binInfo = null
            findViewById<SettingsItem>(R.id.mFilePathView).subTitle = null
        } else if (binInfo == null) {
            try {
                // The version check follows the current configuration flag, so changing that
                // setting can change whether the same file passes.
                val info = BinFactory.loadImageBinInfo(message, null, dfuConfig.isVersionCheckEnabled)
                binInfo = info
                if (info != null) {
                    // 4096: image check passed
                    if (info.status == 4096) {
                        dfuConfig.setFilePath(message)
                        val settingsItem = findViewById<SettingsItem>(R.id.mFilePathView)
                        settingsItem.subTitle = info.fileName
                        settingsItem.setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_green_500))
                    } else {
                        // A file that loads but fails its check leaves binInfo null, which keeps
                        // the upload button disabled in checkStatus.
                        binInfo = null
                        val settingsItem = findViewById<SettingsItem>(R.id.mFilePathView)
                        settingsItem.subTitle = DfuHelperImpl.parseBinInfoError(this, info.status)
                        settingsItem.setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_red_500))
                    }
                } else {
                    findViewById<SettingsItem>(R.id.mFilePathView).subTitle = null
                }
            } catch (e: DfuException) {
                val settingsItem = findViewById<SettingsItem>(R.id.mFilePathView)
                settingsItem.subTitle = DfuHelperImpl.parseErrorCode(this, e.errCode)
                settingsItem.setSubTextColor(ContextCompat.getColor(applicationContext, R.color.material_red_500))
            }

        }
    }

    override fun redirect2Settings() {
        SettingsActivity.newInstance(this, 3)
    }

    /**
     * Refreshes the work-mode label and file row, then sets the buttons: during an upgrade Upload
     * is disabled and Stop shown; otherwise Stop is hidden and Upload is enabled only with a valid
     * image. Any exception is logged and leaves the views as they were.
     */
    override fun checkStatus() {
        try {
            val settingsItem = findViewById<SettingsItem>(R.id.mWorkModeView)
            settingsItem.subTitle = getString(DfuHelperImpl.getWorkModeNameResId(dfuConfig.getOtaWorkMode()))

            refreshFileInfo()

            if (isOtaProcessing()) {
                findViewById<MaterialButton>(R.id.btnUpload).isEnabled = false
                findViewById<MaterialButton>(R.id.btnStop).visibility = View.VISIBLE
            } else {
                findViewById<MaterialButton>(R.id.btnStop).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btnUpload).isEnabled = (binInfo != null)
            }
        } catch (e: Exception) {
            ZLogger.w(e.toString())
        }

    }

    /**
     * Saves the mode to the configuration first so the label and any later upgrade use the same
     * value.
     */
    override fun changeWorkMode(mode: Int) {
        dfuConfig.setOtaWorkMode(mode)
        findViewById<SettingsItem>(R.id.mWorkModeView).subTitle = getString(DfuHelperImpl.getWorkModeNameResId(mode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ZLogger.v(true, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_batch_ble)
        //init layout
        mToolbar = findViewById(R.id.toolbar_actionbar)
        mToolbar.title = title
        mToolbar.subtitle = subTitle

        setSupportActionBar(mToolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        mToolbar.setNavigationOnClickListener(NavigationClickListener(this))


        //init data
        findViewById<SettingsItem>(R.id.mFilePathView).setOnClickListener(FilePathClickListener(this))

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.devicesList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.devicesList).setHasFixedSize(true)
        deviceAdapter = BatchDeviceAdapter(this, DeviceListener(this))
        findViewById<RecyclerView>(R.id.devicesList).adapter = deviceAdapter
        findViewById<MaterialButton>(R.id.btnStartScan).setOnClickListener(StartScanClickListener(this))
        findViewById<MaterialButton>(R.id.btnStopScan).setOnClickListener(StopScanClickListener(this))
        findViewById<MaterialButton>(R.id.btnUpload).setOnClickListener(UploadClickListener(this))
        findViewById<MaterialButton>(R.id.btnStop).setOnClickListener(StopClickListener(this))
        findViewById<SettingsItem>(R.id.mWorkModeView).setOnClickListener(WorkModeClickListener(this))

        // Without BLE support the activity finishes and returns before the scanner is created.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showShortToast(R.string.rtk_dfu_toast_no_ble)
            finish()
            return
        }
        val bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        // A missing or disabled adapter sends the user to enable Bluetooth; initialize runs only
        // when it is already on, and in both cases the scanner is still built below.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            redirect2EnableBT()
        } else {
            initialize()
        }

        //init scanner
        val scannerParams = ScannerParams(17)
        // Devices that advertise no name are dropped, and only names matching the filter are
        // reported to scannerCallback.
        scannerParams.isNameNullable = false
        scannerParams.setNameFilter("RealTekDfu")
        scannerPresenter = LeScannerPresenter(this, scannerParams, scannerCallback)
    }

    override fun onDestroy() {
        // The scanner presenter is released after the base class teardown, and only if onCreate
        // got far enough to create it.
        super.onDestroy()
        if (scannerPresenter != null) {
            scannerPresenter!!.onDestroy()
        }
    }

    companion object {
        private val DEFAULT_VALUE = 0
    }
}
