/*
 * Base of the message types: the first byte on the wire is the type from getType, written by write
 * and checked by the reading constructor. peekType returns that byte at the current position
 * without consuming it.
 */
package unnamed;

import java.nio.ByteBuffer;

public class TypedMessage implements BufferWritable {

    public TypedMessage() {

    }

    public TypedMessage(final ByteBuffer in) {
        assert in != null;
        final byte type = in.get();
        // A mismatch is caught only when assertions are enabled; otherwise the byte is consumed
        // without a check.
        assert type == getType() : "Found " + type + ", expected: " + getType();
    }

    public byte getType() {
        return 0;
    }

    public static byte peekType(final ByteBuffer in) {
        return in.get(in.position());
    }

    public void write(final ByteBuffer out) {
        assert out != null;

        out.put(getType());
    }

    public String toString() {
        return getClass().getSimpleName() + " (type " + getType() + ")\n";
    }
}
