package transport;

import android.net.wifi.WifiManager;

import java.net.DatagramSocket;
import java.net.InetAddress;

import handler.PacketHandler;

/**
 * One end of a UDP link: the local address it binds (host:port), the peer last heard from
 * (remoteAddress:remotePort) and the link state, which is passed on to the handler.
 */
public abstract class UdpEndpoint {
    public PacketHandler handler;
    public String host;
    public int port;
    public DatagramSocket datagramSocket;
    public WifiManager.MulticastLock multicastLock;
    public int state = 0;
    public InetAddress remoteAddress;
    public int remotePort;

    public UdpEndpoint(PacketHandler handler) {
        this.handler = handler;
    }

    /**
     * @param state 0 disconnected, 1 connecting, 2 connected
     */
    public void setState(int state) {
        this.state = state;
        if (handler != null) {
            handler.onStateChanged(state);
        }
    }
}
