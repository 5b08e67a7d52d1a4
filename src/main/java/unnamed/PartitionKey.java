/*
 * Two-byte partition key, read from and written to a buffer as a short. EMPTY holds 0, and
 * PacketHeader tells it apart from parsed keys by reference.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class PartitionKey {
    private final short value;

    public static final PartitionKey EMPTY = new PartitionKey();

    public PartitionKey(final ByteBuffer in) {
        value = in.getShort();
    }

    private PartitionKey() {
        value = 0;
    }

    public final void write(final ByteBuffer out) {
        out.putShort(value);
    }

    public final String toString() {
        return "partitioningkey: " + value;
    }
}
