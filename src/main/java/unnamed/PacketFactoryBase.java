/*
 * Reads the short type id at the current position without moving it, creates the matching
 * exception, then lets that exception read the whole record.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class PacketFactoryBase {
    public abstract SerializableException create(short typeId);

    public final SerializableException parse(final ByteBuffer in) {
        // Absolute getShort leaves the position unchanged, so read starts at the type id.
        final SerializableException result = create(in.getShort(in.position()));
        result.read(in);
        return result;
    }
}
