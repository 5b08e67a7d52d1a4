/*
 * Exception that writes its message, interrupted flag, stack trace, cause chain and
 * subclass-specific custom data into a ByteBuffer, and reads the same layout back. wrap turns any
 * Throwable into an instance. Another SerializableException is rebuilt through FACTORY by its type
 * id and hands over its custom data; any other Throwable is wrapped generically. Causes of other
 * types are converted during write, so the whole chain goes out in one format. isTransient and
 * isInterrupted classify failures such as interrupts, closed channels and timeouts.
 */
package unnamed;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializableException extends Exception implements BufferWritable, Cloneable {
    private static final Logger LOG = LoggerFactory.getLogger(SerializableException.class);

    /**
     * Used by wrap to create a blank instance with a given type id, and by read and deserialize to
     * parse an exception from a buffer.
     */
    public static final PacketFactoryBase FACTORY = new SerializableExceptionFactory();
    private String message;
    private boolean interrupted;

    public SerializableException() {
        super();

    }

    private SerializableException(final String message, final Throwable cause) {
        // The interrupted flag is derived by scanning the cause chain with isTransient.
        this(message, isTransient(cause), cause);
    }

    private SerializableException(final String message, final boolean interrupted, final Throwable cause) {
        super(null, cause); //to enable the cause to stay accessible, we have to pass it into the base ctor, otherwise we couldn't chain up SerializableExceptions
        this.message = message;
        this.interrupted = interrupted;
    }

    private SerializableException(final Throwable cause) {
        this((cause == null) ? null : cause.getMessage(), cause);
    }

    public static SerializableException wrap(final Throwable cause) {
        SerializableException wrap;

        // A SerializableException is rebuilt as a new instance of its own type id, with the
        // original kept as its cause.
        if (cause instanceof SerializableException) {
            SerializableException orig = (SerializableException) cause;
            wrap = FACTORY.create(orig.getTypeId());
            assert wrap != null : "factory not properly registered for " + orig.getTypeId();
            assert wrap.getTypeId() == orig.getTypeId() : wrap.getTypeId() + ", " + orig.getTypeId();
            wrap.interrupted = orig.interrupted;
            wrap.message = orig.message;
            wrap.initCause(orig);
            // Custom data is moved by having the original write it and the copy consume it in
            // skipCustomData, which subclasses can override to read it.
            orig.transferState(wrap);
        } else {
            wrap = new SerializableException(cause);
        }
        return wrap;
    }

    private void transferState(final SerializableException dest) {
        // The buffer starts at 16 bytes and grows eightfold on each overflow (16, 128, 1024), with
        // writeCustomData retried from the start in the fresh buffer.
        ByteBuffer customBuf = ByteBuffer.allocate(16);
        boolean written = false;
        while (!written) {
            try {
                writeCustomData(customBuf);
                written = true;
            } catch (BufferOverflowException ex) {
                customBuf = ByteBuffer.allocate(customBuf.capacity() << 3);
            }
        }
        customBuf.flip();
        // After flip, remaining equals the number of custom bytes written; the base skipCustomData
        // skips them and warns if there are any.
        dest.skipCustomData(customBuf, customBuf.remaining());
    }

    @Override
    public String getMessage() {
        // The method falls back from this instance's message to the cause's message, and then to
        // an empty string.
        if (message != null) {
            return message;
        }
        if (getCause() != null) {
            return getCause().getMessage();
        }
        return "";
    }

    public final boolean isInterrupted() {
        // Walks the cause chain. It returns true at the first link whose interrupted flag is set.
        // At the end of the chain, or at a link that is its own cause, it returns that link's
        // flag. At the first cause of another type, it defers to isTransient on that cause.
        for (SerializableException s = this; ;s = (SerializableException) s.getCause()) {
            if (s.interrupted) {
                return true;
            }

            if (s == s.getCause() || s.getCause() == null) {
                return s.interrupted;
            }

            if (!(s.getCause() instanceof SerializableException)) {
                return isTransient(s.getCause());
            }
        }
    }

    /**
     * -1 marks the base type; subclasses override this to give their own serialized id.
     */
    public short getTypeId() {
        return -1;
    }

    //split for customizing in derived classes
    protected void skipCustomData(final ByteBuffer data, final int customLen) {
        // The base class cannot interpret the custom bytes, so it advances past them and logs a
        // warning.
        if (customLen > 0) {
            data.position(data.position() + customLen);
            LOG.warn("Could not read custom data of len " + customLen + " in " + this);
        }
    }

    /**
     * The base class writes nothing here; subclasses put extra state here and read it back in
     * skipCustomData.
     */
    protected void writeCustomData(final ByteBuffer data) {

    }

    /**
     * Layout: a short type id, then a flag byte (0x01 cause, 0x02 message, 0x04 interrupted), then
     * the optional message. Next come a short frame count and, for each frame, its class, method,
     * file and an int line. The cause follows, written recursively, then an int length prefix and
     * the custom data.
     */
    public final void write(final ByteBuffer out) {
        out.putShort(getTypeId());

        byte flags = 0;
        Throwable cause = getCause();

        SerializableException serializableCause = null;

        // A self-cause is not written. A cause of another type becomes a generic instance carrying
        // its class name, message, stack trace and interrupted state, with its own cause attached
        // for conversion on the next recursion.
        if ((cause != this) && (cause != null)) {
            if (cause instanceof SerializableException) {
                serializableCause = (SerializableException) cause;
            } else {
                serializableCause = new SerializableException(cause.getClass().getSimpleName() + ": " + cause.getMessage(), isTransient(cause), cause.getCause());
                serializableCause.setStackTrace(cause.getStackTrace());
            }
        }

        if (getCause() != null) {
            flags |= 0x01;
        }

        if (message != null) {
            flags |= 0x02;
        }

        if (interrupted) {
            flags |= 0x04;
        }

        out.put(flags);

        if (message != null) {
            PacketIo.writeString(message, out);
        }

        final StackTraceElement[] trace = getStackTrace();
        out.putShort((short) trace.length);
        for (int i = 0; i < trace.length; ++i) {
            PacketIo.writeString(trace[i].getClassName(), out);
            PacketIo.writeString(trace[i].getMethodName(), out);
            PacketIo.writeString(trace[i].getFileName(), out);
            out.putInt(trace[i].getLineNumber());
        }

        if (serializableCause != null) {
            serializableCause.write(out);
        }

        // The length slot is reserved first and filled in afterwards with an indexed putInt. The
        // value counts the 4 prefix bytes, so an exception with no custom data records 4.
        final int position = out.position();
        out.putInt(0);
        writeCustomData(out);
        final int customLen = out.position() - position;
        out.putInt(position, customLen);
    }

    /**
     * A mismatched type id only logs a warning; the fields are still read into this instance.
     */
    public final void read(final ByteBuffer in) {
        final short typeId = in.getShort();
        if (typeId != getTypeId()) {
            LOG.warn("Exception of type " + typeId + " not found, falling back to generic SerializableException");
        }

        final byte flags = in.get();

        if ((flags & 0x02) == 0x02) {
            message = PacketIo.readString(in);
        }

        interrupted = ((flags & 0x04) == 0x04);

        // Rebuilds the stack trace from the same per-frame fields that write produced.
        final StackTraceElement[] trace = new StackTraceElement[in.getShort()];
        for (int i = 0; i < trace.length; ++i) {
            final String className = PacketIo.readString(in);
            final String methodName = PacketIo.readString(in);
            final String fileName = PacketIo.readString(in);
            final int lineNumber = in.getInt();
            trace[i] = new StackTraceElement(className, methodName, fileName, lineNumber);
        }

        setStackTrace(trace);

        if ((flags & 0x01) == 0x01) {
            try {
                // The cause is parsed recursively through FACTORY; an IllegalStateException from
                // that step is rethrown with this class's name.
                initCause(FACTORY.parse(in));
            } catch (IllegalStateException ex) {
                throw new IllegalStateException("Could not init cause of " + getClass(), ex);
            }
        }

        final int position = in.position();
        final int originalLimit = in.limit();
        final int customLen = in.getInt();
        // The limit is narrowed to the custom block so skipCustomData cannot read past it.
        // customLen includes its own 4-byte prefix, so a stored 12 leaves 8 data bytes.
        in.limit(position + customLen);
        skipCustomData(in, customLen - 4);

        assert in.position() == position + customLen;
        // Position and limit are then forced to the block's end and the original limit, whatever a
        // subclass consumed.
        in.position(position + customLen);
        in.limit(originalLimit);
    }

    public static SerializableException deserialize(final ByteBuffer in) {
        return FACTORY.parse(in);
    }

    /**
     * Walks the cause chain and returns true at the first link that is one of the listed
     * interrupt, channel, connection, checksum, event, timeout or memory types, or whose message
     * contains one of the fixed markers.
     */
    private static boolean isTransient(final Throwable cause) {
        for (Throwable t = cause; t != null; t = t.getCause()) {
            final String message = t.getMessage();
            if (t instanceof InterruptedException) {
                return true;
            }
            if (t instanceof ClosedByInterruptException) {
                return true;
            }
            if (t instanceof ClosedChannelException) {
                return true;
            }
            if (t instanceof ThreadDeath) {
                return true;
            }
            if (t instanceof ConnectionException) {
                return true;
            }
            if (t instanceof ChecksumException) {
                return true;
            }
            if (t instanceof Event) {
                return true;
            }
            if (t instanceof TimeoutException) {
                return true;
            }
            if (t instanceof OutOfMemoryError) {
                return true;
            }

            if (message != null) {
                if (message.contains("DbState.CLOSED") || message.contains("non-open Environment") || message.contains("Lock expired") || message.contains("A transaction was not supplied when opening")) {
                    return true;
                }
                continue;
            } else if (t == t.getCause()) {
                return false;
            }
        }
        return false;
    }
}
