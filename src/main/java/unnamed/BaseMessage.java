/*
 * Abstract base for outgoing messages. On top of the type byte that TypedMessage writes, each
 * subclass supplies a partition key, a persistence flag and a code, and PacketHeader copies these
 * into the frame header.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class BaseMessage extends TypedMessage {
    public BaseMessage() {
        super();
    }

    public BaseMessage(ByteBuffer in) {
        super(in);
    }

    public final void dispatch(final Event event) {
        SerializableException.wrap(event);
    }

    public final void onReply(final SerializableException result) {

    }

    public abstract PartitionKey getPartitionKey();
    public abstract boolean isPersistent();
    public abstract byte getCode();

    public boolean isControl() {
        return false;
    }

    /**
     * Always throws, so any subclass that needs to read a payload must override this.
     */
    public Payload readPayload(ByteBuffer in) {
        throw new RuntimeException("you should have used the legacy factory for " + getClass().getSimpleName());
    }

    /**
     * SocketWriter passes this as the header's ack argument, so the headers it builds never set
     * bit 0x04.
     */
    public static boolean isDefault() {
        return false;
    }

    @Override
    public void write(ByteBuffer out) {
        super.write(out);
    }

    public String toString() {
        return getClass().getName();
    }
}
