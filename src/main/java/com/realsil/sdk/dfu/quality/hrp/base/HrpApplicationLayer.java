/*
 * Decodes control messages that arrive over a UDP transceiver and turns them into calls on a
 * LayerCallback. The transceiver reports through connectionListener. Connection state changes go
 * straight to the callback, and received data goes to handleModules. handleModules keeps only
 * module 3 messages of type 115 and uses the command number to start OTA, exit, switch Bluetooth
 * or query device info. The transport field is shared by connect, disconnect, close and sendData,
 * and once close drops it the next connect builds a new one.
 */
package com.realsil.sdk.dfu.quality.hrp.base;

import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;

import ota.OtaParams;
import transport.HrpMessage;
import transport.ReceivedData;
import transport.Transceiver;
import app.udp.UdpTransceiver;
import app.util2.LogUtil;

public class HrpApplicationLayer {
    public Context context;
    public LayerCallback layerCallback;
    /**
     * Null after close until connect creates a replacement; disconnect and sendData check for null
     * instead of failing.
     */
    public UdpTransceiver transport;

    /**
     * Set by a field initializer, which runs before the constructor body, so it is ready when the
     * constructor passes it to the first UdpTransceiver; later transceivers reuse it.
     */
    public Transceiver.TransceiverListener connectionListener = new Transceiver.TransceiverListener() {
        @Override
        public void onConnectionStateChanged(int state) {
            if (layerCallback != null) {
                layerCallback.onConnectionStateChanged(state);
            }
        }

        @Override
        public void onDataReceive(ReceivedData data) {
            handleModules(data);
        }
    };

    public HrpApplicationLayer(final Context context, final LayerCallback layerCallback) {
        this.context = context;
        this.layerCallback = layerCallback;
        transport = new UdpTransceiver(this.context, connectionListener);
    }

    /**
     * Calling this again does nothing, and a later connect starts with a fresh transceiver.
     */
    public void close() {
        if (transport != null) {
            ZLogger.d(true, "close");
            transport.disconnect();
            transport = null;
        }
    }

    public boolean connect(String ip, String port) {
        if (transport == null) {
            transport = new UdpTransceiver(context, connectionListener);
        }
        return transport.start(ip, port);
    }

    /**
     * Unlike close, this keeps the transceiver, so connect can start the same one again.
     */
    public void disconnect() {
        if (transport != null) {
            transport.disconnect();
        }
    }

    public boolean sendData(byte[] msg) {

        // Returns false without sending once the transport has been closed.
        return transport != null && transport.sendData(msg);
    }

    /**
     * Messages from any module other than 3 are logged and dropped, while a missing message or one
     * whose type is not 115 is dropped without a log.
     */
    private void handleModules(final ReceivedData data) {
        if (data.module != 3) {//only dispose our layer care
            ZLogger.w(true, "ignore module:" + data.module);
            return;
        }
        HrpMessage message = data.message;
        if (message == null || message.type != 115) {
            return;
        }
        switch (message.command) {
            case 0: {/*start ota*/
                OtaParams otaParams = null;
                // A start command needs at least six payload bytes; a shorter or missing payload
                // leaves otaParams null, so no OTA callback fires.
                if (message.payload != null && message.payload.length >= 6) {
                    byte[] bytes = new byte[6];

                    try {
                        System.arraycopy(message.payload, 0, bytes, 0, 6);
                    } catch (Exception e) {
                        ZLogger.e(e.toString());
                    }

                    // Stays 1 when the payload has fewer than ten bytes; for example, bytes 01 02
                    // 00 00 at offsets 6 to 9 give 1 + 2 * 256 = 513.
                    int ip = 1;

                    // little-endian int in bytes 6..9
                    if (message.payload != null && message.payload.length >= 10) {
                        // Masking with 0xFF makes a byte such as 0x80 add 128 instead of a
                        // sign-extended negative value.
                        ip = (message.payload[6] & 0xFF)
                                + ((message.payload[7] & 0xFF) << 8)
                                + ((message.payload[8] & 0xFF) << 16)
                                + ((message.payload[9] & 0xFF) << 24);
                    }
                    // Each later field is read only if the payload reaches its offset, so a
                    // 12-byte payload sets mapSource and autoReboot but leaves setMap and
                    // randomImage false.
                    byte mapSource = 0;
                    if (message.payload != null && message.payload.length >= 11) {
                        mapSource = message.byteAt(10);
                    }
                    boolean autoReboot = false;
                    if (message.payload != null && message.payload.length >= 12) {
                        // Only the exact value 0x01 counts as true; any other byte, such as 0x02,
                        // gives false.
                        autoReboot = message.byteAt(11) == 0x01;
                    }
                    boolean setMap = false;
                    if (message.payload != null && message.payload.length >= 13) {
                        setMap = (message.byteAt(12)) == 0x01;
                    }
                    boolean randomImage = false;
                    if (message.payload != null && message.payload.length >= 14) {
                        randomImage = (message.byteAt(13)) == 0x01;
                    }
                    otaParams = new OtaParams(bytes, ip, mapSource, autoReboot, setMap, randomImage);
                }

                if (otaParams != null) {
                    ZLogger.v(otaParams.toString());
                    if (layerCallback != null) {
                        layerCallback.onStartOta(otaParams);
                    } else {
                        ZLogger.v("no callback registed");
                    }
                }
            }
            break;
            case 1:
                if (layerCallback != null) {
                    layerCallback.onExitApp();
                } else {
                    ZLogger.v("no callback registed");
                }
                break;
            case 2:
                // A first byte of 0x01 enables Bluetooth, and every other value disables it.
                byte state = message.byteAt(0);
                if (layerCallback != null) {
                    if (state == 0x01) {
                        layerCallback.onEnableBluetooth();
                    } else {
                        layerCallback.onDisableBluetooth();
                    }
                } else {
                    ZLogger.v("no callback registed");
                }
                break;
            case 3:
                if (layerCallback != null) {
                    layerCallback.onQueryDeviceInfo();
                } else {
                    ZLogger.v("no callback registed");
                }
                break;
            default:
                LogUtil.logDebugInt("ignore:", message.command);
                break;
        }
    }


    public interface LayerCallback {

        void onDisableBluetooth();

        void onEnableBluetooth();

        void onExitApp();

        void onStartOta(OtaParams ota);

        void onConnectionStateChanged(int connectionState);

        void onQueryDeviceInfo();
    }
}
