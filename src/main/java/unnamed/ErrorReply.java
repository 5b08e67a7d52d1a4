/*
 * Payload of type 24 that writes its SerializableException after the base payload data and hands
 * it to onReply when accepted.
 */
package unnamed;

import java.nio.ByteBuffer;

// the server's refusal of a request, carrying the exception that says why
public final class ErrorReply extends Payload {
    public static final byte TYPE = 24;
    private final SerializableException error;

    public ErrorReply(final SerializableException error) {
        this.error = error;
    }

    public ErrorReply(final ByteBuffer in) {
        super(in);
        // Read after super(in), in the same order write puts it after super.write.
        error = SerializableException.deserialize(in);
    }

    @Override
    public void write(final ByteBuffer out) {
        super.write(out);
        error.write(out);
    }

    /**
     * The listener must be a DispatchTarget; anything else throws ClassCastException.
     */
    @Override
    public void accept(final Object listener) {
        ((DispatchTarget) listener).onReply(error);
    }

    @Override
    public byte getType() {
        return TYPE;
    }
}
