/*
 * Pairs one outgoing message with the target that gets its replies and the sequence number used to
 * match those replies to it.
 */
package unnamed;

public final class DispatchJob {
    public final BaseMessage payload;
    public final DispatchTarget dispatcher;
    public final short sequence;

    public DispatchJob(final BaseMessage payload, final DispatchTarget dispatcher, final short sequence) {
        this.payload = payload;
        this.dispatcher = dispatcher;
        this.sequence = sequence;
    }
}
