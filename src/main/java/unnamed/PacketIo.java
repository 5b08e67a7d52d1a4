/*
 * Static helpers for the wire format. A string is an int byte count followed by UTF-8 bytes, with
 * -1 marking null. There is also a variant without a length prefix, and hex dumps of buffer
 * ranges.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class PacketIo {
    private PacketIo() {
    }

    public static void writeString(final String value, final ByteBuffer out) {
        if (value == null) {
            out.putInt(-1);
        } else {
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            out.putInt(bytes.length);
            out.put(bytes);
        }
    }

    public static String readString(final ByteBuffer in) {
        final int length = in.getInt();
        // Any negative length reads as null, not only -1.
        if (length < 0) {
            return null;
        }
        // A length larger than what remains throws BufferUnderflowException.
        final byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // no length: the string runs to the end of the buffer
    public static void appendString(final String value, final ByteBuffer out) {
        out.put(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String hexDump(final ByteBuffer data) {
        // Dumps from position to limit, two lowercase hex digits per byte.
        return hex(data, data.position(), data.limit());
    }

    public static String describe(final ByteBuffer data, final int max) {
        // Shows the buffer state plus up to max bytes just before the position, the ones most
        // recently read or written. Example: position 10 with max 4 dumps bytes 6 to 9.
        return data + " " + hex(data, Math.max(0, data.position() - max), data.position());
    }

    /**
     * Uses absolute get, so the buffer's position stays where it was.
     */
    private static String hex(final ByteBuffer data, final int from, final int to) {
        final StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; ++i) {
            sb.append(String.format("%02x", data.get(i)));
        }
        return sb.toString();
    }
}
