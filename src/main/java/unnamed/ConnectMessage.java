/*
 * Connect message whose body is built once, in the constructor. A default Credentials block, the
 * given codec, a fixed 16-byte constant and an optional principal string are packed into a scratch
 * buffer and encrypted. write then emits the type byte followed by that encrypted body.
 */
package unnamed;

import java.nio.ByteBuffer;

public class ConnectMessage extends BaseMessage {
    private static final byte[] MAGIC = new byte[] { -28, -21, -4, 110, -1, -88, 114, -4, 38, -97, 100, 102, -76, 14, -100, 123 };
    private ByteBuffer payload;

    public ConnectMessage(final Encryptor secret, final Credentials codec, final String principal) {
        final ByteBuffer scratch = ByteBuffer.allocate(120);

        new Credentials().write(scratch);
        // The assert pins the default Credentials encoding at 18 bytes. The 120-byte scratch must
        // also hold the codec, the 16 constant bytes and the principal, or put overflows.
        assert scratch.position() == 18;

        codec.write(scratch);
        scratch.put(MAGIC);
        if (principal != null) {
            PacketIo.appendString(principal, scratch);
        }
        scratch.flip();

        payload = secret.encrypt(scratch);
    }

    @Override
    public final void write(final ByteBuffer out) {
        super.write(out);

        // slice copies from the payload's current position without moving it, so the same message
        // can be written more than once.
        out.put(payload.slice());
    }

    @Override
    public final byte getType() {
        return -8;
    }

    @Override
    public final boolean isPersistent() {
        return false;
    }

    @Override
    public final boolean isControl() {
        return false;
    }

    @Override
    public final byte getCode() {
        return -1;
    }

    @Override
    public final PartitionKey getPartitionKey() {
        return PartitionKey.EMPTY;
    }
}
