/*
 * Keeps one TCP connection to a loader server and matches the replies to the requests sent over
 * it. The first send opens the channel by trying each configured update server in turn, and every
 * send numbers its message and queues it to the writer. Replies arrive through handlePacket, which
 * finds the job by sequence number and passes the decoded payload to that job's target. The job
 * map, the counter and the closed flag are guarded by the object's lock, while calls into targets
 * happen outside it. Both failed and close end the connection, and failed also reports the error
 * to every pending target.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DriverConnection implements ConnectSource, PacketHandler {

	private static final int DEFAULT_PORT = 443;
	private static final int CONNECT_TIMEOUT = 5000;

	private final HandshakeSession handshake;
	private final String name;
	private final DriverThread driver;
	private final byte code;
	final SocketWriter writer;
	final SocketReader reader;
	SocketChannel channel;

	private SocketEndpoint server;
	private final Map<Short, DispatchJob> jobs = new HashMap<Short, DispatchJob>();
	private short sequence;
	private boolean connectSent;
	private boolean closed;

	public DriverConnection(final HandshakeSession handshake, final String name,
			final DriverThread driver, final byte code) {
		this.handshake = handshake;
		this.name = name;
		this.driver = driver;
		this.code = code;
		writer = new SocketWriter(this);
		reader = new SocketReader(this);
	}

	public final void send(final BaseMessage message, final DispatchTarget dispatcher) {
		// Only the first send that finds no reachable server reports the error. Once closed is
		// set, open is skipped, and the synchronized block below then returns without telling the
		// target.
		if (channel == null && !closed && !open()) {
			closed = true;
			if (dispatcher != null) {
				dispatcher.dispatch(new Event(new ConnectionException("no loader server answered, tried "
						+ Arrays.toString(handshake.getUpdateServers()))));
			}
			return;
		}

		synchronized (this) {
			if (closed) {
				return;
			}
			// The counter is a short, so after 32767 it wraps to -32768. A job without a target is
			// queued but not stored in jobs, so handlePacket ignores any reply to it.
			final DispatchJob job = new DispatchJob(message, dispatcher, ++sequence);
			if (dispatcher != null) {
				jobs.put(job.sequence, job);
			}
			writer.enqueue(job);
		}
		driver.wakeup();
	}

	private synchronized boolean open() {
		if (channel != null || closed) {
			return true;
		}
		// All name lookups start before the first connect attempt. The endpoints are then tried in
		// order with a 5-second connect timeout, and the first one that connects is kept and
		// registered with the driver.
		final String[] servers = handshake.getUpdateServers();
		final SocketEndpoint[] endpoints = new SocketEndpoint[servers.length];
		for (int i = 0; i < servers.length; i++) {
			final String[] hostAndPort = servers[i].trim().split(":");
			endpoints[i] = new SocketEndpoint(new IpAddress(hostAndPort[0]),
					hostAndPort.length > 1 ? Integer.parseInt(hostAndPort[1]) : DEFAULT_PORT);
			endpoints[i].address.startLookup();
		}

		for (final SocketEndpoint endpoint : endpoints) {
			SocketChannel candidate = null;
			try {
				candidate = SocketChannel.open();
				candidate.socket().connect(new InetSocketAddress(endpoint.address.resolve(), endpoint.port), CONNECT_TIMEOUT);
				// Non-blocking mode is set only after the blocking connect, so the timeout still
				// applies to the connect itself.
				candidate.configureBlocking(false);
				channel = candidate;
				server = endpoint;
				driver.register(this);
				return true;
			} catch (final IOException e) {
				closeQuietly(candidate);
				channel = null;
			}
		}
		return false;
	}

	public final synchronized ConnectMessage nextConnect(final Credentials codec) {
		// Returns the connect message once per connection and null on every later call. The reader
		// is given the codec before the message is built.
		if (connectSent) {
			return null;
		}
		connectSent = true;
		reader.setDecoder(codec);
		return handshake.connect(codec, name);
	}

	public final void handlePacket(final PacketHeader header, final ByteBuffer encodedPayload, final SocketAddress addr) {
		final DispatchJob job;
		synchronized (this) {
			job = jobs.get(header.getSeqNum());
		}
		if (job == null) {
			return;
		}

		// Every packet for the job is decoded and passed on. A persistent payload keeps its job
		// until a packet marked last arrives.
		job.payload.readPayload(encodedPayload).accept(job.dispatcher);

		if (header.isLast() || !job.payload.isPersistent()) {
			synchronized (this) {
				jobs.remove(header.getSeqNum());
			}
			writer.releaseSlot();
			if (job.dispatcher instanceof PersistentDispatchTarget) {
				((PersistentDispatchTarget) job.dispatcher).setPersistent(false);
			}
		}
	}

	public final synchronized boolean isWritable() {
		return !closed;
	}

	public final void failed(final IOException e) {
		final List<DispatchJob> waiting;
		synchronized (this) {
			if (closed) {
				return;
			}
			// The pending jobs are copied and cleared under the lock, so each target hears of the
			// failure once, even if failed is called again.
			waiting = new ArrayList<DispatchJob>(jobs.values());
			jobs.clear();
		}
		close();

		for (final DispatchJob job : waiting) {
			job.dispatcher.dispatch(new Event(e));
		}
	}

	public final void close() {
		synchronized (this) {
			closed = true;
		}
		closeQuietly(channel);
		driver.wakeup();
	}

	private static void closeQuietly(final SocketChannel socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (final IOException e) {
				// closing anyway
			}
		}
	}

	public final byte getCode() {
		return code;
	}

	public final SocketEndpoint getServer() {
		return server;
	}

}
