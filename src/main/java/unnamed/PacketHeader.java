/*
 * Fixed 17-byte frame header: version, flags, sequence number, code, partition key, tag, payload
 * length and an Adler-32 payload checksum, followed by one XOR byte over the first 16 bytes. The
 * sending constructor takes its fields from a BaseMessage and the already written payload. The
 * parsing constructor reads the fields back and checks the XOR byte and the version.
 * verifyChecksum is called later, once getLength payload bytes have arrived, to check the Adler-32
 * value.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.zip.Adler32;

public class PacketHeader implements Cloneable {
    private final byte version;
    private final byte flags;
    private final short seqNum;
    private final byte code;
    private final PartitionKey partitionKey;
    private final byte tag;
    private final int length;
    private final int checksum;

    public PacketHeader(final BaseMessage message, final short seqNum, final boolean callback, final boolean isAck, final boolean encoded, final ByteBuffer payload) {
        final PartitionKey key = message.getPartitionKey();
        assert key != null;

        version = (byte) 0xfe; //-2 on signed byte
        byte flags = 0;
        message.isPersistent();
        if (isAck) {
            flags |= 0x04;
        }
        // This is an identity comparison, so only the shared EMPTY instance sets 0x08; a key that
        // holds 0 but is another instance does not.
        if (key == PartitionKey.EMPTY) {
            flags |= 0x08;
        }
        if (callback) {
            flags |= 0x10;
        }

        if (encoded) {
            flags |= 0x02;
        }

        this.flags = flags;
        this.seqNum = seqNum;

        this.code = message.getCode();
        this.partitionKey = key;
        this.tag = message.getType();
        // length and checksum cover the bytes from payload's position to its limit; in
        // SocketWriter that range is exactly the payload written after the 17 reserved header
        // bytes.
        this.length = payload.remaining();
        // computeAdler32 reads the length field, so length must be assigned before this call.
        this.checksum = computeAdler32(payload.slice());
    }

    public PacketHeader(final ByteBuffer in) throws ChecksumException {
        // The slice is taken before any reads, so computeChecksum starts at the header's first
        // byte.
        final ByteBuffer checksumData = in.slice();
        this.version = in.get();
        this.flags = in.get();
        this.seqNum = in.getShort();
        this.code = in.get();
        // The two key bytes are always consumed to keep the later field offsets aligned, even when
        // flag 0x08 replaces the key with EMPTY.
        final PartitionKey parsedKey = new PartitionKey(in);
        if ((this.flags & 0x08) == 0x08) {
            this.partitionKey = PartitionKey.EMPTY;
        } else {
            this.partitionKey = parsedKey;
        }

        this.tag = in.get();
        this.length = in.getInt();
        this.checksum = in.getInt();

        final byte chks = computeChecksum(checksumData);
        // The 17th byte must equal the XOR of the first 16 and the version must be 0xfe; otherwise
        // the header is rejected.
        if ((chks != in.get()) || (version != (byte) 0xfe)) {
            throw new ChecksumException(in);
        }
    }

    // xor over the 16 header bytes preceding the header checksum
    private static byte computeChecksum(final ByteBuffer data) {
        // The XOR is seeded with 179 rather than 0, so sixteen zero bytes yield 179.
        byte result = (byte) 179;
        for (int i = 0; i < 16; ++i) {
             result = (byte) (result ^ data.get());
        }

        return result;
    }

    public final void write(final ByteBuffer out) {
        // The slice marks where the header starts, so the XOR byte appended last covers exactly
        // the 16 bytes put before it.
        final ByteBuffer checksumData = out.slice();
        out.put(version);
        out.put(flags);
        out.putShort(seqNum);
        out.put(code);
        partitionKey.write(out);
        out.put(tag);
        out.putInt(length);
        out.putInt(checksum);
        out.put(computeChecksum(checksumData));
    }

    public final int getLength() {
        return length;
    }

    public final void verifyChecksum(final ByteBuffer payload) throws ChecksumException {
        final int check = computeAdler32(payload);
        if (check != checksum) {
            throw new ChecksumException(payload);
        }
    }

    private int computeAdler32(ByteBuffer payload) {
        final Adler32 adler = new Adler32(); // must re-create each time or the checksum will continue with accumulated state
        if (payload.hasArray()) {
            // Heap buffers are read in place from the backing array starting at arrayOffset plus
            // position. The field length, not remaining, bounds the range, so the buffer must hold
            // at least length bytes.
            final int offset = payload.arrayOffset() + payload.position();
            adler.update(payload.array(), offset, length);
        } else {
            // Other buffers are copied through a slice, which leaves the caller's position
            // unchanged.
            final byte[] flat = new byte[length];
            payload.slice().get(flat);
            adler.update(flat);
        }
        // getValue returns the unsigned 32-bit sum in a long; the cast keeps the same 32 bits as
        // the int stored in the header.
        return (int) adler.getValue();
    }

    public final PartitionKey getPartitionKey() {
        return partitionKey;
    }

    public final short getSeqNum() {
        return seqNum;
    }

    /**
     * Tests bit 0x10, which the sending constructor sets from its callback argument.
     */
    public final boolean isLast() {
        return (flags & 0x10) == 0x10;
    }

    public final boolean isPing() {
        return (tag == -7);
    }

    public final byte getTag() {
        return tag;
    }


    public final boolean isEncoded() {
        return (flags & 0x02) == 0x02;
    }

    public String toString() {
        return flags + "-" + code + "-" + tag + " part:" + partitionKey + " len: " + length + ", seqnum: " + seqNum;
    }
}
