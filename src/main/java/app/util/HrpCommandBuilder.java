package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Builds the HRP application layer messages (type, command, payload), the same layout
 * transport.BaseTransceiver parses into an HrpMessage, and other small helpers.
 * Commands sent with type 0x82: 1 start OTA result, 2 test complete, 3 device info, 4 OTA loop,
 * 5 Bluetooth enable/disable result.
 */
public final class HrpCommandBuilder {
    public static final byte TYPE_RESPONSE = (byte) 0x82;

    private HrpCommandBuilder() {
    }

    public static byte[] buildCommand(byte type, int command, byte[] payload) {
        int length = payload != null ? payload.length : 0;
        byte[] data = new byte[2 + length];
        data[0] = type;
        data[1] = (byte) (command & 0xFF);
        if (length > 0) {
            System.arraycopy(payload, 0, data, 2, length);
        }
        return data;
    }

    public static byte[] buildBtResult(byte result, byte state) {
        return buildCommand(TYPE_RESPONSE, 5, new byte[]{result, state});
    }

    public static byte[] buildDeviceInfo(byte rwsMode, byte activeBank) {
        return buildCommand(TYPE_RESPONSE, 3, new byte[]{rwsMode, activeBank});
    }

    /**
     * @return the first IPv4 address of an interface that is up and not loopback, else 127.0.0.1
     */
    public static String getCurrentIpAddr() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }

    /**
     * Starts activity className of packageName; throws when it cannot be started.
     */
    public static void startComponent(Context context, String packageName, String className) {
        context.startActivity(new Intent().setComponent(new ComponentName(packageName, className)));
    }

    public static void throwIfFatal(Throwable t) {
        Exceptions.throwIfFatal(t);
    }

    public static void reportError(Throwable t) {
        RxJavaPlugins.onError(t);
    }
}
