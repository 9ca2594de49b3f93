/*
 * Keeps one connection to a USB device, reached through getInstance, and sends it ATT requests,
 * USB command requests and attribute write commands, routing the device's replies back to
 * registered callbacks. connect scans the device for bulk and interrupt endpoints, claims their
 * interfaces and starts two sender threads, a write-command pool and a listener thread, plus a
 * control-endpoint poller when an interrupt IN endpoint is the only input. Each sender takes one
 * request at a time from its queue and writes it through writeToEndpoint or
 * writeToControlEndpoint. It then blocks until the receive path (onEndpointDataReceived, then
 * handleAttPdu or handleUsbCommandEvent) releases it or a timeout passes. Bulk and interrupt
 * writes complete on the listener thread, which fires send-success callbacks and sets the current
 * ATT and USB request fields that replies are matched against. disConnect stops the threads,
 * closes the connection and drops every registered callback.
 */
package com.realsil.sdk.core.usb.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.realsil.sdk.core.usb.connector.att.callback.OnReceiveServerIndicationCallback;
import com.realsil.sdk.core.usb.connector.att.callback.OnReceiveServerNotificationCallback;
import com.realsil.sdk.core.usb.connector.att.callback.WriteAttributeCommandCallback;
import com.realsil.sdk.core.usb.connector.att.impl.BaseAttributeRequest;
import com.realsil.sdk.core.usb.connector.att.impl.BaseWriteAttributeCommand;
import com.realsil.sdk.core.usb.connector.att.impl.ExchangeMtuRequest;
import com.realsil.sdk.core.usb.connector.att.impl.ReadAttributeRequest;
import com.realsil.sdk.core.usb.connector.att.impl.WriteAttributeCommand;
import com.realsil.sdk.core.usb.connector.att.impl.WriteAttributeRequest;
import com.realsil.sdk.core.usb.connector.callback.OnUsbDeviceStatusChangeCallback;
import com.realsil.sdk.core.usb.connector.cmd.callback.SetEndpointEnableCommandCallback;
import com.realsil.sdk.core.usb.connector.cmd.impl.BaseUsbRequest;
import com.realsil.sdk.core.usb.connector.cmd.impl.SetEndpointEnableCommand;
import com.realsil.sdk.core.usb.connector.util.ByteUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <ul>
 * <li>Connects to a local USB device and exchanges ATT requests, USB commands
 * and attribute write commands over its bulk, interrupt or control endpoints.</li>
 * <li>Initialization: {@link #getInstance()}, then {@link #connect(Context, UsbDevice)}.</li>
 * </ul>
 */
public class LocalUsbConnector {
    private static final String TAG = "LocalUsbConnector";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built object; no constructor is declared, so the implicit public one still lets
     * callers build other instances directly.
     */
    public static volatile LocalUsbConnector instance = null;
    /**
     * Application context set by initConnector; usbReceiver is registered on it, so the
     * registration is not tied to the lifetime of the component passed to connect.
     */
    public Context appContext = null;

    // usb variables
    public UsbManager usbManager;
    /**
     * Non-null means setupDevice has run for this device; connect uses it to tell a first
     * connection from a repeat or a device switch, and disConnect and clearFailedSetup set it back
     * to null.
     */
    public UsbDevice usbDevice;
    /**
     * Opened by setupDevice and shared by every reader and writer; the write methods check it for
     * null under the connector monitor, while the listener threads use it without that check.
     */
    public UsbDeviceConnection usbConnection;
    /**
     * Interface owning each endpoint that setupDevice found; several of these fields may refer to
     * the same interface when it holds more than one endpoint, and releaseInterfaces releases each
     * non-null one.
     */
    public UsbInterface bulkOutInterface;
    public UsbInterface bulkInInterface;
    public UsbInterface interruptOutInterface;
    public UsbInterface interruptInInterface;
    // USB IN/OUT endpoint
    public UsbEndpoint bulkInEndpoint;
    /**
     * Each endpoint field holds the last endpoint of that type and direction seen by setupDevice;
     * the listener thread compares completed requests against these fields by reference to tell
     * finished writes from finished reads.
     */
    public UsbEndpoint bulkOutEndpoint;
    public UsbEndpoint interruptInEndpoint;
    public UsbEndpoint interruptOutEndpoint;

    /**
     * Not one of the UsbConstants transfer types, so getEndpointNameByType falls to its default
     * branch for it and returns "unspecified".
     */
    public static final int USB_ENDPOINT_XFER_UNSPECIFIED = -1;

    // basic thread
    public ThreadPoolExecutor threadPool;
    /**
     * Each thread field is created by connect only while null and set back to null by disConnect,
     * so a repeated connect reuses threads that are already running.
     */
    public Thread sendAttThread;
    /**
     * Reads the bulk IN endpoint, or the interrupt IN endpoint when there is no bulk IN, and also
     * reaps the completions of writes queued by writeToEndpoint.
     */
    public ListenUsbBulkOrInterruptDataThread listenBulkThread;
    public ListenUsbControlEndpointDataThread listenControlThread;
    public Thread sendUsbThread;

    /**
     * Both queues use the default capacity of Integer.MAX_VALUE, so offer in sendRequest fails
     * only if that many requests are waiting.
     */
    public LinkedBlockingQueue<BaseAttributeRequest> attRequestQueue;
    public LinkedBlockingQueue<BaseUsbRequest> usbRequestQueue;

    /**
     * attLock is held by SendAttRequestThread around each request; usbLock is held by
     * SendUsbRequestThread and released only while it waits on usbCondition, which
     * handleUsbCommandEvent signals.
     */
    public final ReentrantLock attLock = new ReentrantLock();
    public final ReentrantLock usbLock = new ReentrantLock();
    public final Condition attCondition = attLock.newCondition();
    public final Condition usbCondition = usbLock.newCondition();
    /**
     * Starts with no permits; SendAttRequestThread drains it before each write and then waits for
     * a single permit, which notifyAttRequestNext releases when a reply arrives.
     */
    private final Semaphore attResponseSemaphore = new Semaphore(0);

    //current request
    public BaseAttributeRequest currentAttRequest;
    /**
     * USB command whose completion event is expected; set the same way as currentAttRequest and
     * compared by opcode in handleUsbCommandEvent.
     */
    public BaseUsbRequest currentUsbRequest;

    // usb connect state
    public static final int STATE_USB_CONNECTED = 1;
    /**
     * Becomes STATE_USB_CONNECTED only at the end of a successful connect and returns to 0 in
     * disConnect; a failed connect leaves the earlier value in place.
     */
    public volatile int connectState = 0;
    // control endpoint listen flag
    public volatile boolean controlListening = true;
    /**
     * Both flags are volatile because connect and disConnect write them on caller threads while
     * the listener threads read them on each loop pass.
     */
    public volatile boolean bulkListening = true;
    /**
     * Set by handleUsbCommandEvent when a SetEndpointEnableCommand completes with status 0; while
     * it is true, sendRequest answers further SetEndpointEnableCommand requests itself. disConnect
     * clears it.
     */
    public volatile boolean dataTransferEnabled = false;

    // callback list
    public CopyOnWriteArrayList<OnUsbDeviceStatusChangeCallback> deviceStatusCallbacks;
    public CopyOnWriteArrayList<OnReceiveServerNotificationCallback> serverNotificationCallbacks;
    public CopyOnWriteArrayList<OnReceiveServerIndicationCallback> serverIndicationCallbacks;

    public static LocalUsbConnector getInstance() {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (LocalUsbConnector.class) {
                if (instance == null) {
                    instance = new LocalUsbConnector();
                }
            }
        }
        return instance;
    }

    /**
     * <ul>
     * <li>Gets the {@link UsbManager} and registers the usb broadcast receiver.</li>
     * </ul>
     *
     * @param context context
     * @return 0 on success, -101 if the UsbManager can not be obtained
     * @see #connect(Context, UsbDevice)
     */
    public final int initConnector(Context context) {
        Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "call initConnector()"));
        appContext = context.getApplicationContext();
        usbManager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "can not get usbManager"));
            return -101;
        }

        // The filter takes attach and detach broadcasts for every USB device; usbReceiver narrows
        // detaches to the device held in usbDevice.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.realsil.android.ACTION_REQUEST_USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Each successful call registers usbReceiver; connect calls this only while usbManager is
        // null, and a -101 return happens before registration, so the receiver is registered once
        // on the path through connect.
        appContext.registerReceiver(usbReceiver, filter);

        return 0;
    }

    /**
     * <ul>
     * <li>Setup usb device: find its endpoints, open the connection
     * and claim the interfaces.</li>
     * </ul>
     *
     * @param device Android USB HOST device
     * @return 0 on success, otherwise a negative error code
     * @see #connect(Context, UsbDevice)
     */
    public final int setupDevice(UsbDevice device) {
        int ret = 0;
        Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "call setUsbDevice()"));
        // usbDevice is assigned before any check, so a failed setup leaves it set; connect calls
        // clearFailedSetup after each failure to null it again, or the next connect would take the
        // already-connected path.
        usbDevice = device;

        Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "call setupDevice() ..."));
        if (usbManager == null) {
            Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, can not get usbManager"));
            ret = -101;
            return ret;
        }

        // check usb device
        if (usbDevice == null) {
            Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, can not found specified usb device"));
            ret = -103;
            return ret;
        } else {
            // check Usb Device permission
            // Determines if caller has permission to access this device.
            // An application must call UsbManager.requestPermission()
            // for each device it wishes to access before using it.
            if (!usbManager.hasPermission(usbDevice)) {
                // -104 reaches the caller of connect unchanged only on a device switch; on a first
                // connect every setupDevice failure is reported as -106.
                Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, device has not been authorize"));
                ret = -104;
                return ret;
            }
        }

        // find all endpoints
        bulkInEndpoint = null;
        bulkOutEndpoint = null;
        interruptInEndpoint = null;
        interruptOutEndpoint = null;
        bulkInInterface = null;
        bulkOutInterface = null;
        interruptInInterface = null;
        interruptOutInterface = null;
        // Later matches overwrite earlier ones: a device with bulk IN endpoints on interfaces 0
        // and 1 ends with the one on interface 1. Endpoints of other types, such as isochronous,
        // are ignored.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        bulkInEndpoint = endpoint;
                        bulkInInterface = usbInterface;
                        Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "The bulk in endpoint has been found"));
                    } else {
                        bulkOutEndpoint = endpoint;
                        bulkOutInterface = usbInterface;
                        Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "The bulk out endpoint has been found"));
                    }
                }
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        interruptInEndpoint = endpoint;
                        interruptInInterface = usbInterface;
                        Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "The interrupt in endpoint has been found"));
                    } else {
                        interruptOutEndpoint = endpoint;
                        interruptOutInterface = usbInterface;
                        Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "The interrupt out endpoint has been found"));
                    }
                }
            }
        }

        // check usb endpoint
        if (bulkInEndpoint == null && interruptInEndpoint == null) {
            Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, can not found usb input endpoint"));
            ret = -105;
            return ret;
        } else {
            Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "The required endpoint has been found"));

            // open usb
            usbConnection = usbManager.openDevice(usbDevice);
            if (usbConnection == null) {
                Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, can not open the usb connection"));
                ret = -106;
                return ret;
            }
            // Claims pass force = true, which lets Android detach a kernel driver bound to the
            // interface. A failed claim returns -108 with the connection still open, and connect
            // then closes it through clearFailedSetup.
            if (bulkOutInterface != null) {
                if (!usbConnection.claimInterface(bulkOutInterface, true)) {
                    Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, claim bulk out interface failed"));
                    ret = -108;
                    return ret;
                }
            }
            if (bulkInInterface != null) {
                if (!usbConnection.claimInterface(bulkInInterface, true)) {
                    Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, claim bulk in interface failed"));
                    ret = -108;
                    return ret;
                }
            }
            if (interruptOutInterface != null) {
                if (!usbConnection.claimInterface(interruptOutInterface, true)) {
                    Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, claim interrupt out interface failed"));
                    ret = -108;
                    return ret;
                }
            }
            if (interruptInInterface != null) {
                if (!usbConnection.claimInterface(interruptInInterface, true)) {
                    Log.e(TAG, UsbLogInfo.format("Init Usb Connector", "setup failed, claim interrupt in interface failed"));
                    ret = -108;
                    return ret;
                }
            }
        }

        return ret;
    }

    /**
     * Undoes what connect checks on its next call: closes an opened connection and nulls usbDevice
     * so setupDevice runs again. Endpoint and interface fields keep whatever the failed setup left
     * in them.
     */
    private void clearFailedSetup() {
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        usbDevice = null;
    }

    /**
     * <ul>
     * <li>To setup usb device and start present connection with USB device.</li>
     * <li>This method must be called to handle necessary initialization.</li>
     * </ul>
     *
     * @return 0 on success, otherwise a negative error code
     */
    public synchronized int connect(Context context, UsbDevice device) {
        // Null input returns -100 before any state is touched.
        if (context == null || device == null) {
            Log.e(TAG, UsbLogInfo.format("Call Connect", "connect failed, input parameter cannot be empty"));
            return -100;
        }

        if (usbManager == null) {
            // Any initConnector failure is reported as -106 rather than its own -101.
            int ret = initConnector(context);
            if (ret != 0) {
                Log.e(TAG, UsbLogInfo.format("Call Connect", "connect failed, init usb connector failed"));
                return -106;
            } else {
                Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "init usb Connector success"));
            }
        }

        if (usbDevice == null) {
            // First connection after start or after disConnect: every setupDevice error code is
            // folded into -106.
            int ret = setupDevice(device);
            if (ret != 0) {
                Log.e(TAG, UsbLogInfo.format("Call Connect", "connect failed, setup usb device failed"));
                clearFailedSetup();
                return -106;
            } else {
                Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "setup usb device success"));
            }
        } else {
            // A device equal to the one already set, with the same interface count, is treated as
            // already connected. 0 is returned without rescanning endpoints or restarting threads.
            int originalInterfaceCount = usbDevice.getInterfaceCount();
            int newInterfaceCount = device.getInterfaceCount();
            if (usbDevice.equals(device) && newInterfaceCount == originalInterfaceCount) {
                Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "call connect(), set usb device is same"));
                return 0;
            } else {
                // disConnect runs before the new setup and also clears every callback list, so a
                // device switch drops all registered callbacks; on this path the setupDevice error
                // code is returned as is.
                disConnect();
                int ret = setupDevice(device);
                if (ret != 0) {
                    Log.e(TAG, UsbLogInfo.format("Call Connect", "connect failed, reset usb device failed"));
                    clearFailedSetup();
                    return ret;
                } else {
                    Log.i(TAG, UsbLogInfo.format("Init Usb Connector", "reset usb device success"));
                }
            }
        }
        // start the request queues and sender threads once a write endpoint exists
        if (bulkOutEndpoint != null || interruptOutEndpoint != null) {
            if (attRequestQueue == null) {
                attRequestQueue = new LinkedBlockingQueue<>();
            }

            if (sendAttThread == null) {
                sendAttThread = new SendAttRequestThread();
                sendAttThread.start();
            }

            // Core and maximum size are both 10 with an unbounded work queue, so at most 10 write
            // commands run at once and the rest wait in the queue; AbortPolicy rejects only after
            // the pool is shut down.
            if (threadPool == null) {
                LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
                threadPool = new ThreadPoolExecutor(
                        MAXIMUM_POOL_SIZE,
                        MAXIMUM_POOL_SIZE,
                        KEEP_ALIVE_TIME_MILLS,
                        TimeUnit.MILLISECONDS,
                        workQueue,
                        new ThreadPoolExecutor.AbortPolicy());
            }

            if (usbRequestQueue == null) {
                usbRequestQueue = new LinkedBlockingQueue<>();
            }

            if (sendUsbThread == null) {
                sendUsbThread = new SendUsbRequestThread();
                sendUsbThread.start();
            }
        } else {
            // Without a bulk or interrupt OUT endpoint the setup is undone and -105 returned, even
            // though the input endpoint was found and claimed.
            Log.e(TAG, "Running Tipsconnect failed, can not found usb write endpoint");
            clearFailedSetup();
            return -105;
        }

        if (bulkInEndpoint == null && interruptInEndpoint == null) {
            Log.e(TAG, "Running Tipsconnect failed, can not found usb read endpoint");
            return -105;
        }

        //start listen usb bulk or interrupt data
        if (bulkInEndpoint != null) {
            if (listenBulkThread == null) {
                bulkListening = true;
                listenBulkThread = new ListenUsbBulkOrInterruptDataThread(UsbConstants.USB_ENDPOINT_XFER_BULK);
                listenBulkThread.start();
            }
        } else if (interruptInEndpoint != null) {
            if (listenBulkThread == null) {
                bulkListening = true;
                listenBulkThread = new ListenUsbBulkOrInterruptDataThread(UsbConstants.USB_ENDPOINT_XFER_INT);
                listenBulkThread.start();
            }
            //only start listen control endpoint data for interrupt data transfer
            if (listenControlThread == null) {
                controlListening = true;
                listenControlThread = new ListenUsbControlEndpointDataThread();
                listenControlThread.start();
            }
        }
        // Set last, so every failure return above leaves the earlier state unchanged.
        connectState = STATE_USB_CONNECTED;

        return 0;
    }

    /**
     * <ul>
     * <li>To check bulk in endpoint is available or not.</li>
     * <li>This method should be called after method {@link #connect(Context, UsbDevice)}.</li>
     * </ul>
     *
     * @return true-available, false-unavailable
     */
    public boolean checkBulkInEndpointIsAvailable() {
        if (bulkInEndpoint != null) {
            return true;
        }
        return false;
    }

    //=====================callback zoon begin =======================

    /**
     * <ul>
     * <li>To add an {@link OnUsbDeviceStatusChangeCallback} instance
     * to the device status changed callback list</li>
     * </ul>
     *
     * @param onUsbDeviceStatusChangeCallback {@link OnUsbDeviceStatusChangeCallback} instance
     */
    public void addOnUsbDeviceStatusChangeCallback(OnUsbDeviceStatusChangeCallback onUsbDeviceStatusChangeCallback) {
        // Null callbacks are rejected and duplicates, by equals, are skipped, so a callback added
        // twice is still called once per event.
        if (onUsbDeviceStatusChangeCallback == null) {
            Log.e(TAG, UsbLogInfo.format("Running Tips", "onUsbDeviceStatusChangeCallback parameter can not be null"));
            return;
        }

        if (deviceStatusCallbacks == null) {
            deviceStatusCallbacks = new CopyOnWriteArrayList<>();
            deviceStatusCallbacks.add(onUsbDeviceStatusChangeCallback);
        } else {
            if (!deviceStatusCallbacks.contains(onUsbDeviceStatusChangeCallback)) {
                deviceStatusCallbacks.add(onUsbDeviceStatusChangeCallback);
            }
        }
        Log.d(TAG, "mOnUsbDeviceStatusChangeCallbacks.size="
                + deviceStatusCallbacks.size());
    }

    /**
     * <ul>
     * <li>To remove an {@link OnUsbDeviceStatusChangeCallback} instance
     * from the device status changed callback list</li>
     * </ul>
     *
     * @param onUsbDeviceStatusChangeCallback {@link OnUsbDeviceStatusChangeCallback} instance
     */
    public void removeOnUsbDeviceStatusChangeCallback(OnUsbDeviceStatusChangeCallback onUsbDeviceStatusChangeCallback) {
        // Removing from a list that was never created, or removing a callback that is not
        // registered, does nothing.
        if (deviceStatusCallbacks != null) {
            deviceStatusCallbacks.remove(onUsbDeviceStatusChangeCallback);
        }
    }

    /**
     * <ul>
     * <li>To add an {@link OnReceiveServerNotificationCallback}
     * instance to the server notification callback list</li>
     * </ul>
     *
     * @param onReceiveServerNotificationCallback {@link OnReceiveServerNotificationCallback} instance
     */
    public void addOnServerNotificationCallback(OnReceiveServerNotificationCallback onReceiveServerNotificationCallback) {
        // Same rules as the device status list: null rejected, duplicates skipped, list created on
        // first add.
        if (onReceiveServerNotificationCallback == null) {
            Log.e(TAG, UsbLogInfo.format("Running Tips", "callback parameter can not be null"));
            return;
        }

        if (serverNotificationCallbacks == null) {
            serverNotificationCallbacks = new CopyOnWriteArrayList<>();
            serverNotificationCallbacks.add(onReceiveServerNotificationCallback);
        } else {
            if (!serverNotificationCallbacks.contains(onReceiveServerNotificationCallback)) {
                serverNotificationCallbacks.add(onReceiveServerNotificationCallback);
            }
        }
    }

    /**
     * <ul>
     * <li>To remove an {@link OnReceiveServerNotificationCallback}
     * instance from the server notification callback list</li>
     * </ul>
     *
     * @param onReceiveServerNotificationCallback {@link OnReceiveServerNotificationCallback} instance
     */
    public void removeOnServerNotificationCallback(OnReceiveServerNotificationCallback onReceiveServerNotificationCallback) {
        if (serverNotificationCallbacks != null) {
            serverNotificationCallbacks.remove(onReceiveServerNotificationCallback);
        }
    }

    /**
     * <ul>
     * <li>To add an {@link OnReceiveServerIndicationCallback}
     * instance to the server indication callback list</li>
     * </ul>
     *
     * @param onReceiveServerIndicationCallback {@link OnReceiveServerIndicationCallback} instance
     */
    public void addOnServerIndicationCallback(OnReceiveServerIndicationCallback onReceiveServerIndicationCallback) {
        if (onReceiveServerIndicationCallback == null) {
            Log.e(TAG, UsbLogInfo.format("Running Tips", "callback parameter can not be null"));
            return;
        }

        if (serverIndicationCallbacks == null) {
            serverIndicationCallbacks = new CopyOnWriteArrayList<>();
            serverIndicationCallbacks.add(onReceiveServerIndicationCallback);
        } else {
            if (!serverIndicationCallbacks.contains(onReceiveServerIndicationCallback)) {
                serverIndicationCallbacks.add(onReceiveServerIndicationCallback);
            }
        }
    }

    /**
     * <ul>
     * <li>To remove an {@link OnReceiveServerIndicationCallback}
     * instance from the server indication callback list</li>
     * </ul>
     *
     * @param onReceiveServerIndicationCallback {@link OnReceiveServerIndicationCallback} instance
     */
    public void removeOnServerIndicationCallback(OnReceiveServerIndicationCallback onReceiveServerIndicationCallback) {
        if (serverIndicationCallbacks != null) {
            serverIndicationCallbacks.remove(onReceiveServerIndicationCallback);
        }
    }
    //=====================callback zoon end =======================

    //=====================connect and disConnect zoon start =======================

    /**
     * <ul>
     * <li>To queue an ATT request or a USB command request.</li>
     * </ul>
     *
     * @param baseRequest request
     * @return true-success, false-failed
     */
    public synchronized boolean sendRequest(BaseRequest baseRequest) {
        if (baseRequest == null) {
            Log.e(TAG, UsbLogInfo.format("Running Tips", "send request failed, request can not be null"));
            return false;
        }

        // ATT requests go to attRequestQueue and are sent in order by SendAttRequestThread; true
        // means only that the request was queued, and the outcome arrives through its callback.
        if (baseRequest instanceof BaseAttributeRequest) {
            if (attRequestQueue == null) {
                Log.e(TAG, UsbLogInfo.format("Running Tips", "send request failed, connection has not been established"));
                return false;
            }
            return attRequestQueue.offer((BaseAttributeRequest) baseRequest);
        } else if (baseRequest instanceof BaseUsbRequest) {
            if (usbRequestQueue == null) {
                Log.e(TAG, UsbLogInfo.format("Running Tips", "send request failed, connection has not been established"));
                return false;
            } else {
                // With data transfer already enabled the command is not sent: its onSetSuccess
                // runs at once on the caller's thread and true is returned.
                if (baseRequest instanceof SetEndpointEnableCommand && dataTransferEnabled) {
                    SetEndpointEnableCommand cmd = (SetEndpointEnableCommand) baseRequest;
                    SetEndpointEnableCommandCallback commandCallback = cmd.getEndpointEnableCommandCallback();
                    if (commandCallback != null) {
                        commandCallback.onSetSuccess();
                    }
                    Log.w(TAG, UsbLogInfo.format("Running Tips", "data transfer is enable, no need call again"));
                    return true;
                }
                return usbRequestQueue.offer((BaseUsbRequest) baseRequest);
            }

        } else {
            // A BaseRequest of any other kind is neither queued nor sent, yet true is returned.
            return true;
        }
    }

    /**
     * <ul>
     * <li>To send attribute write request. Notice that, only call connect method,
     * it has been possible to send a command.
     * <li>The method returns immediately. The result can be found in
     * {@link WriteAttributeCommandCallback} given in argument.
     * </ul>
     *
     * @param attributeCommand attribute Command
     */
    public synchronized void writeAttributesCommand(WriteAttributeCommand attributeCommand) {
        if (attributeCommand == null) {
            Log.e(TAG, UsbLogInfo.format("Send Write Command", "send command failed, argus can not be null"));
            return;
        }
        // Commands run on the pool with no reply wait, so several can be written concurrently;
        // writes are serialized only by the connector monitor inside writeToEndpoint. With no pool
        // the command is dropped and its callback is not called.
        if (threadPool != null) {
            Log.d(TAG, "prepare to execute WriteAttributesCommandRunnable");
            threadPool.execute(new WriteAttributesCommandRunnable(attributeCommand));
        } else {
            Log.e(TAG, UsbLogInfo.format("Send Write Command", "send command failed, connection has not been established"));
        }
    }

    /**
     * <ul>
     * <li>To disconnect the established usb connection, stop the internal threads,
     * reset the internal status and clear all callback lists.
     * <li>Call {@link #connect(Context, UsbDevice)} again to resume connection.
     * </ul>
     */
    public synchronized void disConnect() {
        Log.e(TAG, UsbLogInfo.format("Running Tips", "call disConnect()"));
        // Interrupting a sender wakes it from take, await or tryAcquire with InterruptedException,
        // which ends its loop.
        if (sendAttThread != null) {
            sendAttThread.interrupt();
            sendAttThread = null;
        }

        // Queued requests are discarded without calling their callbacks.
        if (attRequestQueue != null) {
            attRequestQueue.clear();
            attRequestQueue = null;
        }

        // shutdown lets submitted write commands still run, while the null field makes
        // writeAttributesCommand refuse new ones; a command running late finds usbConnection null
        // in writeToEndpoint and returns.
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }

        if (sendUsbThread != null) {
            sendUsbThread.interrupt();
            sendUsbThread = null;
        }

        if (usbRequestQueue != null) {
            usbRequestQueue.clear();
            usbRequestQueue = null;
        }

        // Listener threads are not interrupted; each stops the next time it checks its loop
        // condition and sees the cleared flag or that its field no longer refers to it.
        if (this.listenBulkThread != null) {
            bulkListening = false;
            this.listenBulkThread = null;
        }

        if (this.listenControlThread != null) {
            controlListening = false;
            this.listenControlThread = null;
        }

        /**
         * the status variables such as
         * {@link LocalUsbConnector#usbDevice} should be reset.
         */
        usbDevice = null;
        currentAttRequest = null;
        currentUsbRequest = null;
        connectState = 0;
        dataTransferEnabled = false;

        // Interfaces are released before the connection closes, because releaseInterface needs the
        // open connection; releaseInterfaces returns early if the connection is already null.
        releaseInterfaces();

        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        // Lists are cleared as well as nulled; an iteration already running keeps its
        // copy-on-write snapshot, but no later event reaches these callbacks.
        if (serverNotificationCallbacks != null) {
            serverNotificationCallbacks.clear();
            serverNotificationCallbacks = null;
        }

        if (serverIndicationCallbacks != null) {
            serverIndicationCallbacks.clear();
            serverIndicationCallbacks = null;
        }

        if (deviceStatusCallbacks != null) {
            deviceStatusCallbacks.clear();
            deviceStatusCallbacks = null;
        }
    }

    //=====================connect and disConnect zoon end =======================

    public final void releaseInterfaces() {
        // Needs an open connection; without one the interface fields are left as they are. Each
        // field is nulled after release, so a second call releases nothing.
        if (usbConnection == null) {
            return;
        }

        if (bulkInInterface != null) {
            usbConnection.releaseInterface(bulkInInterface);
            bulkInInterface = null;
        }
        if (bulkOutInterface != null) {
            usbConnection.releaseInterface(bulkOutInterface);
            bulkOutInterface = null;
        }
        if (interruptInInterface != null) {
            usbConnection.releaseInterface(interruptInInterface);
            interruptInInterface = null;
        }
        if (interruptOutInterface != null) {
            usbConnection.releaseInterface(interruptOutInterface);
            interruptOutInterface = null;
        }
    }

    /**
     * <ul>
     * <li>To get usb connector's connect state.</li>
     * </ul>
     *
     * @return {@link #STATE_USB_CONNECTED}, or 0 when not connected
     */
    public int getUsbConnectState() {
        return connectState;
    }

    /**
     * Used for log text only; any value other than the three UsbConstants types, including
     * USB_ENDPOINT_XFER_UNSPECIFIED, gives "unspecified".
     */
    public static String getEndpointNameByType(@EndpointType int type) {
        switch (type) {
            case UsbConstants.USB_ENDPOINT_XFER_BULK:
                return "bulk";
            case UsbConstants.USB_ENDPOINT_XFER_INT:
                return "interrupt";
            case UsbConstants.USB_ENDPOINT_XFER_CONTROL:
                return "control";
            default:
                return "unspecified";
        }
    }

    //==================================CONTROL endpoint zoon begin =========================

    public class ListenUsbControlEndpointDataThread extends Thread {
        @Override
        public void run() {
            super.run();
            Log.i(TAG, UsbLogInfo.format("Running Tips", "start listening for control endpoint data..."));

            // The identity check ends a thread that a newer one has replaced, even though connect
            // sets controlListening back to true for the new thread.
            while (controlListening && listenControlThread == this) {

                byte[] buffer = new byte[255];
                // USB_TYPE_VENDOR is 0x40 and 0x80 is the device-to-host direction bit, giving
                // request type 0xC0; request 1 with value 0 and index 0 asks for up to 255 bytes
                // with a 1 ms timeout.
                int requestType = UsbConstants.USB_TYPE_VENDOR | 0x80;
                int len = 0;

                // Any exception, such as the NullPointerException raised once disConnect has
                // nulled usbConnection, leaves len at 0 and takes the failure path below.
                try {
                    len = usbConnection.controlTransfer(
                            requestType, 1, 0, 0,
                            buffer, 255,
                            1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Failed or empty transfers retry at once, without the 20 ms pause, and nothing is
                // dispatched for them.
                if (len <= 0) {
                    Log.e(TAG, UsbLogInfo.format("Running Tips", "receive data on control endpoint failed, " + len));
                    continue;
                }
                // Copied to the received length so the unused tail of the 255-byte buffer never
                // reaches onEndpointDataReceived.
                byte[] realData = new byte[len];
                System.arraycopy(buffer, 0, realData, 0, len);
                onEndpointDataReceived(LocalUsbConnector.this, realData, UsbConstants.USB_ENDPOINT_XFER_CONTROL);

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Log.e(TAG, UsbLogInfo.format("Running Tips", "stop listening control endpoint thread"));
        }
    }

    //==================================CONTROL endpoint zoon end =========================

    /**
     * <ul>
     * <li>Send data through bulk or interrupt transfer endpoint.
     * The Endpoint should be {@link #bulkOutEndpoint}
     * or {@link #interruptOutEndpoint}</li>
     * </ul>
     *
     * @param connector connector whose usb connection is used
     * @param data      packet data
     * @param endpoint  endpoint transfer type
     */
    public static void writeToEndpoint(LocalUsbConnector connector, Object data, @EndpointType int endpoint) {
        // Holding the connector monitor serializes this with connect, disConnect, the other writer
        // and the receive path, so usbConnection cannot be closed between the null check and the
        // queue call.
        synchronized (connector) {
            String endpointName = getEndpointNameByType(endpoint);
            String dataTag = data.getClass().getSimpleName();
            Log.i(TAG, UsbLogInfo.format(dataTag, "write data to (" + endpointName + " out) ..."));
            if (connector.usbConnection == null) {
                Log.i(TAG, UsbLogInfo.format(dataTag, "write data to (" + endpointName + " out) failed, connection has not been established"));
                return;
            }

            UsbEndpoint usbEndpoint;
            // Any type other than bulk selects the interrupt OUT endpoint.
            if (endpoint == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                usbEndpoint = connector.bulkOutEndpoint; //the real endpoint
            } else {
                usbEndpoint = connector.interruptOutEndpoint; //the real endpoint
            }
            // data must be one of the three request kinds; any other class fails the cast to
            // BaseWriteAttributeCommand with ClassCastException.
            byte[] sendData;
            if (data instanceof BaseAttributeRequest) {
                BaseAttributeRequest attributeRequest = (BaseAttributeRequest) data;
                sendData = attributeRequest.sendData;
            } else if (data instanceof BaseUsbRequest) {
                BaseUsbRequest request = (BaseUsbRequest) data;
                sendData = request.sendData;
            } else {
                BaseWriteAttributeCommand command = (BaseWriteAttributeCommand) data;
                sendData = command.getSendData();
            }
            // The payload is zero-padded to a fixed 255-byte transfer: a 12-byte request is sent
            // with bytes 12 to 254 set to zero. A payload longer than 255 bytes makes arraycopy
            // throw IndexOutOfBoundsException.
            byte[] writeBuffer = new byte[255];
            System.arraycopy(sendData, 0, writeBuffer, 0, sendData.length);

            ByteBuffer byteBuffer = ByteBuffer.wrap(writeBuffer);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // The originating object rides along as client data so the listener thread, which
            // reaps the completion with requestWait, can find it and call its onSendSuccess.
            ThreadSaferUsbRequest concurrentRequest = new ThreadSaferUsbRequest();
            concurrentRequest.setClientData(data);
            concurrentRequest.initialize(connector.usbConnection, usbEndpoint);

            boolean queueResult;
            // Before Android O the overload taking an explicit length is used; on either path the
            // whole 255-byte buffer is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                queueResult = concurrentRequest.queue(byteBuffer);
            } else {
                queueResult = concurrentRequest.queue(byteBuffer, writeBuffer.length);
            }

            // Only a failed queue is reported here, as -113 for ATT and USB requests and -115 for
            // write commands; success is reported later by the listener thread once the write
            // completes.
            if (!queueResult) {
                //the request queue failed
                concurrentRequest.close();
                if (data instanceof BaseAttributeRequest) {
                    BaseAttributeRequest attributeRequest = (BaseAttributeRequest) data;
                    BaseRequestCallback requestCallback = attributeRequest.requestCallback;
                    if (requestCallback != null) {
                        requestCallback.onSendFailed(-113);
                    }
                } else if (data instanceof BaseUsbRequest) {
                    BaseUsbRequest request = (BaseUsbRequest) data;
                    BaseRequestCallback requestCallback = request.requestCallback;
                    if (requestCallback != null) {
                        requestCallback.onSendFailed(-113);
                    }
                } else {
                    BaseWriteAttributeCommand command = (BaseWriteAttributeCommand) data;
                    WriteAttributeCommandCallback writeAttributeCommandCallback = command.getWriteAttributeCommandCallback();
                    if (writeAttributeCommandCallback != null) {
                        writeAttributeCommandCallback.onSendFailed(-115);
                    }
                }
                Log.e(TAG, UsbLogInfo.format(dataTag, "write data to (" + endpointName + " out) failed, queue failed"));
            }
        }
    }

    /**
     * <ul>
     * <li>Send data through control endpoint.
     * </ul>
     *
     * @param connector connector whose usb connection is used
     * @param data      packet data
     */
    public static void writeToControlEndpoint(LocalUsbConnector connector, Object data) {
        synchronized (connector) {
            String dataTag = data.getClass().getSimpleName();
            Log.i(TAG, UsbLogInfo.format(dataTag, "write data to (control endpoint) ..."));
            if (connector.usbConnection == null) {
                Log.e(TAG, UsbLogInfo.format(dataTag, "write data to (control endpoint) failed, connection has not been established"));
                return;
            }
            byte[] sendData;
            if (data instanceof BaseAttributeRequest) {
                BaseAttributeRequest attributeRequest = (BaseAttributeRequest) data;
                sendData = attributeRequest.sendData;
            } else if (data instanceof BaseUsbRequest) {
                BaseUsbRequest request = (BaseUsbRequest) data;
                sendData = request.sendData;
            } else {
                BaseWriteAttributeCommand command = (BaseWriteAttributeCommand) data;
                sendData = command.getSendData();
            }
            // The same 255-byte zero padding as writeToEndpoint applies, so the whole padded
            // buffer is logged and transferred, and payloads over 255 bytes throw.
            byte[] writeBuffer = new byte[255];
            System.arraycopy(sendData, 0, writeBuffer, 0, sendData.length);
            String hex = ByteUtil.convertHexString(writeBuffer);
            Log.i(TAG, UsbLogInfo.format(dataTag, "write data (control endpoint, len = " + writeBuffer.length + ") hex string: " + hex));

            // Uses the same request type, request number, value, index and 1 ms timeout as the
            // control listener's reads.
            int requestType = UsbConstants.USB_TYPE_VENDOR | 0x80;
            int ret = connector.usbConnection.controlTransfer(
                    requestType, 1, 0, 0,
                    writeBuffer, writeBuffer.length,
                    1);

            // Unlike bulk and interrupt writes this transfer is synchronous, so the current
            // request is set and onSendSuccess called here on the calling thread; a negative
            // result reports -109 and leaves the current request unchanged.
            if (ret < 0) {
                Log.e(TAG, UsbLogInfo.format(dataTag, "write data to (control endpoint) failed, controlTransfer() failed"));
            } else {
                Log.e(TAG, UsbLogInfo.format(dataTag, "write data to (control endpoint) success"));
                //set current Attribute request
                if (data instanceof BaseAttributeRequest) {
                    connector.currentAttRequest = (BaseAttributeRequest) data;
                } else if (data instanceof BaseUsbRequest) {
                    connector.currentUsbRequest = (BaseUsbRequest) data;
                }
            }
            if (data instanceof BaseAttributeRequest) {
                BaseAttributeRequest attributeRequest = (BaseAttributeRequest) data;
                BaseRequestCallback requestCallback = attributeRequest.requestCallback;
                if (requestCallback != null) {
                    if (ret < 0) {
                        requestCallback.onSendFailed(-109);
                    } else {
                        requestCallback.onSendSuccess();
                    }
                }
            } else if (data instanceof BaseUsbRequest) {
                BaseUsbRequest request = (BaseUsbRequest) data;
                BaseRequestCallback requestCallback = request.requestCallback;
                if (requestCallback != null) {
                    if (ret < 0) {
                        requestCallback.onSendFailed(-109);
                    } else {
                        requestCallback.onSendSuccess();
                    }
                }
            } else {
                BaseWriteAttributeCommand command = (BaseWriteAttributeCommand) data;
                WriteAttributeCommandCallback writeAttributeCommandCallback = command.getWriteAttributeCommandCallback();
                if (writeAttributeCommandCallback != null) {
                    if (ret < 0) {
                        writeAttributeCommandCallback.onSendFailed(-109);
                    } else {
                        writeAttributeCommandCallback.onSendSuccess();
                    }
                }
            }
        }
    }

    /**
     * Runs on a listener thread under the connector monitor, so every callback reached from here,
     * through handleAttPdu and handleUsbCommandEvent too, holds off connect, disConnect,
     * sendRequest and all writes until it returns.
     */
    public static void onEndpointDataReceived(LocalUsbConnector connector, byte[] data, @EndpointType int endpoint) {
        synchronized (connector) {
            // Raw data goes to onReceiveEndpointData before any check; for bulk and interrupt
            // reads that is the full 255-byte buffer, unused tail included.
            CopyOnWriteArrayList<OnUsbDeviceStatusChangeCallback> deviceStatusCallbacks = connector.deviceStatusCallbacks;
            //notify callback
            if (deviceStatusCallbacks != null) {
                for (OnUsbDeviceStatusChangeCallback callback : deviceStatusCallbacks) {
                    callback.onReceiveEndpointData(data, endpoint);
                }
            }

            String endpointName = getEndpointNameByType(endpoint);
            // data is never empty here: bulk and interrupt reads pass 255 bytes and the control
            // listener passes at least one.
            byte reportID = data[0];
            // The & 0xff reads the length byte as 0 to 255, so 0xC8 counts as 200 rather than -56.
            // A length byte of 5 needs 7 bytes in total; 0xFF would need 257 and is rejected as
            // unverified.
            if (UsbConfig.checkReportID(reportID)
                    && data.length >= 2
                    && (data[1] & 0xff) + 2 <= data.length) {
                // the second byte holds the payload length after the report id and length bytes
                int realLength = (data[1] & 0xff) + 2;
                byte[] realData = new byte[realLength];
                System.arraycopy(data, 0, realData, 0, realLength);
                Log.i(TAG, UsbLogInfo.format("Running Tips", "receive data (" + endpointName + " in, Verified, len = " + realData.length + "): " + ByteUtil.convertHexString(realData)));

                // Report IDs 16 to 19 go to handleAttPdu and 4 or 5 to handleUsbCommandEvent; any
                // other ID that checkReportID accepts is only logged.
                switch (reportID) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        connector.handleAttPdu(realData);
                        break;
                    case 4:
                    case 5:
                        connector.handleUsbCommandEvent(realData);
                        break;
                    default:
                        break;
                }
            } else {
                // report id or length could not be verified
                Log.e(TAG, UsbLogInfo.format("Running Tips", "receive data (" + endpointName + " in, Unverified, len = " + data.length + "): " + ByteUtil.convertHexString(data)));
            }
        }
    }

    /**
     * Registered by initConnector; broadcast receivers registered this way run on the app's main
     * thread.
     */
    public BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                Log.i(TAG, UsbLogInfo.format("Running Tips", "device has attached"));
                // An attach only notifies callbacks; connecting to the new device is left to a
                // call of connect.
                notifyDeviceAttachChanged(LocalUsbConnector.this, true);
            } else if (Objects.equals(intent.getAction(), UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice detachedDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // With a device set, detaches of other devices are ignored; with no device set,
                // any detach notifies callbacks and runs disConnect.
                if (usbDevice != null && !usbDevice.equals(detachedDevice)) {
                    return;
                }
                Log.e(TAG, UsbLogInfo.format("Running Tips", "device has detached, need to re-establish connection"));
                // Callbacks are notified before disConnect, because disConnect clears the callback
                // lists.
                notifyDeviceAttachChanged(LocalUsbConnector.this, false);
                LocalUsbConnector.this.disConnect();
            }
        }
    };

    /**
     * Runs on the broadcast thread without the connector monitor; the copy-on-write list allows
     * iteration while callbacks are added or removed.
     */
    public static void notifyDeviceAttachChanged(LocalUsbConnector connector, boolean isAttach) {
        CopyOnWriteArrayList<OnUsbDeviceStatusChangeCallback> deviceStatusCallbacks = connector.deviceStatusCallbacks;
        //notify callback
        if (deviceStatusCallbacks != null) {
            for (OnUsbDeviceStatusChangeCallback callback : deviceStatusCallbacks) {
                callback.onDeviceAttachStatusHasChanged(isAttach);
            }
        }
    }

    /**
     * Reads the chosen input endpoint and, because requestWait returns whichever request on the
     * connection completes next, also finishes the writes queued by writeToEndpoint.
     */
    public class ListenUsbBulkOrInterruptDataThread extends Thread {
        public String name;
        public UsbEndpoint endpoint;

        /**
         * The endpoint is fixed when the thread is built, so it reads from the endpoint found by
         * the setupDevice that preceded it.
         */
        public ListenUsbBulkOrInterruptDataThread(@EndpointType int endpoint) {
            name = getEndpointNameByType(endpoint);
            if (endpoint == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                this.endpoint = bulkInEndpoint;
            } else {
                this.endpoint = interruptInEndpoint;
            }
        }

        @Override
        public void run() {
            super.run();
            Log.i(TAG, UsbLogInfo.format("Running Tips", "start listening for " + name + " in endpoint data..."));

            // Tracks whether a read is pending, so write completions do not cause a second read to
            // be queued beside it.
            boolean readQueued = false;
            // The flag and identity are checked only after requestWait returns, so a stopped or
            // replaced thread leaves on its next completion or error.
            while (bulkListening && listenBulkThread == this) {
                // A 255-byte read is queued on the input endpoint when none is pending, then each
                // pass waits for any completion on the connection.
                if (!readQueued) {
                    ThreadSaferUsbRequest concurrentRequest = new ThreadSaferUsbRequest();
                    // A heap buffer is needed so array() can return its bytes after completion. A
                    // fresh buffer for each read leaves the previous packet untouched while its
                    // callbacks run.
                    ByteBuffer inBuffer = ByteBuffer.allocate(255);
                    concurrentRequest.initialize(usbConnection, endpoint);
                    concurrentRequest.setClientData(inBuffer);
                    // If queueing fails, readQueued stays false and the next pass tries again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        readQueued = concurrentRequest.queue(inBuffer);
                    } else {
                        readQueued = concurrentRequest.queue(inBuffer, 255);
                    }
                }

                UsbRequest request = null;
                try {
                    request = usbConnection.requestWait();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A null result, including one after a caught exception, skips to the next pass,
                // which keeps the pending read.
                if (request == null) {
                    Log.d(TAG, UsbLogInfo.format("Running Tips", "listen " + name + "in thread receive a error result"));
                    continue;
                }
                Object clientData = request.getClientData();
                UsbEndpoint usbEndpoint = request.getEndpoint();
                // Completions are sorted by comparing their endpoint with the fields by reference;
                // one that matches none of the four is only closed.
                if (usbEndpoint == bulkOutEndpoint || usbEndpoint == interruptOutEndpoint) {
                    // a queued write on an out endpoint has completed
                    String endpointName;
                    if (usbEndpoint == bulkOutEndpoint) {
                        endpointName = "bulk";
                    } else {
                        endpointName = "interrupt";
                    }

                    byte[] sendData;
                    if (clientData instanceof BaseAttributeRequest) {
                        BaseAttributeRequest attributeRequest = (BaseAttributeRequest) clientData;
                        sendData = attributeRequest.sendData;
                        // The current request is set on write completion, not when queued, so
                        // handleAttPdu and handleUsbCommandEvent match replies against the request
                        // whose write finished most recently.
                        currentAttRequest = attributeRequest;
                    } else if (clientData instanceof BaseUsbRequest) {
                        BaseUsbRequest usbRequest = (BaseUsbRequest) clientData;
                        sendData = usbRequest.sendData;
                        currentUsbRequest = usbRequest;
                    } else {
                        // Write commands never become a current request, so no reply is matched to
                        // them.
                        BaseWriteAttributeCommand command = (BaseWriteAttributeCommand) clientData;
                        sendData = command.getSendData();
                    }
                    String dataTag = clientData.getClass().getSimpleName();
                    String hex = ByteUtil.convertHexString(sendData);
                    Log.i(TAG, UsbLogInfo.format(dataTag, "write data (" + endpointName + " out, len = " + sendData.length + ") hex string: " + hex));
                    Log.i(TAG, UsbLogInfo.format(dataTag, "write data to (" + endpointName + " out) success"));
                    if (clientData instanceof BaseAttributeRequest) {
                        BaseAttributeRequest attributeRequest = (BaseAttributeRequest) clientData;
                        BaseRequestCallback requestCallback = attributeRequest.requestCallback;
                        if (requestCallback != null) {
                            requestCallback.onSendSuccess();
                        }
                    } else if (clientData instanceof BaseUsbRequest) {
                        BaseUsbRequest usbRequest = (BaseUsbRequest) clientData;
                        BaseRequestCallback requestCallback = usbRequest.requestCallback;
                        if (requestCallback != null) {
                            requestCallback.onSendSuccess();
                        }
                    } else {
                        BaseWriteAttributeCommand command = (BaseWriteAttributeCommand) clientData;
                        WriteAttributeCommandCallback writeAttributeCommandCallback = command.getWriteAttributeCommandCallback();
                        if (writeAttributeCommandCallback != null) {
                            writeAttributeCommandCallback.onSendSuccess();
                        }
                    }
                } else if (usbEndpoint == bulkInEndpoint || usbEndpoint == interruptInEndpoint) {
                    // Clearing the flag makes the next pass queue a fresh read with a new buffer.
                    readQueued = false;
                    ByteBuffer buffer = (ByteBuffer) clientData;
                    // The whole 255-byte array is passed on however many bytes arrived;
                    // onEndpointDataReceived trims it by the length byte.
                    byte[] requestReceivedData = buffer.array();
                    if (usbEndpoint == bulkInEndpoint) {
                        onEndpointDataReceived(LocalUsbConnector.this, requestReceivedData, UsbConstants.USB_ENDPOINT_XFER_BULK);
                    } else {
                        onEndpointDataReceived(LocalUsbConnector.this, requestReceivedData, UsbConstants.USB_ENDPOINT_XFER_INT);
                    }
                }
                // close releases the completed request's resources, so one request is freed per
                // completion handled.
                request.close();
            }

            Log.e(TAG, UsbLogInfo.format("Running Tips", "stop listening " + name + " in thread"));
        }
    }

    /**
     * Sends one USB command at a time: takes the next request, builds its bytes, writes it, then
     * waits up to 5 s for handleUsbCommandEvent to signal its completion event before taking the
     * next.
     */
    public class SendUsbRequestThread extends Thread {
        @Override
        public void run() {
            super.run();
            Log.i(TAG, UsbLogInfo.format("Running Tips", "start send usb command data..."));

            while (true) {
                if (isInterrupted()) {
                    return;
                }

                // usbLock is held across take and the write and is free only inside await or
                // between passes, which is when handleUsbCommandEvent's tryLock can succeed.
                usbLock.lock();
                try {
                    Log.d(TAG, "mSaveUsbRequestCacheQueue.take()");
                    // An interrupt from disConnect while blocked here ends the thread through the
                    // catch below.
                    BaseUsbRequest usbRequest = usbRequestQueue.take();
                    if (usbRequest == null) {
                        Log.d(TAG, "mSaveUsbRequestCacheQueue.take == null");
                        continue;
                    }

                    // Bytes are built here on the sender thread, just before the write reads
                    // sendData.
                    usbRequest.setRequestOpcode();
                    usbRequest.setMessageLength();
                    usbRequest.createRequest();

                    String type = usbRequest.getClass().getSimpleName();
                    Log.d(TAG, type);
                    BaseRequestCallback cmdCallback = usbRequest.requestCallback;
                    if (cmdCallback == null) {
                        Log.d(TAG, "requestCallback == null");
                    }
                    Log.d(TAG, "mSelectSendEndpointType=" + mSelectSendEndpointType);
                    // Bulk OUT is preferred, then interrupt OUT, then the control endpoint, the
                    // same order the ATT sender and WriteAttributesCommandRunnable use.
                    if (bulkOutEndpoint != null) {
                        writeToEndpoint(LocalUsbConnector.this, usbRequest, UsbConstants.USB_ENDPOINT_XFER_BULK);
                    } else if (interruptOutEndpoint != null) {
                        writeToEndpoint(LocalUsbConnector.this, usbRequest, UsbConstants.USB_ENDPOINT_XFER_INT);
                    } else {
                        writeToControlEndpoint(LocalUsbConnector.this, usbRequest);
                    }

                    // await releases usbLock while waiting; on timeout onReceiveTimeout is called
                    // and, unlike the ATT sender, the remaining queue is kept.
                    boolean waitResult = usbCondition.await(5000L, TimeUnit.MILLISECONDS);
                    if (!waitResult) {
                        Log.e(TAG, UsbLogInfo.format(type, "receive usb command completed event timeout"));
                        if (cmdCallback != null) {
                            cmdCallback.onReceiveTimeout();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, UsbLogInfo.format("Running Tips", "stop send usb command thread."));
                    return;
                } finally {
                    usbLock.unlock();
                }
            }
        }
    }

    /**
     * Sends one ATT request at a time and waits up to 30 s for a permit from notifyAttRequestNext
     * before taking the next.
     */
    public class SendAttRequestThread extends Thread {
        @Override
        public void run() {
            super.run();
            Log.i(TAG, UsbLogInfo.format("Running Tips", "start send att request data..."));

            while (true) {
                if (isInterrupted()) {
                    break;
                }

                attLock.lock();
                try {
                    // The field is read on each pass, so a replacement queue built by
                    // handleUsbCommandEvent is used from the next take on.
                    BaseAttributeRequest baseRequest = attRequestQueue.take();
                    baseRequest.setRequestOpcode();
                    baseRequest.setMessageLength();
                    baseRequest.createRequest();

                    String type = baseRequest.getClass().getSimpleName();
                    BaseRequestCallback requestCallback = baseRequest.requestCallback;
                    // Draining first removes permits left by replies that arrived after an earlier
                    // request timed out, so a stale permit cannot end this request's wait at once.
                    attResponseSemaphore.drainPermits();
                    //send request data
                    if (bulkOutEndpoint != null) {
                        writeToEndpoint(LocalUsbConnector.this, baseRequest, UsbConstants.USB_ENDPOINT_XFER_BULK);
                    } else if (interruptOutEndpoint != null) {
                        writeToEndpoint(LocalUsbConnector.this, baseRequest, UsbConstants.USB_ENDPOINT_XFER_INT);
                    } else {
                        writeToControlEndpoint(LocalUsbConnector.this, baseRequest);
                    }

                    // A permit comes from an error response, a matching MTU, read or write
                    // response, or connection status 35. A ReadAttributeRequest answered with
                    // opcode 11 ends the wait; answered with opcode 19 it waits the full 30 s.
                    boolean waitResult = attResponseSemaphore.tryAcquire(30L, TimeUnit.SECONDS);
                    if (!waitResult) {
                        Log.e(TAG, UsbLogInfo.format(type, "receive server response timeout"));
                        if (requestCallback != null) {
                            requestCallback.onReceiveTimeout();
                        }

                        // drop the pending requests
                        if (attRequestQueue != null) {
                            // Every queued request is dropped without its callback being called.
                            attRequestQueue.clear();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, UsbLogInfo.format("Running Tips", "stop send att request thread."));
                    break;
                } finally {
                    attLock.unlock();
                }
            }
        }
    }

    /**
     * Called from the receive path under the connector monitor: for error responses, matching
     * responses and connection status 35.
     */
    public final void notifyAttRequestNext() {
        // This never blocks the receiving thread. The permit is kept until the sender waits for
        // it, so a response arriving before the sender starts waiting still ends its wait.
        attResponseSemaphore.release();
    }

    /**
     * Byte 0 is the report ID, byte 1 the length and byte 2 the ATT opcode; packets shorter than
     * three bytes are ignored.
     */
    public final void handleAttPdu(byte[] data) {
        if (data.length < 3) {
            return;
        }
        byte attOpcode = data[2];
        switch (attOpcode) {
            case 1:
                // ATT error response
                if (data.length < 7) {
                    break;
                }
                if (currentAttRequest != null) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    byte attReqError = byteBuffer.get(3);
                    short attHandle = byteBuffer.getShort(4);
                    byte attReqOpcode = byteBuffer.get(6);
                    BaseRequestCallback requestCallback = currentAttRequest.requestCallback;
                    if (requestCallback != null) {
                        requestCallback.onReceiveFailed(attOpcode, attReqError, attHandle, attReqOpcode);
                    }
                    // Any error response releases the sender, whatever type the current request
                    // has.
                    notifyAttRequestNext();
                } else {
                    Log.e(TAG, UsbLogInfo.format("Running Tips", "parse error att pdu failed, Internal status exception"));
                }
                break;
            case 3:
            case 11:
            case 19:
                // exchange MTU, read and write responses
                if (currentAttRequest != null) {
                    // A response is accepted only when its opcode fits the current request's type;
                    // otherwise nothing is parsed or released and the sender waits out its 30 s.
                    if (currentAttRequest instanceof ExchangeMtuRequest) {
                        if (attOpcode == 3) {
                            Log.i(TAG, UsbLogInfo.format("ExchangeMtuRequest", "has received server response"));
                            currentAttRequest.parseResponse(data);
                            notifyAttRequestNext();
                        }
                    } else if (currentAttRequest instanceof ReadAttributeRequest) {
                        if (attOpcode == 11) {
                            Log.i(TAG, UsbLogInfo.format("ReadAttributeRequest", "has received server response"));
                            currentAttRequest.parseResponse(data);
                            notifyAttRequestNext();
                        }
                    } else if (currentAttRequest instanceof WriteAttributeRequest) {
                        if (attOpcode == 19) {
                            Log.i(TAG, UsbLogInfo.format("WriteAttributeRequest", "has received server response"));
                            currentAttRequest.parseResponse(data);
                            notifyAttRequestNext();
                        }
                    }
                } else {
                    Log.e(TAG, UsbLogInfo.format("Running Tips", "parse received att pdu failed, Internal status exception"));
                }
                break;
            case 27:
                // handle value notification
                CopyOnWriteArrayList<OnReceiveServerNotificationCallback> serverNotificationCallbacks
                        = this.serverNotificationCallbacks;
                // Like indication callbacks, notification callbacks receive the whole trimmed
                // packet.
                if (serverNotificationCallbacks != null) {
                    for (OnReceiveServerNotificationCallback callback : serverNotificationCallbacks) {
                        callback.onReceiveServerNotification(data);
                    }
                }
                CopyOnWriteArrayList<OnUsbDeviceStatusChangeCallback> deviceStatusCallbacks = this.deviceStatusCallbacks;
                if (deviceStatusCallbacks != null) {
                    // For device status callbacks the value is cut out: bytes 3 and 4 are the
                    // handle, little-endian, and the value starts at byte 5. A length byte of 7
                    // gives 7 - 1 - 2 = 4 value bytes, indices 5 to 8 of a 9-byte packet.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    short handle = byteBuffer.getShort(3);
                    int byteSize = (byteBuffer.get(1) & 0x00FF) - 1 - 2;
                    // A length byte below 3, or a value running past the packet, skips only the
                    // device status callbacks; the notification callbacks above have already run.
                    if (byteSize < 0 || 5 + byteSize > data.length) {
                        break;
                    }
                    byte[] value = new byte[byteSize];
                    System.arraycopy(data, 5, value, 0, byteSize);

                    //notify callback
                    for (OnUsbDeviceStatusChangeCallback callback : deviceStatusCallbacks) {
                        callback.onReceiveHandleValueNotification(handle, value);
                    }
                }
                break;
            case 29:
                // handle value indication
                CopyOnWriteArrayList<OnReceiveServerIndicationCallback> serverIndicationCallbacks
                        = this.serverIndicationCallbacks;
                // Indications reach only the indication callbacks, as the whole trimmed packet;
                // device status callbacks get no event for them.
                if (serverIndicationCallbacks != null) {
                    for (OnReceiveServerIndicationCallback callback : serverIndicationCallbacks) {
                        callback.onReceiveServerIndication(data);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void handleUsbCommandEvent(byte[] data) {
        // Byte 2 holds the event code; packets shorter than three bytes are ignored.
        if (data.length < 3) {
            return;
        }
        byte eventCode = data[2];
        switch (eventCode) {
            case -1:
                // device connection status event
                if (data.length < 5) {
                    break;
                }
                // Status is read from byte 4: 34 is reported as connected, 35 as disconnected, and
                // any other value is ignored.
                byte connectionStatus = data[4];
                if (connectionStatus == 34) {
                    CopyOnWriteArrayList<OnUsbDeviceStatusChangeCallback> deviceStatusCallbacks
                            = this.deviceStatusCallbacks;
                    if (deviceStatusCallbacks != null) {
                        for (OnUsbDeviceStatusChangeCallback callback : deviceStatusCallbacks) {
                            callback.onDeviceConnectionStatusHasChanged(true);
                        }
                    }
                } else if (connectionStatus == 35) {
                    if (attRequestQueue != null) {
                        // Only a non-empty queue is rebuilt: requests whose reportId is 16 to 19,
                        // the values onEndpointDataReceived routes to handleAttPdu, are dropped
                        // without callbacks, and the rest keep their order.
                        if (!(attRequestQueue.size() <= 0)) {
                            // drop the pending ATT requests, keep the others
                            LinkedBlockingQueue<BaseAttributeRequest> newRequestQueue = new LinkedBlockingQueue<>();
                            Iterator<BaseAttributeRequest> iterator = attRequestQueue.iterator();
                            while (iterator.hasNext()) {
                                BaseAttributeRequest request = iterator.next();
                                switch (request.reportId) {
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 19:
                                        break;
                                    default:
                                        newRequestQueue.add(request);
                                }
                            }
                            // The field is replaced rather than cleared in place;
                            // SendAttRequestThread reads the new queue on its next take.
                            attRequestQueue = newRequestQueue;
                        }
                    }
                    // Ends the ATT sender's current wait at once; if no wait is running, the
                    // permit is drained before the next request is written.
                    notifyAttRequestNext();
                    CopyOnWriteArrayList<OnUsbDeviceStatusChangeCallback> deviceStatusCallbacks
                            = this.deviceStatusCallbacks;
                    if (deviceStatusCallbacks != null) {
                        for (OnUsbDeviceStatusChangeCallback callback : deviceStatusCallbacks) {
                            callback.onDeviceConnectionStatusHasChanged(false);
                        }
                    }
                }
                break;
            case 14:
                // usb command completed event
                if (data.length < 8) {
                    return;
                }
                if (currentUsbRequest != null) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    short opcode = byteBuffer.getShort(5);
                    // Events for any other opcode are ignored, leaving the sender to wait until
                    // its 5 s timeout.
                    if (opcode == currentUsbRequest.getRequestOpcode()) {
                        Log.i(TAG, UsbLogInfo.format(currentUsbRequest.getClass().getSimpleName(), "has received usb command completed event"));
                        if (currentUsbRequest instanceof SetEndpointEnableCommand) {
                            byte status = byteBuffer.get(7);
                            if (status == 0) {
                                dataTransferEnabled = true;
                            }
                        }
                        currentUsbRequest.parseResponse(data);
                        // tryLock keeps the receive path from blocking on the sender; if usbLock
                        // is busy the signal is skipped and the sender ends its wait by timeout.
                        if (usbLock.tryLock()) {
                            try {
                                usbCondition.signal();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                usbLock.unlock();
                            }
                        } else {
                            Log.w(TAG, UsbLogInfo.format("Running Tips", "notify send next usb command failed, try lock failed"));
                        }
                    }
                } else {
                    Log.e(TAG, UsbLogInfo.format("Running Tips", "parse usb cmd failed, Internal status exception"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Core and maximum size of the write-command pool and its idle keep-alive; with core equal to
     * maximum the keep-alive matters only if core threads are allowed to time out.
     */
    private static final int MAXIMUM_POOL_SIZE = 10;
    private static final long KEEP_ALIVE_TIME_MILLS = 1000L;

    /**
     * Only written to the log by SendUsbRequestThread; which endpoint it uses depends on which out
     * endpoint fields are set.
     */
    private final int mSelectSendEndpointType = USB_ENDPOINT_XFER_UNSPECIFIED;

    /**
     * Pool task for one write command: builds its bytes on a pool thread and writes with the same
     * endpoint priority as the senders.
     */
    public class WriteAttributesCommandRunnable implements Runnable {
        public WriteAttributeCommand command;

        public WriteAttributesCommandRunnable(WriteAttributeCommand command) {
            this.command = command;
        }

        @Override
        public void run() {
            command.createCommand();
            // Nothing waits for a reply: the command's callback hears of a failed queue from
            // writeToEndpoint, and of success from the listener thread when the write completes.
            if (bulkOutEndpoint != null) {
                writeToEndpoint(LocalUsbConnector.this, command, UsbConstants.USB_ENDPOINT_XFER_BULK);
            } else if (interruptOutEndpoint != null) {
                writeToEndpoint(LocalUsbConnector.this, command, UsbConstants.USB_ENDPOINT_XFER_INT);
            } else {
                writeToControlEndpoint(LocalUsbConnector.this, command);
            }
        }
    }

    /**
     * Marks int parameters that hold a UsbConstants transfer type, such as USB_ENDPOINT_XFER_BULK;
     * with SOURCE retention it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EndpointType {
    }
}
