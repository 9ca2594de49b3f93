package transport;

/**
 * Application layer message: type, command and payload (the bytes after them).
 */
public class HrpMessage {
    public int type;
    public int command;
    public byte[] payload;

    public HrpMessage(int type, int command, byte[] payload) {
        this.type = type;
        this.command = command;
        this.payload = payload;
    }

    /**
     * @return the payload byte at index, 0 when the payload is shorter
     */
    public byte byteAt(int index) {
        return payload != null && index < payload.length ? payload[index] : 0;
    }
}
