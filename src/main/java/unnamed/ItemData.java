/*
 * Payload of type 23 that carries a name, raw bytes and a long. After the base payload data it
 * writes a length-prefixed UTF-8 name, an int count followed by the bytes, and eight bytes for the
 * long. accept passes the whole object to an ItemDataHandler.
 */
package unnamed;

import java.nio.ByteBuffer;

// one downloaded item: its path, its content and its last-modified time
public final class ItemData extends Payload {
    public static final byte TYPE = 23;
    private final String name;
    private final byte[] content;
    private final long metadata;

    public ItemData(final String name, final byte[] content, final long metadata) {
        this.name = name;
        this.content = content;
        this.metadata = metadata;
    }

    public ItemData(final ByteBuffer in) {
        super(in);
        name = PacketIo.readString(in);
        // A negative count throws NegativeArraySizeException, and a count beyond the remaining
        // bytes makes get throw BufferUnderflowException.
        content = new byte[in.getInt()];
        in.get(content);
        metadata = in.getLong();
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the internal array itself, so changes made by the caller show up in this item.
     */
    public byte[] getContent() {
        return content;
    }

    public long getMetadata() {
        return metadata;
    }

    @Override
    public void write(final ByteBuffer out) {
        super.write(out);
        PacketIo.writeString(name, out);
        out.putInt(content.length);
        out.put(content);
        out.putLong(metadata);
    }

    /**
     * The listener must implement ItemDataHandler, or a ClassCastException follows.
     */
    @Override
    public void accept(final Object listener) {
        ((ItemDataHandler) listener).addItem(this);
    }

    @Override
    public byte getType() {
        return TYPE;
    }
}
