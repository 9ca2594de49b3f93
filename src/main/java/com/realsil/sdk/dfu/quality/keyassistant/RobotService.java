/*
 * Android bound service that links one Bluetooth LE device through the shared GlobalGatt instance,
 * sends key codes to it and reports its state and notifications to registered listeners.
 * connectDevice hands gattCallback to GlobalGatt, and the callback chain runs on its own:
 * connection, then service discovery, then enabling notifications on the rx characteristic, with
 * each step recorded through updateState. The callback and the public methods share the connection
 * fields, so sendData and pressKey return false until a connection has set bluetoothGatt and
 * discovery has found the tx characteristic. RobotBinder passes each client call to the service,
 * and release undoes everything when the service is destroyed.
 */
package com.realsil.sdk.dfu.quality.keyassistant;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.realsil.sdk.core.base.BaseService;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.utils.BluetoothHelper;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.quality.R;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util2.LogUtil;

public class RobotService extends BaseService {
    public final static boolean D = true;

    /**
     * Initial, connecting and disconnecting states have no 0x300 bits, so isConnected reports
     * false for them; for example 0x200 & 0x300 gives 0x200.
     */
    public static final int STATE_INITIAL = 0x100;
    public static final int STATE_CONNECTING = 0x200;
    public static final int STATE_DISCONNECTING = 0x400;

    /**
     * Every state from 0x300 to 0x307 has both 0x300 bits set, so isConnected counts it as
     * connected, including the not-found and CCCD-disabled states. 0x101 & 0x300 gives 0x100, so
     * this state does not count.
     */
    public static final int STATE_DISCONNECTED = 0x101;
    public static final int STATE_CONNECTED = 0x300;
    public static final int STATE_REQUEST_MTU_PROCESSING = 0x302;
    public static final int STATE_SET_PHY_PROCESSING = 0x301;
    public static final int STATE_DISCOVER_SERVICE_PROCESSING = 0x303;
    public static final int STATE_ENABLE_CCCD_PROCESSING = 0x304;
    public static final int STATE_CONFIGURE_OK = 0x305;
    public static final int STATE_CHARACTERISTIC_NOT_FOUND = 0x306;

    public static final int STATE_CCCD_DISABLED = 0x307;
    public Context context;
    public GlobalGatt globalGatt;
    /**
     * Taken from GlobalGatt once the link is up and cleared by closeGatt; sendData, pressKey and
     * the notification setup all require it to be non-null.
     */
    public BluetoothGatt bluetoothGatt;

    /**
     * Set by connectDevice before connecting, because the callback, closeGatt and the writes all
     * look up the GlobalGatt connection by this address.
     */
    public String deviceAddress;

    public BluetoothDevice device;
    public BluetoothManager bluetoothManager;

    /**
     * Changed only through setConnectState, which updateState calls before it notifies listeners.
     */
    public int connectState = STATE_INITIAL;

    /**
     * Set during service discovery and switched to write-without-response, so the key writes in
     * pressKey and sendData use that write type.
     */
    public BluetoothGattCharacteristic txCharacteristic;

    /**
     * The characteristic whose notifications are enabled after discovery; each notification the
     * device sends reaches listeners as onKeyUp.
     */
    public BluetoothGattCharacteristic rxCharacteristic;

    public RobotBinder binder;

    /**
     * Created lazily as a CopyOnWriteArrayList, so listeners can be added or removed while
     * callbacks loop over it. It is null again after removeAllRobotListeners.
     */
    public List<OnRobotListener> listeners;

    public BluetoothDevice getDevice() {
        return device;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        if (D) {
            ZLogger.d("onBind");
        }

        return binder;
    }

