/*
 * Receiver for complete frames from SocketReader: it gets the parsed header, the payload buffer
 * and the sender address, and reports whether it is writable.
 */
package unnamed;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface PacketHandler {
    public void handlePacket(final PacketHeader header, final ByteBuffer encodedPayload, final SocketAddress addr);
    public boolean isWritable();
}
