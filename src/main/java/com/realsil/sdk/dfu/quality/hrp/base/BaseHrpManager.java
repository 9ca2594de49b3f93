/*
 * Runs an OTA quality test that a remote HRP service drives over a UDP link. The manager binds
 * HrpService and receives its connection changes and commands through hrpListener. A device-info
 * query connects the DFU adapter supplied by the subclass. A start request checks the address,
 * picks an image file, replies with a cause byte and launches HrsOtaThread. Progress is kept in
 * one int state whose 0x04xx values mean an OTA is running; each change goes through setState to
 * the callback, and the worker thread and the Bluetooth bond callback share lock while waiting for
 * a bond to be removed.
 */
package com.realsil.sdk.dfu.quality.hrp.base;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.realsil.sdk.core.base.BaseThread;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager;
import com.realsil.sdk.core.bluetooth.RtkBluetoothManagerCallback;
import com.realsil.sdk.core.bluetooth.impl.BluetoothDeviceImpl;
import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.OtaDeviceInfo;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;
import com.realsil.sdk.dfu.quality.hrp.HrpCase;
import com.realsil.sdk.dfu.quality.hrp.HrpReport;
import com.realsil.sdk.dfu.quality.settings.QualityPrefHelper;
import com.realsil.sdk.dfu.utils.BluetoothDfuAdapter;

import java.io.File;
import java.util.Locale;

import app.util.HrpCommandBuilder;

import app.util2.LogUtil;

import ota.OtaParams;

import app.hrp.task.ReportCompleteTask;

public abstract class BaseHrpManager {

    /**
     * Relative folder for HRP test images. onStartOta keeps it as imagePath and resolves it
     * through FileUtils.getSavePath before listing files.
     */
    public static final String BASE_IMAGE_PATH = new StringBuilder("OTA/images/hrp")
            .append(File.separator)
            .toString();

    /**
     * States are compared numerically with < and <=, so the ranges matter: 0x00xx before the
     * service is bound, 0x01xx service ready or UDP link changing, 0x02xx UDP ready or result
     * handling, 0x04xx an OTA running. New constants must keep this ordering or the guards in the
     * constructor and onConnectionStateChanged change meaning.
     */
    public static final int STATE_INT = 0x0000;
    public static final int STATE_HRP_BINDING = 0x0001;
    public static final int STATE_HRP_READY = 0x0100;
    public static final int STATE_UDP_CONNECTING = 0x0101;
    public static final int STATE_UDP_DISCONNECTING = 0x0102;

    public static final int STATE_UDP_DISCONNECTED = 0x0103;
    public static final int STATE_UDP_READY = 0x0200;
    public static final int STATE_OTA_RESULT_UPDATED = 0x0201;
    public static final int STATE_OTA_REPORT_EXPORTING = 0x0202;
    public static final int STATE_OTA_TEST_COMPLETED = 0x0203;

    /**
     * Lies outside 0x04xx, so once stopOta sets it, isOtaProcessing returns false and a later
     * disconnect or stop takes the normal path.
     */
    public static final int STATE_OTA_ABORT_PROCESSING = 0x0204;
    /*0x04xx: in ota procedure*/
    public static final int STATE_OTA_MASK = 0x0400;
    public static final int STATE_OTA_REMOVE_BOND = 0x0401;
    public static final int STATE_OTA_CANCEL_BOND = 0x0402;
    public static final int STATE_OTA_CONNECTING = 0x0403;
    public static final int STATE_OTA_CONNECTED = 0x0404;
    public static final int STATE_OTA_PROCESSING = 0x0405;
    public static final int STATE_OTA_VALIDATING = 0x0406;

    public Context context;
    /**
     * In this class it is written only by setState, so the callback sees each transition. It is
     * read from the OTA thread, the service listener and the Bluetooth callback.
     */
    public int state = STATE_INT;

    public HrpService.HrpBinder mHrpBinder;

    //properties
    public int loopCount = 0;
    /**
     * Default only; HrsOtaThread overwrites it with 0 or 16 from OtaParams.blockSizeMode.
     */
    public int blockSize = 16;

    //result control
    public OtaParams otaParams;
    public BinInfo pendingBinInfo;
    public BinInfo currentBinInfo;
    public HrpCase hrpCase;
    /**
     * Holds the relative BASE_IMAGE_PATH, not the resolved directory that was listed.
     */
    public String imagePath;
    public HrpReport mTestReport;

