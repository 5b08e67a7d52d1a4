/*
 * A checked exception that wraps a cause and can turn itself into an unchecked RuntimeException
 * with a message.
 */
package unnamed;

public class Event extends Exception {
    public Event(final Throwable cause) {
        super(cause);
    }

    public RuntimeException toThrowable(final String message) {
        return new RuntimeException(message, this);
    }
}
