/*
 * An IOException that carries only a message, with no cause attached.
 */
package unnamed;

import java.io.IOException;

public class ConnectionException extends IOException {
    public ConnectionException(final String message) {
        super(message);
    }
}