    @Override
    public void onCreate() {
        // GlobalGatt is set up here if no instance exists yet. connectDevice and closeGatt use it,
        // so a connection can only be made after onCreate.
        super.onCreate();
        context = this;
        binder = new RobotBinder(this);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter.getDefaultAdapter();
        globalGatt = GlobalGatt.getInstance();

        if (globalGatt == null) {
            GlobalGatt.initial(context);
            globalGatt = GlobalGatt.getInstance();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Posts a notification that opens KeyAssistantActivity. A failure there is only logged, so
        // listeners are still told the current state.
        if (D) ZLogger.v("onStartCommand");
        try {
            Intent mIntent = new Intent(context, KeyAssistantActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent, 0);
            int smallIcon = R.mipmap.ic_launcher;
            showNotification("Key Assistant", "Key Assistant running", pendingIntent, smallIcon, smallIcon);
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        if (listeners != null) {
            for (OnRobotListener listener : listeners) {
                listener.onConnectionStateChanged();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status is treated as a disconnect, whatever newState is.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The stored handle comes from GlobalGatt by address. The discovery call below
                    // uses the callback's own gatt.
                    bluetoothGatt = globalGatt.getBluetoothGatt(deviceAddress);
                    if (gatt != null) {
                        updateState(STATE_DISCOVER_SERVICE_PROCESSING);
                        ZLogger.v(true, "Start to Discovery service");
                        boolean result = gatt.discoverServices();

                        // A refused discovery is only logged; the state stays at
                        // STATE_DISCOVER_SERVICE_PROCESSING because no further callback follows.
                        if (!result) {
                            ZLogger.w(true, "discover Services failed");
                        } else {
                            ZLogger.d("discover Services success");
                        }
                    } else {
                        updateState(STATE_DISCONNECTED);
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    updateState(STATE_DISCONNECTED);
                }
            } else {
                updateState(STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService robotService = gatt.getService(RobotProfile.ROBOT_SERVICE);
                if (D)
                    ZLogger.d(LogUtil.startBuilder("ROBOT >  ").append(robotService != null ? "supported" : "not supported").toString());

                // A missing service sets STATE_CHARACTERISTIC_NOT_FOUND. A missing rx
                // characteristic is only logged and leaves the state at discovery.
                if (robotService != null) {
                    txCharacteristic = robotService.getCharacteristic(RobotProfile.ROBOT_TX_CTRL);
                    if (txCharacteristic != null) {
                        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        ZLogger.d(true, "find ROBOT_TX_CTRL = " + RobotProfile.ROBOT_TX_CTRL);
                    } else {
                        ZLogger.w(true, "ROBOT_TX_CTRL not found");
                    }
                    rxCharacteristic = robotService.getCharacteristic(RobotProfile.ROBOT_RX_CTRL);
                    if (rxCharacteristic != null) {
                        ZLogger.d(true, "find ROBOT_RX_CTRL = " + RobotProfile.ROBOT_RX_CTRL);
                        updateState(STATE_ENABLE_CCCD_PROCESSING);
                        UUID cccdUuid = rxCharacteristic.getUuid();
                        if (D)
                            LogUtil.debugLogUuid("attempt to enable ", cccdUuid);

                        // Notification setup uses the handle stored from GlobalGatt, not the gatt
                        // passed into this callback. If that handle is null, the outcome is
                        // STATE_CCCD_DISABLED.
                        BluetoothGatt gatt1 = bluetoothGatt;
                        BluetoothGattCharacteristic characteristic = rxCharacteristic;
                        boolean enabled = false;
                        // stays true when the CCCD is already enabled
                        boolean result = true;
                        if (gatt1 == null) {
                            if (D)
                                ZLogger.w("mBluetoothGatt == null ");
                        }
                        if (characteristic == null) {
                            if (D)
                                ZLogger.w("mRobotCharRx == null");
                        }

                        if (gatt1 == null || characteristic == null) {
                            if (D)
                                ZLogger.w("gatt == null || characteristic == null");
                            result = false;
                        } else {
                            boolean propResult = true;
                            int characteristicProps = characteristic.getProperties();
                            // Notifications are enabled only if the characteristic has the notify
                            // property; a characteristic that supports only indication fails this
                            // check.
                            if ((characteristicProps & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                                propResult = false;
                                result = false;
                                if (D)
                                    LogUtil.debugLogInt("check properties failed: ", characteristicProps);
                            }

                            if (propResult) {
                                // Notifications are turned on locally first. The device only
                                // starts sending them after the CCCD write below.
                                gatt1.setCharacteristicNotification(characteristic, true);

                                final UUID uuidCccd = RobotProfile.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID;
                                BluetoothGattDescriptor descCccd = characteristic.getDescriptor(uuidCccd);
                                if (descCccd != null) {
                                    byte[] data = descCccd.getValue();
                                    // The cached descriptor value counts as enabled when it has
                                    // two bytes, the first between 1 and 127 and the second zero.
                                    // For example {0x01, 0x00} counts as enabled, so no write is
                                    // sent and the state still ends at STATE_CONFIGURE_OK.
                                    if ((data != null && data.length == 2) && (data[0] > 0) && (data[1] == 0))
                                        enabled = true;

                                    if (D)
                                        ZLogger.d("current cccd state: " + enabled);
                                    if (enabled) {
                                        ZLogger.w("cccd already enabled");
                                    } else {
                                        byte[] enableValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                        descCccd.setValue(enableValue);
                                        BluetoothGattCharacteristic mCharacteristic = descCccd.getCharacteristic();
                                        int originWriteType = mCharacteristic.getWriteType();
                                        // The write type of the owning characteristic is set to
                                        // default only for the descriptor write and restored right
                                        // after, so its own setting stays unchanged.
                                        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                        result = gatt1.writeDescriptor(descCccd);
                                        mCharacteristic.setWriteType(originWriteType);
                                    }
                                } else {
                                    if (D)
                                        LogUtil.warnLogUuid("can not find descriptor: ", uuidCccd);
                                    result = false;
                                }
                            }
                        }

                        if (D)
                            ZLogger.d("writeDescriptor: " + cccdUuid + ", result=" + result);
                        // The result only tells whether the descriptor write was accepted for
                        // sending, so STATE_CONFIGURE_OK is set before the device confirms it.
                        if (result) {
                            updateState(STATE_CONFIGURE_OK);
                        } else {
                            updateState(STATE_CCCD_DISABLED);
                        }
                    } else {
                        ZLogger.w(true, "ROBOT_RX_CTRL not found");
                    }
                } else {
                    updateState(STATE_CHARACTERISTIC_NOT_FOUND);
                }
            } else {
                ZLogger.w(true, "service discovery failed !!!");
                updateState(STATE_CHARACTERISTIC_NOT_FOUND);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (D)
                    ZLogger.w("Characteristic write error: ");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The list reference is read into a local, so removeAllRobotListeners setting the
            // field to null cannot break a loop that is already running.
            List<OnRobotListener> currentListeners = listeners;
            if (currentListeners != null) {
                for (OnRobotListener listener : currentListeners) {
                    // The notification's value is not read; every change on any characteristic is
                    // reported as one key-up.
                    listener.onKeyUp();
                }
            }
        }

    };

    /**
     * Records the new state first, so listeners that call getConnectState or isConnected inside
     * onConnectionStateChanged see the new value.
     */
    public void updateState(int state) {
        setConnectState(state);
        List<OnRobotListener> currentListeners = listeners;
        if (currentListeners != null && currentListeners.size() > 0) {
            for (OnRobotListener listener : currentListeners) {
                listener.onConnectionStateChanged();
            }
        }
    }


    public boolean isConnected() {
        // Masks with 0x300 so that every state in the 0x3xx range counts as connected; for example
        // 0x305 & 0x300 = 0x300 gives true, and 0x200 gives false.
        return (connectState & 0x300) == STATE_CONNECTED;
    }

    public int getConnectState() {
        return connectState;
    }

    /**
     * The list is created on first use, so adding works again after removeAllRobotListeners. Null
     * or already-registered listeners are not added again.
     */
    public void addRobotListener(OnRobotListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<RobotService.OnRobotListener>();
        }
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        ZLogger.v(LogUtil.startBuilder("listener's size :").append(listeners.size()).toString());
    }

    public void removeGattVoiceListener(OnRobotListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public void removeAllRobotListeners() {
        if (listeners != null) {
            if (D) ZLogger.d("removeAllRobotListeners");
            // Setting the field to null, not only clearing it, makes the callbacks skip notifying
            // entirely until a new listener is added.
            listeners.clear();
            listeners = null;
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param device The destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connectDevice(BluetoothDevice device) {
        if (device == null) {
            ZLogger.w("Device not found.  Unable to connect.");
            return false;
        }
        // The device and address are stored before connecting, because the callback and
        // reconnectDevice depend on them. Only GlobalGatt's start result is returned here; the
        // outcome arrives in gattCallback.
        this.device = device;
        deviceAddress = device.getAddress();
        return globalGatt.connect(device.getAddress(), gattCallback);
    }

    public boolean reconnectDevice() {
        // A null stored device, meaning no earlier connect, makes this log a warning and return
        // false.
        return connectDevice(device);
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect() {
        if (device != null) {
            // The decision rests on the connection state reported by the system BluetoothManager,
            // not on connectState. A device that is already disconnecting matches no branch, so
            // the state is left unchanged.
            int cur_state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
            if (D)
                ZLogger.d(LogUtil.startBuilderWithInt("cur_state = ", cur_state, " : ")
                        .append(BluetoothHelper.parseProfileState(cur_state)).toString());

            if (BluetoothProfile.STATE_CONNECTED == cur_state) {
                if (bluetoothGatt != null) {
                    updateState(STATE_DISCONNECTING);
                    ZLogger.v("Trying to disconnect the gatt server.");
                    bluetoothGatt.disconnect();
                } else {
                    ZLogger.w("bluetoothGatt is null ");
                    updateState(STATE_DISCONNECTED);
                }
            } else if (BluetoothProfile.STATE_DISCONNECTED == cur_state) {
                updateState(STATE_DISCONNECTED);
            } else if (BluetoothProfile.STATE_CONNECTING == cur_state) {
                // A pending connection is cancelled through GlobalGatt's handle, because
                // bluetoothGatt is only set once a connection succeeds.
                BluetoothGatt pendingGatt = globalGatt.getBluetoothGatt(deviceAddress);
                if (pendingGatt != null) {
                    updateState(STATE_DISCONNECTING);
                    ZLogger.v("Trying to cancel the pending connection.");
                    pendingGatt.disconnect();
                } else {
                    // Without a pending handle, the device is still reported as connecting.
                    updateState(STATE_CONNECTING);
                }
            }
        } else {
            ZLogger.w("no device to disconnect");
            updateState(STATE_INITIAL);
        }
    }

    public void closeGatt() {
        if (globalGatt != null) {
            ZLogger.v("closeGatt");
            // The GlobalGatt entry for this address is closed. The local handle is then cleared so
            // that sendData and pressKey return false from now on.
            globalGatt.close(deviceAddress);
        }
        bluetoothGatt = null;
    }


    public void release() {
        if (D) ZLogger.d("release");
        // disconnect runs before closeGatt so it can still use bluetoothGatt, and listeners are
        // removed last so they hear the resulting state change.
        disconnect();
        closeGatt();
        txCharacteristic = null;
        rxCharacteristic = null;
        bluetoothGatt = null;
        removeAllRobotListeners();
    }

    public boolean sendData(byte[] val) {
        if (bluetoothGatt != null && txCharacteristic != null) {
            txCharacteristic.setValue(val);
            // The write goes through GlobalGatt for the stored address. The return value only
            // tells whether the write was started, not whether the device received it.
            return globalGatt.writeCharacteristic(deviceAddress, txCharacteristic);
        }
        ZLogger.w(true, "connection is null maybe disconnected just now");
        return false;
    }


    public interface OnRobotListener {
        public void onConnectionStateChanged();

        public void onKeyUp();
    }

    public static class RobotBinder extends Binder {
        /**
         * Holds the running service so bound clients can call it directly. Each forwarding method
         * below returns false, null or STATE_INITIAL when no service is held.
         */
        public RobotService service;

        public RobotBinder(RobotService service) {
            super();
            this.service = service;
        }

        public final RobotService getService() {
            if (service != null) {
                return service;
            }

            return null;
        }

        public boolean connectDevice(BluetoothDevice device) {
            RobotService server = getService();
            if (server != null) {
                return server.connectDevice(device);
            }
            return false;
        }

        public boolean reconnectDevice() {
            RobotService server = getService();
            if (server != null) {
                return server.reconnectDevice();
            }
            return false;
        }

        public void disconnect() {
            RobotService server = getService();
            if (server != null) {
                server.disconnect();
            }
        }

        public void closeGatt() {
            RobotService server = getService();
            if (server != null) {
                server.closeGatt();
            }
        }


        public boolean pressKey(long key) {
            RobotService server = getService();
            if (server != null) {
                return server.pressKey(key);
            }
            return false;
        }

        public BluetoothDevice getDevice() {
            RobotService server = getService();
            if (server != null) {
                return server.getDevice();
            }
            return null;
        }

        /**
         * The service's return value is discarded here, so binder clients cannot tell whether the
         * write was started.
         */
        public void sendData(byte[] val) {
            RobotService server = getService();
            if (server != null) {
                server.sendData(val);
            }
        }


        public int getConnectState() {
            RobotService server = getService();
            if (server != null) {
                return server.getConnectState();
            }
            return STATE_INITIAL;
        }

        public void addRobotListener(OnRobotListener listener) {
            RobotService server = getService();
            if (server != null) {
                server.addRobotListener(listener);
            }
        }

        public void removeGattVoiceListener(OnRobotListener listener) {
            RobotService server = getService();
            if (server != null) {
                server.removeGattVoiceListener(listener);
            }
        }
    }

    public boolean pressKey(long keyCode) {
        if (bluetoothGatt != null && txCharacteristic != null) {
            // key code is sent as two bytes, low byte first
            byte[] value = {(byte) (keyCode & 0xff), (byte) (keyCode >> 8)};
            txCharacteristic.setValue(value);
            return globalGatt.writeCharacteristic(deviceAddress, txCharacteristic);
        }
        ZLogger.w(true, "connection is null maybe disconnected just now");
        return false;
    }

    public void setConnectState(final int state) {
        // Logs the old and new state in hex before overwriting, for example "state 0x0303 >
        // 0x0305".
        ZLogger.v(String.format("[KEY] state 0x%04X > 0x%04X", connectState, state));
        connectState = state;
        if (D) {
            if (isConnected()) {
                // In a connected state the low byte is the step within the connection: 0x305 &
                // 0xff gives 5 and 0x300 gives 0.
                int connectionMask = connectState & 0xff;
                LogUtil.verboseAppendInt(LogUtil.startBuilder("connectionMask="), connectionMask);
            }
        }
    }
}
