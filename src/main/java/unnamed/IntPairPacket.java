/*
 * SerializableException with type id 1 that carries two ints, stored as eight bytes of custom
 * data.
 */
package unnamed;

import java.nio.ByteBuffer;

// the server's refusal of an updater: first the minimum build required, second the build that asked
public final class IntPairPacket extends SerializableException {
    public static final short TYPE_ID = 1;
    private int first;
    private int second;

    /**
     * Lets the factory create an empty instance before the read fills in the fields.
     */
    public IntPairPacket() {
    }

    public IntPairPacket(final int first, final int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public short getTypeId() {
        return TYPE_ID;
    }

    @Override
    protected void writeCustomData(final ByteBuffer data) {
        data.putInt(first);
        data.putInt(second);
    }

    @Override
    protected void skipCustomData(final ByteBuffer data, final int customLen) {
        // Custom data shorter than eight bytes is skipped whole and both fields stay zero.
        // Example: with customLen 12, both ints are read and the remaining 4 bytes are passed on
        // to be skipped.
        if (customLen < 8) {
            super.skipCustomData(data, customLen);
            return;
        }
        first = data.getInt();
        second = data.getInt();
        super.skipCustomData(data, customLen - 8);
    }
}
