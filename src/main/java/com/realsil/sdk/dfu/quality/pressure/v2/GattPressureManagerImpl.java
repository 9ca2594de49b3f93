/*
 * Drives a pressure test that first connects the device over BR/EDR through BeeProManager to learn
 * its LE address, then connects over LE and starts the DFU through dfuAdapter. Progress is kept in
 * the integer state field: connection callbacks and scan results read it to choose the next step,
 * and reconnects are scheduled on two Handlers. The LE scanner is used to find the device again,
 * by its classic address in state 2052 and by its LE address in state 260. Shared fields
 * manualStop, scanFound, reconnectTimes and deviceLeAddr carry decisions between callbacks, and
 * abort and startOtaProcess cancel pending Handler tasks so no delayed reconnect fires afterwards.
 * Like the other managers it is a lazily created singleton that onDestroy clears.
 */
package com.realsil.sdk.dfu.quality.pressure.v2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import app.pressure.callbacks.GattConnectToggleRunnable;

import com.realsil.sdk.bbpro.BeeProManager;
import com.realsil.sdk.bbpro.BeeProParams;
import com.realsil.sdk.bbpro.BumblebeeCallback;
import com.realsil.sdk.bbpro.core.BeeError;
import com.realsil.sdk.bbpro.model.DeviceInfo;
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice;
import com.realsil.sdk.core.bluetooth.scanner.LeScannerPresenter;
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback;
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams;
import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.TestResult;

import app.util2.LogUtil;

/**
 * @brief GATT pressure test manager in detail.
 */
public class GattPressureManagerImpl extends RobotPressureManager {
    /**
     * Separate from GattPressureManager.instance; each class keeps its own singleton.
     */
    public volatile static GattPressureManagerImpl instance = null;

    /**
     * Delay in milliseconds before retrying the BR/EDR connection after the assistant key is
     * released.
     */
    public static final int KEY_ASSIST_RE_CONNECT_WAIT_TIME = 2000;
    /**
     * Monitor that notifyScanLock wakes; abort calls it so any thread waiting on it is released.
     */
    public Object scanLock = new Object();

    public LeScannerPresenter leScanner;
    public BeeProManager beeProManager;
    /**
     * LE address reported by BeeProManager; it becomes the DFU target address and is cleared on
     * each connectDevice so it is read again for every device.
     */
    public String deviceLeAddr;
    // Whether the target device was found during the current scan.
    public boolean scanFound = false;

