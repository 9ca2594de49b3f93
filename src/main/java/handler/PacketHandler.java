package handler;

/**
 * Receives what a UDP endpoint reads from its socket, and its link state changes.
 */
public interface PacketHandler {

    void onReceive(byte[] data);

    /**
     * @param state 0 disconnected, 1 connecting, 2 connected
     */
    void onStateChanged(int state);
}
