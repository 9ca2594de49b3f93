package transport;

/**
 * A received packet handed to the upper layer: the module (transport opcode) and its message.
 */
public class ReceivedData {
    public int module;
    public HrpMessage message;

    public ReceivedData(int module, HrpMessage message) {
        this.module = module;
        this.message = message;
    }
}