    public static GattPressureManagerImpl getInstance() {
        if (instance == null)
            ZLogger.w("not initialized, please call initialize(Context context) first");
        return instance;
    }

    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (GattPressureManagerImpl.class) {
                if (instance == null) {
                    instance = new GattPressureManagerImpl(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * The constructor sets up the LE scanner and configures the BeeProManager singleton, but the
     * beeProManager field and its callback are set up later, on the first getBeeProManager call.
     */
    public GattPressureManagerImpl(Context context) {
        super(context);

        // Init le scanner
        ScannerParams leScannerParams = new ScannerParams(17);
        // Scan period in milliseconds, 30000 being 30 seconds; when it ends, onScanStateChanged
        // decides what follows.
        leScannerParams.setScanPeriod(30000);
        leScanner = new LeScannerPresenter(this.context, leScannerParams, leScannerCallback);
        leScanner.init();

        // init BeeProManager
        BeeProParams.Builder builder = new BeeProParams.Builder()
                .autoConnectOnStart(false)
                .listenHfp(true)
                .functionModuleEnabled(false)
                .otaModuleEnabled(true)
                .eqModuleEnabled(false)
                .ttsModuleEnabled(false);
        // Automatic connect is off, so a BR/EDR link is made only by the explicit connect calls in
        // this class; of the modules listed, only OTA is enabled.
        BeeProManager.getInstance(context).initialize(builder.build());
    }

    /**
     * Pending reconnects are removed before the scanner and BeeProManager are torn down, so no
     * delayed task runs against destroyed objects.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bredrConnectHandler != null) {
            bredrConnectHandler.removeCallbacksAndMessages(null);
        }

        if (leScanner != null) {
            leScanner.onDestroy();
        }

        if (beeProManager != null) {
            beeProManager.removeManagerCallback(beeProCallback);
            beeProManager.disconnect();
            beeProManager.destroy();
        }

        instance = null;
    }

    /**
     * @brief Abort pressure test.
     */
    @Override
    public boolean abort() {
        // Handled in three cases: in 2054 a repeated abort returns at once; in 2048 the state
        // moves to 2054 and the DFU and scan are stopped; in any other state it moves to 4097, the
        // scan lock is woken and every pending reconnect task is removed. The method returns true
        // in all three cases.
        LogUtil.verboseAppendInt(LogUtil.startBuilder("click stop, mState="), this.state);
        if (this.state == 2054) {
            ZLogger.v("is alreay in abort processing");
            return true;
        } else if (this.state == 2048) {
            this.switchState(2054);
            // manualStop makes the later reconnectBredr or LE-scan timeout report an aborted
            // result instead of carrying on.
            this.manualStop = true;
            this.dfuAdapter.abort();
            this.leScanner.scanDevice(false);
        } else {
            this.switchState(4097);
            this.manualStop = true;
            this.dfuAdapter.abort();
            this.leScanner.scanDevice(false);
            notifyScanLock();

            if (this.mActiveHandler != null) {
                this.mActiveHandler.removeCallbacksAndMessages(null);
            }

            if (this.delayHandler != null) {
                this.delayHandler.removeCallbacks(delayedReconnectTask);
            }

            if (this.bredrConnectHandler != null) {
                this.bredrConnectHandler.removeCallbacksAndMessages(null);
            }
        }

        return true;
    }

    /**
     * Maps the BeeProManager connection state onto the test. With 0, assistantFlag is counted up,
     * and states 2053 and 2051 retry BR/EDR while other states report 1 to the callback. With 512,
     * the counter is reset and the LE address is taken from the cache or requested. Once an
     * address is known, state 2053 goes straight on to the DFU.
     */
    public void checkState() {
        try {
            int state = this.getBeeProManager().getConnState();
            ZLogger.d(String.format("connState: 0x%04X, mState= 0x%04X", state, this.state));
            if (state == 0) {
                ++this.assistantFlag;
                if (this.state == 2053) {
                    this.reconnectBredr();
                } else {
                    if (this.state == 2051) {
                        this.reconnectBredr();
                    } else if (this.callback != null) {
                        this.callback.onPressureStateChanged(1);
                    }
                }
            } else if (state == 512) {
                this.assistantFlag = 0;
                if (TextUtils.isEmpty(this.deviceLeAddr)) {
                    this.deviceLeAddr = this.getBeeProManager().getDeviceLeAddr();
                }

                if (TextUtils.isEmpty(this.deviceLeAddr)) {
                    ZLogger.d("need to load le addr");
                    // The answer to getLeAddr arrives through onDeviceInfoChanged, which then
                    // continues the flow.
                    this.getBeeProManager().getLeAddr();
                } else {
                    ZLogger.v("mstate= " + this.state + ", mDeviceLeAddr= " + this.deviceLeAddr);
                    if (this.state == 2053 && !TextUtils.isEmpty(this.deviceLeAddr)) {
                        this.startOtaProcess();
                    }

                }
            } else {
                ZLogger.d("ignore state: " + state);
            }

        } catch (Exception e) {
            LogUtil.logException(e);
        }
    }

    /**
     * Both connection callbacks funnel into checkState, so the reaction depends only on the
     * current connection and test states, not on which event fired.
     */
    public BumblebeeCallback beeProCallback = new BumblebeeCallback() {
        @Override
        public void onServiceConnectionStateChanged(boolean status) {
            super.onServiceConnectionStateChanged(status);
            ZLogger.d("onServiceConnectionStateChanged, status=" + status);
            GattPressureManagerImpl.this.checkState();
        }

        @Override
        public void onConnectionStateChanged(BluetoothDevice device, int connectType, int state) {
            super.onConnectionStateChanged(device, connectType, state);
            LogUtil.verboseAppendInt(LogUtil.startBuilder("device:").append(null != device ? device.getAddress() : "").append(", connectType=").append(connectType).append(", state="), state);
            GattPressureManagerImpl.this.checkState();
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo value, int mask) {
            super.onDeviceInfoChanged(value, mask);
            // On mask 4 the LE address is filled in if still missing. State 257, the first
            // connect, then connects over LE, while 2053, a reconnect, starts the DFU.
            if (mask == 4) {
                GattPressureManagerImpl.this.getBeeProManager().syncData(0);
                if (TextUtils.isEmpty(GattPressureManagerImpl.this.deviceLeAddr)) {
                    GattPressureManagerImpl.this.deviceLeAddr = GattPressureManagerImpl.this.getBeeProManager().getDeviceLeAddr();
                }

                ZLogger.v(LogUtil.startBuilder("mstate= ").append(GattPressureManagerImpl.this.state).append(", mDeviceLeAddr= ").append(GattPressureManagerImpl.this.deviceLeAddr).toString());
                if (GattPressureManagerImpl.this.state == 257) {
                    if (!TextUtils.isEmpty(GattPressureManagerImpl.this.deviceLeAddr)) {
                        GattPressureManagerImpl.this.connectLe(GattPressureManagerImpl.this.deviceLeAddr);
                    }
                } else if (GattPressureManagerImpl.this.state == 2053) {
                    GattPressureManagerImpl.this.startOtaProcess();
                }
            }

        }

        @Override
        public void onAckReceived(int opCode, byte result) {
            super.onAckReceived(opCode, result);
        }
    };

    /**
     * Because the callback is added only while the field is still null, it is registered at most
     * once per manager instance.
     */
    public BeeProManager getBeeProManager() {
        if (this.beeProManager == null) {
            this.beeProManager = BeeProManager.getInstance(this.context);
            this.beeProManager.addManagerCallback(this.beeProCallback);
        }

        return this.beeProManager;
    }

    /**
     * Counts BR/EDR attempts since the last onActiveEnable; reconnectBredr fails the test once it
     * passes 4.
     */
    public int reconnectTimes = 0;
    public Handler bredrConnectHandler = new Handler();
    /**
     * Posted by onAssiatantKeyUp and removed by abort, startOtaProcess and onDestroy.
     */
    public Runnable bredrReconnectTask = this::reconnectBredr;

    /**
     * Each call bumps reconnectTimes. With the count at 1, 3 or 4 it waits 500 ms and connects,
     * and a non-zero error code fails the test. At 2 it moves to state 2051 and leaves the next
     * step to delayedReconnectTask after 20000 ms. At 5 the test fails with the limit message.
     */
    public void reconnectBredr() {
        if (this.manualStop) {
            this.handleTestResult(new TestResult(1, this.context.getString(R.string.rtk_toast_pressure_aborted)));
        } else {
            this.switchState(2053);
            this.leScanner.scanDevice(false);
            ++this.reconnectTimes;
            LogUtil.verboseAppendInt(LogUtil.startBuilder("mReconTimes="), this.reconnectTimes);
            if (this.reconnectTimes > 4) {
                this.handleTestResult(new TestResult(2, "reconnect br/edr times exceed to max: 4"));
            } else {
                if (this.reconnectTimes == 2) {
                    this.switchState(2051);
                    ZLogger.v("wait to correct evb state for: 20000");
                    this.delayHandler.postDelayed(this.delayedReconnectTask, 20000L);
                } else {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    BeeError error = this.getBeeProManager().connect(this.bluetoothDevice);
                    if (error.code != 0) {
                        this.handleTestResult(new TestResult(2, error.message));
                    }
                }

            }
        }
    }

    /**
     * Stopping the scan before connecting keeps the scanner from raising a timeout while the LE
     * link is being made; autoConnect is passed as false.
     */
    public final boolean connectLe(String address) {
        this.switchState(261);
        this.triggerBleAdvertise();
        this.leScanner.scanDevice(false);
        return this.dfuAdapter.connectDevice(address, false);
    }

    /**
     * The autoConnect argument is not used; the target is connected over BR/EDR, and success means
     * an error code of 0.
     */
    @Override
    public boolean connectDevice(BluetoothDevice device, boolean autoConnect){
        this.switchState(257);
        this.leScanner.scanDevice(false);
        this.deviceLeAddr = null;
        return this.getBeeProManager().connect(device).code == 0;
    }

    /**
     * The BeeProManager link is dropped in addition to whatever the base class disconnects.
     */
    @Override
    public void disconnectDevice() {
        super.disconnectDevice();
        this.getBeeProManager().disconnect();
    }

    public String getDeviceLeAddr() {
        return this.deviceLeAddr;
    }

    /**
     * notifyAll is only legal while holding the monitor, hence the synchronized block.
     */
    public void notifyScanLock() {
        synchronized (this.scanLock) {
            try {
                this.scanLock.notifyAll();
            } catch (Exception e) {
                ZLogger.e(e.toString());
            }

        }
    }

    /**
     * Asks the device to advertise over LE so the following LE connection or scan can find it.
     */
    public void triggerBleAdvertise() {
        this.getBeeProManager().triggerBleAdvertising();
    }

    /**
     * Both tasks are removed by abort and startOtaProcess so a reconnect cannot fire during or
     * after those steps.
     */
    public Handler delayHandler = new Handler();
    public Runnable delayedReconnectTask = new GattConnectToggleRunnable(this);

    /**
     * Resets both counters before handleAssistantState, so every run starts with a full quota of 4
     * reconnects.
     */
    @Override
    public void onActiveEnable() {
        this.switchState(2050);
        this.reconnectTimes = 0;
        this.assistantFlag = 0;
        this.handleAssistantState();
    }

    @Override
    public void onAssiatantKeyUp() {
        super.onAssiatantKeyUp();
        // 2050 is 0x0802 and 2051 is 0x0803, so the first test passes for any state with bits
        // 0x0800 and 0x0002 set, e.g. 2051; 2053 (0x0805) and 2048 (0x0800) fail both and are
        // ignored.
        if ((this.state & 0x0802) == 2050 || (state & 0x0803) == 2051) {
            if (this.bredrConnectHandler != null) {
                ZLogger.d(debugEnabled, "retry to recconnect spp ");
                // The retry waits KEY_ASSIST_RE_CONNECT_WAIT_TIME, 2000 ms, instead of
                // reconnecting at once.
                this.bredrConnectHandler.postDelayed(this.bredrReconnectTask, KEY_ASSIST_RE_CONNECT_WAIT_TIME);
            } else {
                ZLogger.w("mBredrConnectHandler == null");
                this.reconnectBredr();
            }
        } else {
            ZLogger.d(String.format("ignore state=0x%04X", this.state));
        }

    }

    /**
     * Before the DFU starts, manualStop is cleared, scanning stops, advertising is triggered and
     * both Handlers are emptied, so no pending reconnect can interrupt the transfer.
     */
    @Override
    public boolean startOtaProcess() {
        WriteLog.getInstance().restartLog(true);
        this.switchState(2048);
        this.manualStop = false;
        this.leScanner.scanDevice(false);
        this.triggerBleAdvertise();
        if (this.delayHandler != null) {
            this.delayHandler.removeCallbacks(this.delayedReconnectTask);
        }

        if (this.bredrConnectHandler != null) {
            this.bredrConnectHandler.removeCallbacksAndMessages(null);
        }

        // The DFU goes to the LE address learned over BR/EDR; without OTA device info the protocol
        // type falls back to 0.
        this.getDfuConfig().setAddress(deviceLeAddr);
        if (this.otaDeviceInfo != null) {
            this.getDfuConfig().setProtocolType(this.otaDeviceInfo.getProtocolType());
        } else {
            this.getDfuConfig().setProtocolType(0);
        }

        boolean mDfuStarted = this.dfuAdapter.startOtaProcedure(this.getDfuConfig());
        if (!mDfuStarted) {
            this.handleTestResult(new TestResult(2, this.context.getString(R.string.rtk_dfu_toast_operation_failed)));
        }

        return mDfuStarted;
    }

    /**
     * Acts only when the scan stops. In 2052 with no match it goes back to BR/EDR reconnects, and
     * in 260 with no match it takes the LE timeout path, which only logs.
     */
    public ScannerCallback leScannerCallback = new ScannerCallback() {
        @Override
        public void onScanStateChanged(int state) {
            super.onScanStateChanged(state);
            if (!leScanner.isScanning()) {
                leScanner.scanDevice(false);

                if (GattPressureManagerImpl.this.state == 2052) {
                    if (!scanFound) {
                        reconnectBredr();
                    }
                } else if (GattPressureManagerImpl.this.state == 260) {
                    if (!scanFound) {
                        ZLogger.d("scan le device time out");
                        onLeScanTimeout(GattPressureManagerImpl.this);
                    } else {
                        leScanner.scanDevice(false);
                    }
                }
            }
        }

        // Matches in 2052 compare against the classic address of bluetoothDevice, in 260 against
        // deviceLeAddr; a match sets scanFound and moves on at once.
        @Override
        public void onNewDevice(ExtendedBluetoothDevice device) {
            super.onNewDevice(device);
            if (device != null) {
                BluetoothDevice bluetoothDevice = device.getDevice();
                if (state == 2052) {
                    if (GattPressureManagerImpl.this.bluetoothDevice != null && null != bluetoothDevice) {
                        if (bluetoothDevice.getAddress().equals(GattPressureManagerImpl.this.bluetoothDevice.getAddress())) {
                            scanFound = true;
                            ZLogger.d(LogUtil.startBuilder("onNewDeviceScanned: ").append(device.toString()).toString());
                            reconnectBredr();
                        }
                    }
                } else if (state == 260) {
                    if (deviceLeAddr != null && null != bluetoothDevice) {
                        if (deviceLeAddr.equals(bluetoothDevice.getAddress())) {
                            scanFound = true;
                            ZLogger.d(LogUtil.startBuilder("find le: ").append(device.toString()).toString());
                            onLeScanTimeout(GattPressureManagerImpl.this);
                        }
                    }
                }

            }
        }
    };

    /**
     * Static and given the manager; with scanFound true and no OTA running it connects over LE,
     * otherwise it only logs the timeout, unless a manual stop turns it into an aborted result.
     */
    public static void onLeScanTimeout(GattPressureManagerImpl mgr) {
        if (mgr.manualStop) {
            mgr.handleTestResult(new TestResult(1, mgr.context.getString(R.string.rtk_toast_pressure_aborted)));
        } else {
            mgr.leScanner.scanDevice(false);
            if (!mgr.scanFound) {
                ZLogger.w("scan time out");
            } else {
                ZLogger.d("reconnectLe");
                if (!mgr.isOtaProcessing()) {
                    mgr.connectLe(mgr.deviceLeAddr);
                }
            }
        }
    }

    /**
     * scanFound is reset here so only a match from this scan can trigger the LE reconnect.
     */
    public void scanLeDevice() {
        ZLogger.v("scan LE device to reconnect");
        this.switchState(260);
        this.scanFound = false;
        // New parameters are set on each call, so the 30000 ms period applies even after other
        // code changed the scanner's settings.
        ScannerParams leScannerParams = new ScannerParams(17);
        leScannerParams.setScanPeriod(30000);
        leScanner.setScannerParams(leScannerParams);
        this.leScanner.scanDevice(true);
    }
}
