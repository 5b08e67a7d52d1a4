/*
 * Thin facade over one DriverConnection. start sends a LoaderStartMessage whose replies go to the
 * given handler, and requestResource sends a ResourceRequestMessage with no handler. close and
 * getServer delegate straight to the connection. Both messages are stamped with the connection's
 * current code.
 */
package unnamed;

public final class LoaderSession {

	private final DriverConnection connection;

	public LoaderSession(final DriverConnection connection) {
		this.connection = connection;
	}

	public final void start(final DispatchTarget handler, final byte compilationId,
			final int localVersion, final int buildNumber, final String sessionId, final int mode) {
		connection.send(new LoaderStartMessage(connection.getCode(), compilationId,
				localVersion, buildNumber, sessionId, mode), handler);
	}

	public final void requestResource(final String path) {
		// A null handler is passed, so no listener is attached for this message.
		connection.send(new ResourceRequestMessage(connection.getCode(), path), null);
	}

	public final void close() {
		connection.close();
	}

	public final SocketEndpoint getServer() {
		return connection.getServer();
	}

}