    public BluetoothDevice mBluetoothDevice;
    public String btAddr;
    public RtkBluetoothManager mBluetoothManager;
    public HrpManagerCallback callback;
    public BluetoothDfuAdapter dfuAdapter;

    public DfuConfig dfuConfig;
    public TestResult testResult;
    public OtaDeviceInfo currentDeviceInfo, pendingDeviceInfo;
    public DfuProgressInfo progressInfo;

    /**
     * Copied from OtaParams in onStartOta; removeBondIfNeeded reads otaParams.removeBond instead.
     */
    public boolean removeBondBeforeOta;
    /**
     * Monitor shared by the OTA thread waiting in removeBondIfNeeded and by bluetoothCallback,
     * which wakes it when the bond drops to BOND_NONE.
     */
    public Object lock = new Object();

    /**
     * Set by stopOta, abortWithCause and destroy, and cleared when a new HrsOtaThread is
     * constructed.
     */
    public boolean aborted = false;
    public long startTime;
    public HrsOtaThread mOtaThread;

    /**
     * The listener fields declared below are instance initializers, so Java assigns them before
     * this body runs and they are non-null when registered here. If the Bluetooth manager
     * singleton is missing, it is created once and fetched again. A still-null result is only
     * logged, and bond events then never reach bluetoothCallback.
     */
    public BaseHrpManager(Context context, HrpManagerCallback callback) {
        this.context = context;
        this.callback = callback;
        mBluetoothManager = RtkBluetoothManager.getInstance();
        if (mBluetoothManager == null) {
            RtkBluetoothManager.initial(context);
            mBluetoothManager = RtkBluetoothManager.getInstance();
        }
        if (mBluetoothManager != null) {
            mBluetoothManager.addManagerCallback(bluetoothCallback);
        } else {
            ZLogger.w("BluetoothProfileManager not initialized");
        }
        // A dedicated HandlerThread keeps handleOtaCase off the caller's thread; its looper runs
        // until destroy quits it.
        HandlerThread handlerThread = new HandlerThread("BaseHrpManager");
        //callback in work thread
        handlerThread.start();
        looper = handlerThread.getLooper();

        handler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message what value 1 is the only one handled; other values are dropped.
                    case 1:
                        handleOtaCase();
                        break;
                    default:
                        break;
                }
            }
        };

        if (context != null) {
            if (mHrpBinder != null) {
                ZLogger.v("already bind hrp service");
                if (state <= STATE_HRP_READY) {
                    setState(STATE_HRP_READY);
                }
            } else {
                // State moves to HRP_BINDING before bindService, so onServiceConnected's HRP_READY
                // is the next transition. BIND_AUTO_CREATE creates the service if it is not
                // running.
                setState(STATE_HRP_BINDING);
                Intent bindIntent = new Intent(context, HrpService.class);
                context.bindService(bindIntent, mServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * parse status to a string
     */
    public static String parseState(Context context, int status) {
        String message;
        switch (status) {
            case STATE_INT:
                message = context.getString(R.string.rtk_dfu_hrp_state_init);
                break;
            case STATE_HRP_BINDING:
                message = context.getString(R.string.rtk_dfu_hrp_state_bind_service);
                break;
            case STATE_HRP_READY:
                message = context.getString(R.string.rtk_dfu_hrp_state_hrp_ready);
                break;
            case STATE_UDP_CONNECTING:
                message = context.getString(R.string.rtk_dfu_hrp_state_udp_connecting);
                break;

            case STATE_UDP_READY:
            case STATE_OTA_TEST_COMPLETED:
                message = context.getString(R.string.rtk_dfu_hrp_state_udp_ready);
                break;
            case STATE_OTA_RESULT_UPDATED:
                message = context.getString(R.string.rtk_dfu_hrp_state_ota_result_update);
                break;
            case STATE_OTA_REPORT_EXPORTING:
                message = context.getString(R.string.rtk_dfu_hrp_state_export_report);
                break;
            case STATE_OTA_CONNECTING:
                message = context.getString(R.string.rtk_dfu_hrp_state_ota_connecting);
                break;
            case STATE_OTA_CONNECTED:
                message = context.getString(R.string.rtk_dfu_hrp_state_ota_pending);
                break;
            case STATE_OTA_PROCESSING:
                message = context.getString(R.string.rtk_dfu_hrp_state_ota_processing);
                break;
            default:
                message = "Unknown";
                break;
        }
        return message;
    }

    /**
     * Binding sets HRP_READY and registers hrpListener. A disconnect drops the binder and returns
     * state to STATE_INT, so the send helpers fall back to startUdp until the service is bound
     * again.
     */
    public ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ZLogger.v("onServiceConnected: " + className);
            mHrpBinder = (HrpService.HrpBinder) service;
            setState(STATE_HRP_READY);
            if (mHrpBinder != null) {
                mHrpBinder.addRobotListener(hrpListener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ZLogger.v("onServiceDisconnected: " + className);
            if (mHrpBinder != null) {
                mHrpBinder.removeGattVoiceListener(hrpListener);
            }
            mHrpBinder = null;
            setState(STATE_INT);
        }
    };

    public HrpService.OnHrpListener hrpListener = new HrpService.OnHrpListener() {

        @Override
        public void onConnectionStateChanged(int state) {
            if (mHrpBinder != null) {
                dispatchConnectionState(state);
                // Codes match the binder's getConnectState: 2 is connected and 0 is disconnected,
                // as in isConnected and startUdp. The < STATE_UDP_READY guard only raises the
                // state; for example 0x0101 becomes 0x0200, while 0x0203 or 0x0405 are left as
                // they are.
                if (state == 2) {
                    if (BaseHrpManager.this.state < BaseHrpManager.STATE_UDP_READY) {
                        setState(BaseHrpManager.STATE_UDP_READY);
                    }
                } else if (state == 0) {
                    // A link drop during OTA aborts the transfer through stopOta, which sets
                    // STATE_OTA_ABORT_PROCESSING instead of STATE_UDP_DISCONNECTED.
                    if (isOtaProcessing()) {
                        stopOta();
                    } else {
                        setState(BaseHrpManager.STATE_UDP_DISCONNECTED);
                    }
                }
            } else {
                ZLogger.w("mHrpBinder is null");
            }
        }

        @Override
        public void onEnableBluetooth() {

        }

        @Override
        public void onDisableBluetooth() {

        }

        @Override
        public void onQueryDeviceInfo() {
            // The flag is set before connecting, and notifyDeviceInfo clears it when the reply
            // goes out. If connectDevice fails at once, a zeroed reply is sent right away.
            waitingDeviceInfo = true;
            if (!getDfuAdapter().connectDevice(btAddr)) {
                //notify HRP service if connect device failed
                notifyDeviceInfo(null);
            }
        }

        @Override
        public void onStartOta(OtaParams params) {
            // Replies with one cause byte before any work is done. It sends 1 when an HRP OTA is
            // already running or the DFU adapter is busy, 3 for an address with no remote device,
            // 2 when no image file is found, and 0 when the OTA thread is started.
            String filePath = BASE_IMAGE_PATH;
            if (isOtaProcessing()) {
                ZLogger.w("is already in hrp ota procedure");
                notifyOtaStartResult((byte) 1);
            } else if (!getDfuAdapter().isIdle()) {
                ZLogger.w(String.format(Locale.US, "ota is running: 0x%04X",
                        getDfuAdapter().getCurrentOtaState()));
                notifyOtaStartResult((byte) 1);
                // The busy adapter is aborted after the reply, so a later start request can find
                // it idle.
                getDfuAdapter().abort();
            } else {
                // The address is normalized by BluetoothHelper.convertMac before lookup. btAddr
                // keeps it for onQueryDeviceInfo and getBtAddr.
                btAddr = BluetoothHelper.convertMac(params.address);
                mBluetoothDevice = getDfuAdapter().getRemoteDevice(btAddr);
                if (mBluetoothDevice == null) {
                    ZLogger.w("invalid addr:" + btAddr);
                    notifyOtaStartResult((byte) 3);
                } else {
                    removeBondBeforeOta = params.removeBondBeforeOta;
                    imagePath = filePath;
                    filePath = FileUtils.getSavePath(filePath) + File.separator;
                    File path = new File(filePath);
                    HrpCase hrpCase = null;
                    //test whether file exist in stored directory
                    File[] files = path.isDirectory() ? path.listFiles() : null;
                    if (files != null) {
                        for (File f : files) {
                            if (f.isFile()) {
                                hrpCase = new HrpCase(f);
                                hrpCase.setName(f.getName());
                                break;
                            } else {
                                ZLogger.v("ignore, not a file");
                            }
                        }
                    }

                    BaseHrpManager.this.hrpCase = hrpCase;

                    if (BaseHrpManager.this.hrpCase == null) {
                        ZLogger.w("no hrp case exist");
                        notifyOtaStartResult((byte) 2);
                    } else {
                        // otaParams must be set before the thread starts, because
                        // removeBondIfNeeded reads it on that thread.
                        otaParams = params;
                        notifyOtaStartResult((byte) 0);

                        //start OTA here
                        if (mOtaThread != null) {
                            mOtaThread.cancel(true);
                            mOtaThread.interrupt();
                            mOtaThread = null;
                        }
                        mOtaThread = new HrsOtaThread(params);
                        mOtaThread.start();
                    }
                }
            }
        }

        @Override
        public void onExitApp() {

        }
    };

    /**
     * True from onQueryDeviceInfo until notifyDeviceInfo runs.
     */
    public boolean waitingDeviceInfo;

    public RtkBluetoothManagerCallback bluetoothCallback = new RtkBluetoothManagerCallback() {
        @Override
        public void onBluetoothStateChaned(BluetoothDevice bluetoothDevice, int state) {
            super.onBluetoothStateChaned(bluetoothDevice, state);
        }

        @Override
        public void onBondStateChanged(BluetoothDevice bluetoothDevice, int bondState) {
            super.onBondStateChanged(bluetoothDevice, bondState);
            // Only events for the OTA target count, and only while the worker waits in
            // STATE_OTA_REMOVE_BOND or STATE_OTA_CANCEL_BOND. BOND_NONE then wakes it through
            // lock; other bond states leave it waiting until the 15 s timeout.
            if (mBluetoothDevice != null && mBluetoothDevice.equals(bluetoothDevice)) {
                synchronized (lock) {
                    if (state == STATE_OTA_REMOVE_BOND
                            || state == STATE_OTA_CANCEL_BOND) {
                        if (bondState == BluetoothDevice.BOND_NONE) {
                            lock.notifyAll();
                        } else {
                            ZLogger.v(String.format("ignore bond state change, state=0x%02X", bondState));
                        }
                    }
                }
            } else {
                ZLogger.v("bonded device not match with current device");
            }
        }
    };

    /**
     * Worker for one OTA run. Its constructor runs on the calling thread and resets aborted and
     * progressIndex, then copies the loop count and block size into the manager. run then performs
     * the bond step.
     */
    public class HrsOtaThread extends BaseThread<byte[]> {

        public HrsOtaThread(@NonNull OtaParams params) {
            aborted = false;
            progressIndex = 0;
            loopCount = params.loopCount;
            // blockSizeMode 0 maps to blockSize 0; any other value gives 16.
            if (params.blockSizeMode == 0) {
                blockSize = 0;
            } else {
                blockSize = 16;
            }
        }

        @Override
        public void run() {
            super.run();
            removeBondIfNeeded();
        }
    }

    public int progressIndex = 0;

    /**
     * Empty here; an override runs on the handler thread for message 1.
     */
    public void handleOtaCase() {

    }

    /**
     * Clears waitingDeviceInfo even when nothing is sent. A null info sends RWS mode 0 and active
     * bank 0. With no binder, startUdp is called to rebind and false is returned.
     */
    public boolean notifyDeviceInfo(OtaDeviceInfo deviceInfo) {
        waitingDeviceInfo = false;
        if (mHrpBinder == null) {
            ZLogger.d("Hrp Service has not been binded, please wait until service binded");
            startUdp();
            return false;
        } else {
            boolean ret = false;
            if (deviceInfo != null) {
                ret = mHrpBinder.sendData(HrpCommandBuilder.buildDeviceInfo((byte) deviceInfo.getRwsMode(), (byte) deviceInfo.getActiveBank()));
            } else {
                ret = mHrpBinder.sendData(HrpCommandBuilder.buildDeviceInfo((byte) 0, (byte) 0));
            }
            ZLogger.d(String.format("notifyDeviceInfo:%b", ret));
            return ret;
        }
    }

    /**
     * Logs both the reported state and the binder's current one, but forwards only the reported
     * value to the callback.
     */
    public void dispatchConnectionState(int state) {
        ZLogger.v(String.format("Hrp=0x%04X(0x%04X)", state, getConnectionState()));
        if (callback != null) {
            callback.onHrpConnectionStateChanged(state);
        }
    }

    public boolean connect(String ip, String port) {
        if (mHrpBinder == null) {
            ZLogger.d("Hrp Service has not been binded, please wait until service binded");
            startUdp();
            return false;
        } else {
            return mHrpBinder.connect(ip, port);
        }
    }

    /**
     * Sends a three-byte payload: loop number, start and cause. Only the low 8 bits of curLoop
     * fit, so loop 300 is sent as 0x2C. The command has the same first argument as
     * notifyOtaStartResult and a different second one. With no binder, nothing is sent.
     */
    public void notifyOtaLoop(int curLoop, byte start, byte cause) {
        if (mHrpBinder == null) {
            ZLogger.d("Hrp Service has not been binded, please wait until service binded");
            startUdp();
        } else {
            ZLogger.i(String.format(Locale.US, "notifyOtaLoop:loopNumber=%d, status=0x%02X, result=0x%02X",
                    curLoop, start, cause));
            byte[] response = new byte[3];
            response[0] = (byte) (curLoop & 0xFF);
            response[1] = start;
            response[2] = cause;
            mHrpBinder.sendData(HrpCommandBuilder.buildCommand(
                    (byte) -126,
                    4,
                    response));
        }
    }

    /**
     * The callback is nulled first so the final setState(STATE_INT) is not reported. unbindService
     * sits in a try block because Android throws IllegalArgumentException for a connection that is
     * not registered. The adapter is aborted before it is closed.
     */
    public void destroy() {
        callback = null;
        aborted = true;
        if (looper != null) {
            looper.quit();
        }
        if (mTestReport != null) {
            mTestReport = null;
        }
        if (mHrpBinder != null) {
            mHrpBinder.removeGattVoiceListener(hrpListener);
            mHrpBinder = null;
        }

        try {
            if (context != null) {
                context.unbindService(mServiceConnection);
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        if (dfuAdapter != null) {
            dfuAdapter.abort();
            dfuAdapter.close();
            dfuAdapter = null;
        }
        if (mBluetoothManager != null) {
            mBluetoothManager.removeManagerCallback(bluetoothCallback);
        }
        setState(STATE_INT);
    }

    /**
     * Sends a single-byte reply to a start request; onStartOta uses cause values 0 through 3.
     */
    public void notifyOtaStartResult(byte cause) {
        if (mHrpBinder == null) {
            ZLogger.d("Hrp Service has not been binded, please wait until service binded");
            startUdp();
        } else {
            ZLogger.i(String.format("notifyOtaStartResult:cause=0x%02X", cause));
            byte[] response = new byte[1];
            response[0] = cause;
            mHrpBinder.sendData(HrpCommandBuilder.buildCommand(
                    (byte) -126,
                    1,
                    response));
        }
    }

    public Handler handler;
    public volatile Looper looper;

    /**
     * Logs the old and new value before writing. With no callback, the change is only logged.
     */
    public void setState(int state) {
        ZLogger.d(String.format("hrpOtaState: 0x%04X >> 0x%04X", this.state, state));
        this.state = state;
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }

    /**
     * Sets aborted and clears btAddr, then runs ReportCompleteTask with this manager and the cause
     * on a new thread, so the caller does not block on it.
     */
    public void abortWithCause(byte cause) {
        aborted = true;
        btAddr = null;
        Thread thread = new Thread(new ReportCompleteTask(BaseHrpManager.this, cause));
        thread.start();
    }

    public String getBtAddr() {
        return btAddr;
    }

    /**
     * Returns 0 with no binder, the same code the listener treats as disconnected.
     */
    public int getConnectionState() {
        if (mHrpBinder == null) {
            ZLogger.d("Hrp Service has not been binded, please wait until service binded");
            return 0;
        } else {
            return mHrpBinder.getConnectState();
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Created lazily, so this never returns null. destroy drops the report, and the next call
     * starts an empty one.
     */
    public HrpReport getTestReport() {
        if (mTestReport == null) {
            mTestReport = new HrpReport();
        }
        return mTestReport;
    }

    /**
     * Runs on HrsOtaThread and needs mBluetoothDevice set, which onStartOta does before starting
     * the thread. A bonded device gets removeBond and a bonding one gets cancelBondProcess; each
     * then waits at most 15000 ms on lock. A failed call, timeout or interrupt is only logged, and
     * the method returns normally.
     */
    public void removeBondIfNeeded() {
        if (otaParams != null && otaParams.removeBond) {
            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                ZLogger.d("device has already been removed bond");
            } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                ZLogger.v("remove bond device :"
                        + BluetoothHelper.formatAddress(mBluetoothDevice.getAddress(), true));
                if (BluetoothDeviceImpl.removeBond(mBluetoothDevice)) {
                    // setState runs while lock is held and before wait, and the bond callback
                    // needs the same lock to test state. So a BOND_NONE event cannot slip in
                    // between the check and the wait and be lost.
                    synchronized (lock) {
                        // Bond state is checked under the lock because the removal may already
                        // have finished. It is read again after the wait, because wait also
                        // returns on timeout or interrupt.
                        if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                            try {
                                ZLogger.v("wait remove bond result");
                                setState(STATE_OTA_REMOVE_BOND);
                                lock.wait(15 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                                ZLogger.v("remove bond success");
                            } else {
                                ZLogger.d("remove bond timeout, ignore");
                            }
                        } else {
                            ZLogger.d("device has already been removed bond");
                        }
                    }
                } else {
                    ZLogger.d("remove bond failed, ignore");
                }
            } else if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                ZLogger.d("bonding, auto cancel bond process");
                if (BluetoothDeviceImpl.cancelBondProcess(mBluetoothDevice)) {
                    // Same pattern as the removal branch, but it sets STATE_OTA_CANCEL_BOND so
                    // bluetoothCallback accepts the event.
                    synchronized (lock) {
                        if (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_NONE) {
                            try {
                                ZLogger.v("wait cancel bond process result");
                                setState(STATE_OTA_CANCEL_BOND);
                                lock.wait(15 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                                ZLogger.v("cancel bond success");
                            } else {
                                ZLogger.d("cancel bond timeout, ignore");
                            }
                        } else {
                            ZLogger.d("device has already been removed bond");
                        }
                    }
                } else {
                    ZLogger.d("cancel bond process failed");
                }
            }
        }
    }

    public boolean isConnected() {
        return mHrpBinder != null && mHrpBinder.getConnectState() == 2;
    }

    public boolean isOtaProcessing() {
        // Tests the 0x0400 bit: 0x0405 & 0x0400 is 0x0400, so true; 0x0203 & 0x0400 is 0, so
        // false.
        return (state & STATE_OTA_MASK) == STATE_OTA_MASK;
    }

    public void setCallback(HrpManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Supplied by the subclass. The listener and stopOta call it each time, while destroy works on
     * the dfuAdapter field.
     */
    public abstract BluetoothDfuAdapter getDfuAdapter();

    /**
     * @return true: service already bound, false: service is binding
     */
    public boolean startUdp() {
        // With a binder, it reports the binder's connection code and maps it. Code 0 starts a
        // connect with the stored IP and port, 1 stays in UDP_CONNECTING, and 2 goes to UDP_READY.
        // Any other code changes nothing but still returns true; without a binder, the service is
        // bound again.
        WriteLog.getInstance().restartLog();

        if (mHrpBinder != null) {
            dispatchConnectionState(mHrpBinder.getConnectState());
            switch (mHrpBinder.getConnectState()) {
                case 0: {
                    setState(STATE_UDP_CONNECTING);
                    mHrpBinder.connect(QualityPrefHelper.Companion.getInstance().getHrpUdpIp(true),
                            QualityPrefHelper.Companion.getInstance().getHrpUdpPort());
                }
                break;
                case 1: {
                    setState(STATE_UDP_CONNECTING);
                }
                break;
                case 2: {
                    setState(STATE_UDP_READY);
                }
                break;
            }
            return true;
        } else {
            ZLogger.w("mHrpBinder is null, rebind service");
            setState(STATE_HRP_BINDING);
            Intent bindIntent = new Intent(context, HrpService.class);
            context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            return false;
        }
    }

    public void stopHrp() {
        // During OTA, a stop aborts the transfer instead of closing the link. Otherwise the state
        // stays at UDP_DISCONNECTING until the listener reports code 0.
        if (isOtaProcessing()) {
            stopOta();
        } else if (mHrpBinder != null) {
            setState(STATE_UDP_DISCONNECTING);
            mHrpBinder.disconnect();
        } else {
            ZLogger.w("mHrpBinder is null");
        }
    }

    public void stopOta() {
        // State is set before the abort, so the listener's isOtaProcessing check already reads
        // false while the adapter shuts down.
        setState(STATE_OTA_ABORT_PROCESSING);
        aborted = true;
        getDfuAdapter().abort();
    }

    public void onTestResult(TestResult testResult) {
        // Merges the result into the lazily created report and announces it with
        // STATE_OTA_RESULT_UPDATED.
        getTestReport().updateTestResult(testResult);
        setState(STATE_OTA_RESULT_UPDATED);
    }
}
