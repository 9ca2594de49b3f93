/*
 * Click handlers of the batch update screen, each holding the GattBatchOtaActivity and acting on
 * its device adapter, scanner presenter, batch DFU manager and process state. Starting a scan and
 * choosing a work mode first check isOtaProcessing and only warn while an update runs. Uploading
 * stops scanning, resets the selected rows, copies the config once per device and hands the list
 * to the manager. Stopping aborts and returns to BATCH_IDLE. Both uploading and stopping end with
 * checkStatus, so the screen reads the new state.
 */
package o

import android.os.Parcel
import android.view.View
import com.realsil.ota.R
import com.realsil.ota.batch.GattBatchOtaActivity
import com.realsil.sdk.dfu.model.DfuConfig
import com.realsil.sdk.dfu.model.OtaModeInfo
import com.realsil.sdk.dfu.support.ui.SelectWorkmodeFragment
import common.BinInfoDialogListener

class NavigationClickListener(private val activity: GattBatchOtaActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressed()
    }
}

/**
 * Shows the loaded image, or picks a file when none is loaded and no update runs.
 */
class FilePathClickListener(private val activity: GattBatchOtaActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.isOtaProcessing() || activity.binInfo != null) {
            activity.showBinInfoDialog()
        } else {
            BinInfoDialogListener.pickFile(activity)
        }
    }
}

class StartScanClickListener(private val activity: GattBatchOtaActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.isOtaProcessing()) {
            activity.warnOtaProcessing()
            return
        }
        // The list is emptied first, so its rows come only from devices found by this scan. With a
        // null scannerPresenter, no scan starts.
        activity.deviceAdapter.devices.clear()
        activity.deviceAdapter.notifyDataSetChanged()
        activity.scannerPresenter?.scanDevice(true)
    }
}

class StopScanClickListener(private val activity: GattBatchOtaActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.scannerPresenter?.scanDevice(false)
    }
}

/**
 * Starts one update per selected device, each with a copy of the screen's config addressed to it.
 */
class UploadClickListener(private val activity: GattBatchOtaActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val selected = activity.deviceAdapter.devices.filter { it.selected }
        if (selected.isEmpty()) {
            activity.showShortToast(R.string.rtk_toast_no_device)
            return
        }
        activity.scannerPresenter?.scanDevice(false)
        val configs = ArrayList<DfuConfig>()
        for (item in selected) {
            // Each selected row restarts at state 0 with no progress. This way finishWhenAllDone
            // doesn't count an earlier result (258 or failed) as already done.
            item.state = 0
            item.progressInfo = null
            // A Parcel round trip gives each device its own DfuConfig. The steps run in order:
            // write, rewind to position 0, read back. setAddress then changes only that copy.
            val parcel = Parcel.obtain()
            activity.getDfuConfig().writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            val config = DfuConfig.CREATOR.createFromParcel(parcel)
            parcel.recycle()
            config.setAddress(item.address)
            configs.add(config)
        }
        activity.deviceAdapter.notifyDataSetChanged()
        // 0x800 marks the batch as running before start. If start returns false, the state drops
        // back to BATCH_IDLE.
        activity.notifyProcessStateChanged(0x800)
        if (!activity.batchDfuManager.start(configs, activity.batchDfuCallback)) {
            activity.notifyProcessStateChanged(BATCH_IDLE)
        }
        activity.checkStatus()
    }
}

class StopClickListener(private val activity: GattBatchOtaActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // batchDfuManager may be null here; the state resets to idle whether or not an abort took
        // place.
        activity.batchDfuManager?.abort()
        activity.notifyProcessStateChanged(BATCH_IDLE)
        activity.checkStatus()
    }
}

/**
 * Picks the work mode of the next update: normal (0) or silent (16).
 */
class WorkModeClickListener(private val activity: GattBatchOtaActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (activity.isOtaProcessing()) {
            activity.warnOtaProcessing()
            return
        }
        // Only these two modes are offered, and cancelling leaves the current work mode unchanged.
        SelectWorkmodeFragment.getInstance(null, arrayListOf(OtaModeInfo(0), OtaModeInfo(16)),
            object : SelectWorkmodeFragment.OnDialogListener {
                override fun onCancel() {
                }

                override fun onListViewItemClick(info: OtaModeInfo) {
                    activity.changeWorkMode(info.workmode)
                }
            }).show(activity.supportFragmentManager, "SelectWorkmodeFragment")
    }
}
