/*
 * Runs a bound Android service that owns one HrpApplicationLayer and relays what the layer reports
 * to a list of OnHrpListener clients. Clients bind and receive an HrpBinder. Through it they add
 * or remove listeners, connect, disconnect and send data, and each call is forwarded to the
 * service and then to the layer. The layer reports back through the layerCallback field:
 * connection changes update connectState and are passed to listeners, OTA starts and device-info
 * queries are passed on unchanged, Bluetooth switching runs on new threads, and exit ends the
 * process. Until onCreate builds the layer, connect and sendData return false.
 */
package com.realsil.sdk.dfu.quality.hrp.base;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.realsil.sdk.core.base.BaseService;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;
import com.realsil.sdk.dfu.quality.hrp.gatt.GattHrpActivity;

import ota.OtaParams;
import app.hrp.task.DisableBtTask;
import app.hrp.task.EnableBtTask;
import app.util2.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HrpService extends BaseService {
    /**
     * Constant true, so the logging it guards always runs.
     */
    public static final boolean D = true;
    public BluetoothAdapter bluetoothAdapter;
    public HrpApplicationLayer applicationLayer = null;
    public HrpBinder binder;
    public Context context;
    /**
     * Created by the first addRobotListener and reset to null by removeAllRobotListeners; the
     * copy-on-write list lets listeners be removed during a notification loop without a
     * ConcurrentModificationException.
     */
    public List<OnHrpListener> listeners;
    /**
     * Starts at 0, and isConnected treats only the value 2 as connected.
     */
    public int connectState = 0;

    public HrpService() {

    }

    /**
     * Null and duplicate listeners are ignored, so a listener added twice is notified once.
     */
    public void addRobotListener(final OnHrpListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }

        ZLogger.v(
                "listener's size :" + listeners.size()
        );
    }

    public boolean connect(String ip, String port) {
        return applicationLayer != null && applicationLayer.connect(ip, port);
    }

    /**
     * Stops and closes the layer's transport but keeps the layer, so a later connect builds a new
     * transceiver; true only means that a layer existed.
     */
    public boolean disconnect() {
        if (applicationLayer != null) {
            applicationLayer.disconnect();
            applicationLayer.close();
            return true;
        }
        return false;
    }

    public int getConnectState() {
        return connectState;
    }

    public boolean isConnected() {
        return connectState == 2;
    }

    /**
     * The new state is stored before listeners run, so getConnectState inside a callback returns
     * it; for example, going from 0 to 2 logs 0x0000 > 0x0002.
     */
    public void notifyConnectionStateChanged(int state) {
        if (D) {
            ZLogger.v(
                    String.format(
                            "mConnectState=0x%04X > 0x%04X",
                            connectState,
                            state
                    )
            );
        }
        this.connectState = state;

        isConnected();

        // Copying the field to a local means that removeAllRobotListeners setting it to null after
        // the check cannot affect this loop.
        List<OnHrpListener> currentListeners = listeners;
        if (currentListeners != null && currentListeners.size() > 0) {
            for (OnHrpListener listener : currentListeners) {
                listener.onConnectionStateChanged(connectState);
            }
        } else {
            ZLogger.w("no callback registed");
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        ZLogger.d("onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ZLogger.v("HrpService is running ...");
        context = this;
        binder = new HrpBinder(this);
        BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // layerCallback is already set here because field initializers run before the constructor,
        // so the first transceiver's reports reach this service.
        applicationLayer = new HrpApplicationLayer(this, layerCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (D) {
            ZLogger.v("onStartCommand");
        }
        try {
            // The notification opens GattHrpActivity; any failure here is only logged, so the
            // state notification below still runs.
            Intent hideIntent = new Intent(this.context, GattHrpActivity.class);
            PendingIntent pi;
            int requestCode = 0;
            int flag = 0;
            pi = PendingIntent.getActivity(this, requestCode, hideIntent, flag);
            showNotification("HRP", "HRP is running ...", pi, R.mipmap.ic_launcher, R.mipmap.ic_launcher);
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        // Repeats the current state on every start command, so listeners added since the last
        // change also learn it.
        notifyConnectionStateChanged(this.connectState);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Disconnects before dropping listeners.
     */
    public void release() {
        ZLogger.d("release");
        disconnect();
        removeAllRobotListeners();
    }

    public void removeAllRobotListeners() {
        if (listeners != null) {
            ZLogger.d("removeAllRobotListeners");
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * Removing a listener that was never added, or after all were removed, does nothing.
     */
    public void removeGattVoiceListener(final OnHrpListener layerCallback) {
        if (listeners != null) {
            listeners.remove(layerCallback);
        }
    }

    public boolean sendData(byte[] data) {
        return applicationLayer != null && applicationLayer.sendData(data);
    }

    public BluetoothDevice getDevice() {
        return null;
    }

    public HrpApplicationLayer.LayerCallback layerCallback =
            new HrpApplicationLayer.LayerCallback() {
                @Override
                public void onDisableBluetooth() {
                    // Each request runs on a new thread, so the Bluetooth switch does not block
                    // the caller that delivered the message.
                    new Thread(new DisableBtTask(HrpService.this)).start();
                }

                @Override
                public void onEnableBluetooth() {
                    new Thread(new EnableBtTask(HrpService.this)).start();
                }

                @Override
                public void onExitApp() {
                    ZLogger.v("prepare to exit app");
                    // Ends the process at once; listeners are not told, and onDestroy and release
                    // do not run.
                    System.exit(0);
                }

                @Override
                public void onStartOta(OtaParams ota) {
                    List<OnHrpListener> currentListeners = listeners;
                    if (currentListeners != null && currentListeners.size() > 0) {
                        for (OnHrpListener cb : currentListeners) {
                            cb.onStartOta(ota);
                        }
                    } else {
                        ZLogger.d("no callback registed");
                    }
                }

                @Override
                public void onConnectionStateChanged(int connectionState) {
                    notifyConnectionStateChanged(connectionState);
                }

                @Override
                public void onQueryDeviceInfo() {
                    List<OnHrpListener> currentListeners = listeners;
                    if (currentListeners != null && currentListeners.size() > 0) {
                        for (OnHrpListener cb : currentListeners) {
                            cb.onQueryDeviceInfo();
                        }
                    } else {
                        ZLogger.d("no callback registed");
                    }
                }

            };

    /**
     * In this service, listeners receive only onStartOta, onConnectionStateChanged and
     * onQueryDeviceInfo.
     */
    public interface OnHrpListener {

        void onDisableBluetooth();

        void onEnableBluetooth();

        void onExitApp();

        void onStartOta(OtaParams ota);

        void onConnectionStateChanged(int connectionState);

        void onQueryDeviceInfo();

    }

    /**
     * Returned by onBind; when the service reference is null, each method logs a warning and
     * returns false, 0 or null.
     */
    public static class HrpBinder extends Binder {
        public HrpService service;

        public HrpBinder(final HrpService service) {
            this.service = service;
        }

        public final HrpService getService() {
            if (service != null) {
                return service;
            } else {
                return null;
            }
        }


        public void addRobotListener(final OnHrpListener listener) {
            HrpService service = getService();
            if (service != null) {
                service.addRobotListener(listener);
            } else {
                ZLogger.w("no hrp service connected");
            }
        }

        public boolean connect(String ip, String port) {
            HrpService service = getService();
            if (service != null) {
                return service.connect(ip, port);
            } else {
                ZLogger.w("no hrp service connected");
            }
            return false;
        }

        public void disconnect() {
            HrpService service = getService();
            if (service != null) {
                service.disconnect();
            } else {
                ZLogger.w("no hrp service connected");
            }
        }

        public int getConnectState() {
            HrpService service = getService();
            if (service != null) {
                return service.getConnectState();
            } else {
                ZLogger.w("no hrp service connected");
            }
            return 0;
        }

        public BluetoothDevice getDevice() {
            HrpService service = getService();
            if (service != null) {
                return service.getDevice();
            } else {
                ZLogger.w("no hrp service connected");
            }
            return null;
        }

        public void removeGattVoiceListener(final OnHrpListener layerCallback) {
            HrpService service = getService();
            if (service != null) {
                service.removeGattVoiceListener(layerCallback);
            } else {
                ZLogger.w("no hrp service connected");
            }
        }

        public boolean sendData(byte[] data) {
            HrpService service = getService();
            if (service != null) {
                return service.sendData(data);
            } else {
                ZLogger.w("no hrp service connected");
            }
            return false;
        }
    }
}
