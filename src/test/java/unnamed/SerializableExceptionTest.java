/*
 * Checks what SerializableException keeps when it is written to a buffer and read back, and when a
 * plain exception is wrapped. A wrapped exception keeps its message and stack trace. Each cause
 * comes back as an exception whose message is the simple class name followed by the original
 * message. IntPairPacket keeps its type and both numbers. isInterrupted is true for an
 * interruption and for an exception caused by a timeout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;
import org.junit.Test;

public class SerializableExceptionTest {
    @Test
    public void writeThenDeserializeKeepsMessageTraceAndCause() {
        final SerializableException original = SerializableException.wrap(new IOException("disk full", new IllegalStateException("worn out")));
        final SerializableException copy = roundTrip(original);

        assertEquals("disk full", copy.getMessage());
        assertEquals(trace(original), trace(copy));
        // The first cause of the copy stands for the wrapped IOException itself, and the next
        // cause stands for that exception's own cause.
        assertEquals("IOException: disk full", copy.getCause().getMessage());
        assertEquals("IllegalStateException: worn out", copy.getCause().getCause().getMessage());
    }

    @Test
    public void intPairKeepsBothNumbersThroughTheWireAndWrap() {
        // Checks both paths, the wire round trip and wrap, on the same pair of numbers, 10 and 5.
        for (final SerializableException copy : new SerializableException[] { roundTrip(new IntPairPacket(10, 5)), SerializableException.wrap(new IntPairPacket(10, 5)) }) {
            assertTrue(copy instanceof IntPairPacket);
            assertEquals(10, ((IntPairPacket) copy).getFirst());
            assertEquals(5, ((IntPairPacket) copy).getSecond());
        }
    }

    @Test
    public void wrapOfAnInterruptionIsInterrupted() {
        assertTrue(SerializableException.wrap(new InterruptedException()).isInterrupted());
        assertFalse(SerializableException.wrap(new IOException("disk full")).isInterrupted());
        // A TimeoutException as the cause is enough to count as interrupted.
        assertTrue(SerializableException.wrap(new IOException("read failed", new TimeoutException())).isInterrupted());
    }

    /**
     * Compares frames by class, method and line only, leaving out file names.
     */
    private static String trace(final Throwable thrown) {
        final StringBuilder sb = new StringBuilder();
        for (final StackTraceElement element : thrown.getStackTrace()) {
            sb.append(element.getClassName()).append('.').append(element.getMethodName()).append(':').append(element.getLineNumber()).append('\n');
        }
        return sb.toString();
    }

    private static SerializableException roundTrip(final SerializableException exception) {
        // A 64 KiB buffer is filled, then flipped, so deserialize reads from the start up to the
        // last byte written.
        final ByteBuffer buffer = ByteBuffer.allocate(65536);
        exception.write(buffer);
        buffer.flip();
        return SerializableException.deserialize(buffer);
    }
}
