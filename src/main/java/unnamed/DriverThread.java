/*
 * Runs one daemon thread that drives every registered connection through a single Selector. On
 * each pass it asks for write readiness only for connections whose writer has pending work, then
 * waits up to one second. It then lets readable connections read and writable ones write. An
 * IOException from one connection goes to that connection's failed method and the loop goes on.
 * The thread starts on the first register and ends, closing the selector, once no keys remain.
 */
package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class DriverThread extends Thread {

	private final Selector selector;

	public DriverThread(final String name) throws IOException {
		super(name);
		setDaemon(true);
		selector = Selector.open();
	}

	public final void setListener(final Thread.UncaughtExceptionHandler listener) {
		setUncaughtExceptionHandler(listener);
	}

	public final void register(final DriverConnection connection) throws IOException {
		connection.channel.register(selector, SelectionKey.OP_READ, connection);

		// Later registrations find the thread already running, so start is called only once.
		if (getState() == Thread.State.NEW) {
			start();
		}
	}

	public final void wakeup() {
		selector.wakeup();
	}

	public final void run() {
		try {
			// Keys stay in this set until they are cancelled and a select has run, so the loop
			// ends only after every connection has gone.
			while (!selector.keys().isEmpty()) {
				for (final SelectionKey key : selector.keys()) {
					final DriverConnection connection = (DriverConnection) key.attachment();
					if (key.isValid()) {
						key.interestOps(connection.writer.hasWork()
								? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
					}
				}

				// The timeout re-evaluates write interest every second, even when no wakeup
				// arrives.
				selector.select(1000);

				for (final SelectionKey key : selector.selectedKeys()) {
					final DriverConnection connection = (DriverConnection) key.attachment();
					try {
						if (key.isValid() && key.isReadable()) {
							// Keeps reading while bytes arrive and the handler can take more. It
							// stops on a read of zero or less, or when the handler reports it is
							// not ready.
							while (connection.reader.readFrom(connection.channel) > 0
									&& connection.reader.isHandlerReady()) {
								continue;
							}
						}
						if (key.isValid() && key.isWritable()) {
							connection.writer.writeTo(connection.channel);
						}
					} catch (final IOException e) {
						connection.failed(e);
					}
				}
				// The selector never removes handled keys itself; without this, they would be
				// processed again on the next pass.
				selector.selectedKeys().clear();
			}
			selector.close();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
