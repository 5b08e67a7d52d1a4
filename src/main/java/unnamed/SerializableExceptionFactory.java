/*
 * Maps type id 1 to IntPairPacket and any other id to a plain SerializableException, so records of
 * unknown types still parse.
 */
package unnamed;

public final class SerializableExceptionFactory extends PacketFactoryBase {
    @Override
    public SerializableException create(final short typeId) {
        if (typeId == IntPairPacket.TYPE_ID) {
            return new IntPairPacket();
        }
        return new SerializableException();
    }
}
