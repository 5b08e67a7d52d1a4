package unnamed;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

// maintains a strong ref to buf it is writing to.
// one buffer is allocated per instance, used for all encoded messages with that encoder
public final class BufferedEncoder implements BufferWritable {
    private ByteBuffer scratch;
    public Credentials codec;
    private int[] ids;

    public BufferedEncoder(final Credentials codec) {
        this.codec = codec;
        scratch = ByteBuffer.allocate(500);
    }

    /**
     * Serializes message into scratch, tripling capacity on each overflow (500, 1500, 4500).
     * Leaves scratch flipped for write.
     */
    public final void encode(final BufferWritable message, int... ids) {
        this.ids = ids;
        scratch.clear();
        boolean written = false;
        while (!written) {
            try {
                message.write(scratch);
                written = true;
            } catch (BufferOverflowException ex) {
                // The new buffer is empty, so the retry rewrites the whole message.
                scratch = ByteBuffer.allocate(scratch.capacity() * 3);
            }
        }
        scratch.flip();
    }

    @Override
    public final void write(final ByteBuffer buf) {
        // The slice leaves scratch untouched. The ids are those from the last encode.
        codec.encode(scratch.slice(), buf, ids);
    }

    public BufferedEncoder() {
    }
}
