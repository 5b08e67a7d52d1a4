/*
 * Abstract base for received message bodies; it adds an accept method taking a listener on top of
 * TypedMessage's type-byte handling.
 */
package unnamed;

import java.nio.ByteBuffer;

public abstract class Payload extends TypedMessage {

    public abstract void accept(final Object listener);

    public Payload(final ByteBuffer in) {
        super(in);
        assert in != null;
    }

    public Payload() {
        super();
    }

    @Override
    public void write(final ByteBuffer out) {
        super.write(out);
        assert out != null;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
