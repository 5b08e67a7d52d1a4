/*
 * Runs a SocketWriter and a SocketReader over a real loopback socket pair to check how packets are
 * framed on the wire. The first test checks that the plain connect packet arrives before the
 * encoded request. The second test checks that one flipped bit makes the reader throw
 * ChecksumException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;

public class FramingTest {
    private final List<PacketHeader> headers = new ArrayList<PacketHeader>();
    private final List<ByteBuffer> payloads = new ArrayList<ByteBuffer>();
    /**
     * Records every header and copies each payload's remaining bytes into its own flipped buffer,
     * so the recorded copy does not share the reader's buffer.
     */
    private final SocketReader reader = new SocketReader(new PacketHandler() {
        public void handlePacket(final PacketHeader header, final ByteBuffer payload, final SocketAddress address) {
            headers.add(header);
            payloads.add(ByteBuffer.allocate(payload.remaining()).put(payload).flip());
        }

        public boolean isWritable() {
            return true;
        }
    });

    @Test
    public void controlMessageArrivesDecodedAfterTheConnect() throws Exception {
        final SocketChannel[] sockets = connectedPair();
        writer().writeTo(sockets[0]);

        // Calls readFrom until the handler has recorded a header.
        while (headers.isEmpty()) {
            reader.readFrom(sockets[1]);
        }
        assertEquals(-8, headers.get(0).getTag());
        assertFalse(headers.get(0).isEncoded());
        final ByteBuffer connect = payloads.get(0);
        // The connect payload starts with its tag byte, -8. Decrypting the rest with the shared
        // password gives the handshake, and the reader needs that handshake as its decoder before
        // it can read the encoded request.
        assertEquals(-8, connect.get());
        final ByteBuffer handshake = new Encryptor("secret").decrypt(connect);
        new Credentials(handshake);
        reader.setDecoder(new Credentials(handshake));

        while (headers.size() < 2) {
            reader.readFrom(sockets[1]);
        }
        assertTrue(headers.get(1).isEncoded());
        assertEquals(1, headers.get(1).getSeqNum());
        assertEquals("a/B.class", new ResourceRequestMessage((byte) 0, payloads.get(1)).getPath());
    }

    @Test(expected = ChecksumException.class)
    public void payloadAlteredOnTheWayFailsItsChecksum() throws Exception {
        final SocketChannel[] sent = connectedPair();
        // writeTo returns the number of bytes it wrote, and that count sizes the buffer that
        // collects the same bytes from the other end.
        final ByteBuffer raw = ByteBuffer.allocate(writer().writeTo(sent[0]));
        while (raw.hasRemaining()) {
            sent[1].read(raw);
        }
        // The absolute put leaves the position at the end, so flip then covers every byte that was
        // read. Only the lowest bit of the byte at offset 30 changes.
        raw.put(30, (byte) (raw.get(30) ^ 1)).flip();

        final SocketChannel[] relayed = connectedPair();
        relayed[0].write(raw);
        // The altered stream is relayed through a new pair, and up to three reads are made, which
        // must end in ChecksumException.
        for (int piece = 0; piece < 3; piece++) {
            reader.readFrom(relayed[1]);
        }
    }

    private static SocketWriter writer() {
        final AtomicBoolean first = new AtomicBoolean(true);
        // The flag makes the connect source return a ConnectMessage only on its first call and
        // null after that, like DriverConnection.nextConnect.
        final SocketWriter writer = new SocketWriter(codec -> first.getAndSet(false) ? new ConnectMessage(new Encryptor("secret"), codec, "loader") : null);
        writer.enqueue(new DispatchJob(new ResourceRequestMessage((byte) 0, "a/B.class"), null, (short) 1));
        return writer;
    }

    private static SocketChannel[] connectedPair() throws Exception {
        // Binding to port 0 picks a free port. Try-with-resources closes only the listening
        // socket, so both connected channels stay open.
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            final SocketChannel client = SocketChannel.open(server.getLocalAddress());
            return new SocketChannel[] { client, server.accept() };
        }
    }
}
