/*
 * Link contract: start on an ip and port, send bytes, report state and received packets to a
 * listener.
 */
package transport;

public interface Transceiver {

    boolean start(String ip, String port);

    boolean sendData(byte[] data);

    interface TransceiverListener {
        void onConnectionStateChanged(int state);

        void onDataReceive(ReceivedData data);
    }
}
