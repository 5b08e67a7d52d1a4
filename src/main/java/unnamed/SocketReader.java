/*
 * Incremental frame reader for a SocketChannel. Each readFrom call fills a buffer sized for the
 * next expected piece and advances a small state machine once that buffer is full. The first state
 * is a one-byte type probe: a -3 byte is a keep-alive, and any other byte begins a 17-byte header.
 * The header comes next, then a payload of the length it gives. A finished payload is checked
 * against the header's Adler-32 value, decoded with the Credentials from setDecoder when the
 * header's encoded flag is set, and passed to the PacketHandler.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/** Not thread safe, readers must use external synchronization. */
public class SocketReader {
    private ByteBuffer buffer;
    /**
     * True while waiting for the single leading byte; false while a header or payload is pending.
     */
    private boolean readingType;
    /**
     * Non-null between parsing a header and receiving its payload; while null and not reading the
     * type, the next full buffer is a header.
     */
    private PacketHeader header;
    private PacketHandler handler;
    private Credentials decoder;

    private long lastActive = Clock.now();

    /**
     * These counters are static, so every SocketReader instance shares the byte total and the
     * threshold.
     */
    private static long totalBytes = 0;
    private static long rateThreshold = 100;

    public SocketReader(final PacketHandler handler) {
        this.handler = handler;
        readingType = true;
        buffer = ByteBuffer.allocate(100);
        // A limit of 1 makes the first read fetch only the type byte.
        prepareBuffer(1);
    }

    public final boolean isHandlerReady() {
        return handler.isWritable();
    }

    public final int readFrom(final SocketChannel channel) throws IOException {
        int bytesRead = 0;

        if (buffer.hasRemaining()) {
            // The read may return fewer bytes than remain; the state advances only once the buffer
            // is full, across as many calls as that takes.
            bytesRead = channel.read(buffer);
            if (bytesRead == -1) {
                throw new IOException("Got EOF from " + channel.socket().toString() + ", buf: " + PacketIo.describe(buffer, 100));
            }

            if (bytesRead > 0) {
                lastActive = Clock.now();
            }

            totalBytes += bytesRead;
            if (totalBytes > rateThreshold) {
                // The threshold doubles whenever the running total passes it: 100, 200, 400 and so
                // on.
                rateThreshold <<= 1;
            }
        }

        if (!buffer.hasRemaining()) {
            buffer.flip();

            if (readingType) {
                final byte messageType = buffer.get();
                if (messageType == -3) {
                    // keep-alive byte, nothing follows
                    prepareBuffer(1);
                } else {
                    // first byte of a 17-byte header; keep it and read the rest
                    prepareBuffer(17);
                    // put moves the position to 1, so later reads fill the remaining 16 bytes and
                    // the header parser sees all 17.
                    buffer.put(messageType);
                    readingType = false;
                }
            } else {
                if (header == null) {
                    // A bad XOR byte or version throws ChecksumException out of readFrom.
                    header = new PacketHeader(buffer);
                    // A zero-length payload leaves the buffer already full, so the next readFrom
                    // call handles it without reading; a length above the current capacity
                    // allocates a new buffer.
                    prepareBuffer(header.getLength());
                } else {
                    // Throws ChecksumException if the payload's Adler-32 value differs from the
                    // one in the header.
                    header.verifyChecksum(buffer);

                    if (header.isEncoded()) {
                        // The sequence number is the id passed to decoding, matching the sequence
                        // SocketWriter passes to its encoder.
                        final ByteBuffer decodedPayload = decoder.decode(buffer, new int[] { header.getSeqNum()});
                        handler.handlePacket(header, decodedPayload, channel.socket().getRemoteSocketAddress());
                    } else {
                        handler.handlePacket(header, buffer, channel.socket().getRemoteSocketAddress());
                    }

                    // The state returns to the type byte, and the buffer that was handed to the
                    // handler is cleared and reused for the next frame.
                    header = null;
                    prepareBuffer(1);
                    readingType = true;
                }
            }
        }
        return bytesRead;
    }

    private void prepareBuffer(int nextReceiveLen) {
        // The buffer is reused, limited to the wanted size, when it is large enough; otherwise a
        // buffer of exactly that size is allocated and kept.
        if (buffer.capacity() < nextReceiveLen) {
            buffer = ByteBuffer.allocate(nextReceiveLen);
        } else {
            buffer.clear();
            buffer.limit(nextReceiveLen);
        }
    }

    public final void setDecoder(final Credentials decoder) {
        // A decoder may be set once, or set again to an equal one.
        assert (this.decoder == null) || this.decoder.equals(decoder);
        this.decoder = decoder;
    }

    public final long getLastActive() {
        return lastActive;
    }

}
