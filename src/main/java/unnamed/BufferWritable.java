/*
 * Contract for objects that serialize themselves by putting bytes into a ByteBuffer at its
 * position.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface BufferWritable {
    public void write(ByteBuffer out);
}
