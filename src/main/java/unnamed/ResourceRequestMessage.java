/*
 * Message of type 21 that carries one length-prefixed path after the base data. Like
 * LoaderStartMessage, it keeps a caller-supplied code outside its body, uses the empty partition
 * key and is a control message. Unlike LoaderStartMessage, it reports itself as not persistent.
 */
package unnamed;

import java.nio.ByteBuffer;

// asks for one item at once; the server sends it on the start request's sequence
public final class ResourceRequestMessage extends BaseMessage {
    private final byte code;
    private final String path;

    /**
     * A null path is written as length -1 and read back as null.
     */
    public ResourceRequestMessage(final byte code, final String path) {
        this.code = code;
        this.path = path;
    }

    public ResourceRequestMessage(final byte code, final ByteBuffer in) {
        super(in);
        this.code = code;
        // Read after super(in), matching the order write uses after super.write.
        path = PacketIo.readString(in);
    }

    public String getPath() {
        return path;
    }

    @Override
    public void write(final ByteBuffer out) {
        super.write(out);
        PacketIo.writeString(path, out);
    }

    @Override
    public byte getType() {
        return 21;
    }

    @Override
    public PartitionKey getPartitionKey() {
        return PartitionKey.EMPTY;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isControl() {
        return true;
    }

    @Override
    public byte getCode() {
        return code;
    }
}
