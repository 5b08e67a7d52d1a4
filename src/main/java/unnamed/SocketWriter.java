/*
 * Batches queued DispatchJobs into a single output buffer and writes it to a SocketChannel.
 * enqueue and pollMessage share the queue under the ConnectSource lock; the other methods use
 * outBuffer without locking. Each job becomes a 17-byte PacketHeader followed by its payload.
 * Control messages pass through a BufferedEncoder first, and any ConnectMessage the lock supplies
 * is framed ahead of them. When nothing is buffered and over 20000 Clock units have passed since
 * the last write, a single -3 keep-alive byte is sent, which SocketReader skips.
 */
package unnamed;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketWriter {
    private static final Logger LOG = LoggerFactory.getLogger(SocketWriter.class);
    private LinkedList queue;

    /**
     * Counts sent jobs that had a dispatcher; writeTo increments it and releaseSlot decrements it.
     */
    private long pending;

    private ConnectSource lock;

    private long lastFlush = Clock.now();

    private ByteBuffer outBuffer;

    private BufferedEncoder encoder;

    public SocketWriter(final ConnectSource lock) {
        this.lock = lock;
        pending = 0;
        this.queue = new LinkedList();
        outBuffer = ByteBuffer.allocate(1400);
        // outBuffer rests in read mode, with unsent data from position 0 to the limit, so a limit
        // of 0 means empty.
        outBuffer.limit(0);
    }

    public final boolean hasPending() {
        // True while jobs are queued or unsent bytes remain.
        return !(queue.isEmpty() && !outBuffer.hasRemaining());
    }

    public final boolean hasWork() {
        return hasPending() || isIdle();
    }

    public final boolean isIdle() {
        // Idle only when nothing is unsent and more than 20000 has elapsed on Clock since the last
        // write that sent bytes.
        return !outBuffer.hasRemaining() && (Clock.now() - lastFlush > 20000);
    }

    public final void writePing() {
        assert outBuffer.remaining() == 0;
        // With nothing remaining, compact sets the position to 0; the keep-alive byte goes at
        // index 0, and the buffer is flipped by hand to expose just that byte.
        outBuffer.compact();
        outBuffer.put((byte) -3);
        outBuffer.limit(outBuffer.position());
        outBuffer.position(0);
    }

    private DispatchJob pollMessage() {
        DispatchJob result = null;
        synchronized (lock) {
            result = (DispatchJob) queue.poll();

        }
        return result;
    }

    private void encodeMessage(final DispatchJob job) {
        final BaseMessage msg = job.payload;

        // Only control messages go through the encoder and set the header's encoded flag.
        final boolean encoded = msg.isControl();
        if (encoded) {
            if (encoder == null) {
                encoder = new BufferedEncoder(Credentials.defaults());
            }

            // A pending ConnectMessage is framed first, by recursion and unencoded, so it precedes
            // this message in the buffer.
            final ConnectMessage connect = lock.nextConnect(encoder.codec);
            if (connect != null) {
                encodeMessage(new DispatchJob(connect, null, (short) 0));
            }
        }

        // compact moves unsent bytes to the front and leaves the position after them, so this
        // frame is appended.
        outBuffer.compact();

        int startPosition = outBuffer.position();

        if (encoded) {
            assert encoder != null;
            encoder.encode(msg, job.sequence);
        }

        // writePayload leaves the position at the payload start and the limit at its end, which is
        // the range PacketHeader measures.
        writePayload(encoded ? encoder : msg);

        final PacketHeader header = new PacketHeader(msg, job.sequence, job.dispatcher != null, BaseMessage.isDefault(), encoded, outBuffer);

        // The position goes back to the 17-byte gap reserved before the payload, which
        // header.write fills exactly.
        outBuffer.position(startPosition);

        header.write(outBuffer);

        // Position 0, with the limit at this payload's end, puts the buffer back in read mode
        // covering every unsent frame.
        outBuffer.position(0);

        if (header.getLength() > 1000000000) {
            LOG.warn("Large ping encountered, size: " + header.getLength() + ", ping: " + header.getTag());
        }
    }

    public final void enqueue(final DispatchJob msg) {
        synchronized (lock) {
            queue.add(msg);
        }
    }

    //supports overflowing payloads; leaves room for the 17-byte header in front
    private void writePayload(final BufferWritable payload) {
        // On overflow the buffer grows with its bytes and position kept, and the whole payload is
        // rewritten from startPosition plus 17, over any partial attempt.
        final int startPosition = outBuffer.position();

        boolean written = false;
        while (!written) {
            try {
                if (outBuffer.remaining() < 17) {
                    outBuffer = grow(outBuffer);
                }
                outBuffer.position(startPosition + 17);

                payload.write(outBuffer);
                // The limit marks the payload end, and the position returns to its start.
                outBuffer.limit(outBuffer.position());
                outBuffer.position(startPosition + 17);

                written = true;
            } catch (BufferOverflowException ex) {
                outBuffer = grow(outBuffer);
            }
        }

    }

    private ByteBuffer grow(ByteBuffer prev) {
        // Capacity grows fourfold until it exceeds 500000, then doubles; for example, 1400 becomes
        // 5600.
        ByteBuffer resized = ByteBuffer.allocate(outBuffer.capacity() > 500000 ? outBuffer.capacity() << 1 : outBuffer.capacity() << 2);
        final int prevPosition = prev.position();
        prev.position(0);
        resized.put(prev);

        // put advances resized past the copied bytes, so the position is restored to prev's write
        // point.
        resized.position(prevPosition);

        return resized;
    }

    public final void releaseSlot() {
        --pending;
    }

    public final int writeTo(final SocketChannel channel) throws IOException {
        // Jobs keep being encoded while the buffer is empty or its unsent data ends below 1400
        // bytes, so small frames share one write. A keep-alive is added only when the queue is
        // empty and the writer is idle.
        while (!outBuffer.hasRemaining() || (outBuffer.limit() < 1400)) {
            final DispatchJob job = pollMessage();
            if (job != null) {
                encodeMessage(job);
                if (job.dispatcher != null) {
                    ++pending;
                }
            } else if (isIdle()) {
                writePing();
                break;
            } else {
                break;
            }
        }

        // write may send only part of the data; the rest stays between position and limit for the
        // next call.
        final int writtenBytes = channel.write(outBuffer);
        if (writtenBytes != 0) {
            lastFlush = Clock.now();
        }
        return writtenBytes;
    }
}
