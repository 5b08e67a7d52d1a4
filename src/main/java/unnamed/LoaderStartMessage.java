/*
 * Message of type 20 that writes a compilation id byte, two ints, a string and a mode int after
 * the base data, and decodes the replies that come back for it. readPayload looks at the type of
 * the next payload and picks VersionInfo, ItemData or ErrorReply, leaving other types to the base
 * reader. It is persistent and a control message, with the empty partition key. write never writes
 * the code, so the reading constructor takes the code as a separate argument.
 */
package unnamed;

import java.nio.ByteBuffer;

// asks the loader server for the items that changed since the local version; the replies come on its sequence
public final class LoaderStartMessage extends BaseMessage {
    private final byte code;
    private final byte compilationId;
    private final int localVersion;
    private final int buildNumber;
    private final String sessionId;
    private final int mode;

    public LoaderStartMessage(final byte code, final byte compilationId, final int localVersion, final int buildNumber, final String sessionId, final int mode) {
        this.code = code;
        this.compilationId = compilationId;
        this.localVersion = localVersion;
        this.buildNumber = buildNumber;
        this.sessionId = sessionId;
        this.mode = mode;
    }

    public LoaderStartMessage(final byte code, final ByteBuffer in) {
        super(in);
        this.code = code;
        // Fields are read in exactly the order write puts them after the base data: byte, int,
        // int, string, int; any change must be made on both sides.
        compilationId = in.get();
        localVersion = in.getInt();
        buildNumber = in.getInt();
        sessionId = PacketIo.readString(in);
        mode = in.getInt();
    }

    public int getLocalVersion() {
        return localVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    @Override
    public void write(final ByteBuffer out) {
        super.write(out);
        out.put(compilationId);
        out.putInt(localVersion);
        out.putInt(buildNumber);
        PacketIo.writeString(sessionId, out);
        out.putInt(mode);
    }

    @Override
    public Payload readPayload(final ByteBuffer in) {
        // The cases are the TYPE constants 22, 23 and 24; a new reply type needs its own case
        // here, or it falls through to the base reader.
        switch (TypedMessage.peekType(in)) {
            case VersionInfo.TYPE:
                return new VersionInfo(in);
            case ItemData.TYPE:
                return new ItemData(in);
            case ErrorReply.TYPE:
                return new ErrorReply(in);
            default:
                return super.readPayload(in);
        }
    }

    @Override
    public byte getType() {
        // The type byte of this message; ResourceRequestMessage uses 21.
        return 20;
    }

    @Override
    public PartitionKey getPartitionKey() {
        return PartitionKey.EMPTY;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isControl() {
        return true;
    }

    @Override
    public byte getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Log text; a missing sessionId prints as null.
        return "loader start of compilation " + compilationId + ", local version " + localVersion + ", build " + buildNumber + ", session " + sessionId + ", mode " + mode;
    }
}
