/*
 * IOException raised when a header or payload check fails; its message carries the buffer's state
 * and a hex dump.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ChecksumException extends IOException {
    public ChecksumException(final ByteBuffer data) {
        super("Invalid checksum in " + data + ", " + PacketIo.hexDump(data));
    }
}
