/*
 * Listener and runnables that apply scan and update events to the batch list. Each row is matched
 * by address. A device seen again updates its row instead of adding one, and progress, state and
 * error events are dropped when no row matches. After a state change or an error,
 * finishWhenAllDone returns the activity to BATCH_IDLE once no selected row is still in flight.
 */
package o

import com.realsil.ota.R
import com.realsil.ota.batch.BatchDeviceAdapter
import com.realsil.ota.batch.GattBatchOtaActivity
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice
import com.realsil.sdk.dfu.model.DfuProgressInfo
import common.DeviceItem

/**
 * The batch list and the batch update report here; each task runs on the UI thread.
 */
class DeviceListener(private val activity: GattBatchOtaActivity) : BatchDeviceAdapter.OnDataSetChangedListener {
    override fun onDataSetChanged() {
        activity.checkStatus()
    }
}

class NewDeviceTask(private val activity: GattBatchOtaActivity, private val device: ExtendedBluetoothDevice) : Runnable {
    override fun run() {
        val adapter = activity.deviceAdapter
        // Linear search by address. A repeat scan result replaces the stored device but keeps the
        // row's selection, state and progress.
        val item = adapter.devices.firstOrNull { it.address == device.device.address }
        if (item == null) {
            adapter.devices.add(DeviceItem(device))
        } else {
            item.device = device
        }
        adapter.notifyDataSetChanged()
    }
}

class ProgressTask(private val activity: GattBatchOtaActivity, private val address: String?, private val progressInfo: DfuProgressInfo) : Runnable {
    override fun run() {
        val adapter = activity.deviceAdapter
        adapter.devices.firstOrNull { it.address == address }?.progressInfo = progressInfo
        adapter.notifyDataSetChanged()
    }
}

class StateChangedTask(private val activity: GattBatchOtaActivity, private val address: String?, private val state: Int) : Runnable {
    override fun run() {
        activity.deviceAdapter.updateDfuState(address, state)
        finishWhenAllDone(activity)
    }
}

class ErrorTask(private val activity: GattBatchOtaActivity, private val address: String?) : Runnable {
    override fun run() {
        activity.showShortToast(activity.getString(R.string.text_batch_ota_failed, address))
        activity.deviceAdapter.updateDfuState(address, DeviceItem.STATE_FAILED)
        finishWhenAllDone(activity)
    }
}

/**
 * The batch ends when every selected device has succeeded (258) or failed.
 */
fun finishWhenAllDone(activity: GattBatchOtaActivity) {
    if (!activity.isOtaProcessing()) {
        return
    }
    val running = activity.deviceAdapter.devices.any {
        // Example: selected rows at 258 and STATE_FAILED plus an unselected row at 0 count as
        // finished. Unselected rows never keep the batch running.
        it.selected && it.state != 258 && it.state != DeviceItem.STATE_FAILED
    }
    if (!running) {
        activity.notifyProcessStateChanged(BATCH_IDLE)
        activity.checkStatus()
    }
}

/** the batch process state when no update runs */
const val BATCH_IDLE = 0
