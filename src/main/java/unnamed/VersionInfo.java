/*
 * Payload of type 22 that holds two ints and a string array. After the base data it writes the two
 * ints, then a count with -1 meaning null, then each string with its length prefix. accept passes
 * the three values to an ExtendedHandler.
 */
package unnamed;

import java.nio.ByteBuffer;

// the remote version, the number of items to download and the changed items (null: all of them)
public final class VersionInfo extends Payload {
    public static final byte TYPE = 22;
    private final int version;
    private final int items;
    private final String[] list;

    public VersionInfo(final int version, final int items, final String[] list) {
        this.version = version;
        this.items = items;
        this.list = list;
    }

    public VersionInfo(final ByteBuffer in) {
        super(in);
        version = in.getInt();
        items = in.getInt();
        final int count = in.getInt();
        // Any negative count gives a null list, and the loop then does nothing because 0 is not
        // below the count. Example: count 2 reads two strings, while count -1 leaves list null.
        list = count < 0 ? null : new String[count];
        for (int i = 0; i < count; ++i) {
            list[i] = PacketIo.readString(in);
        }
    }

    @Override
    public void write(final ByteBuffer out) {
        super.write(out);
        out.putInt(version);
        out.putInt(items);
        out.putInt(list == null ? -1 : list.length);
        if (list != null) {
            for (final String item : list) {
                // Null entries survive the round trip as length -1.
                PacketIo.writeString(item, out);
            }
        }
    }

    /**
     * The listener must implement ExtendedHandler, or a ClassCastException follows; the handler
     * receives the array itself, not a copy.
     */
    @Override
    public void accept(final Object listener) {
        ((ExtendedHandler) listener).onVersionInfo(version, items, list);
    }

    @Override
    public byte getType() {
        return TYPE;
    }
}
