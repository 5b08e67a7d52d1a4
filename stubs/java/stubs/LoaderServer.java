package stubs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import unnamed.BufferWritable;
import unnamed.BufferedEncoder;
import unnamed.Credentials;
import unnamed.Encryptor;
import unnamed.ErrorReply;
import unnamed.IntPairPacket;
import unnamed.ItemData;
import unnamed.LoaderStartMessage;
import unnamed.PacketHandler;
import unnamed.PacketHeader;
import unnamed.Payload;
import unnamed.ResourceRequestMessage;
import unnamed.SocketReader;
import unnamed.VersionInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Stand-in for the loader server: serves the versions in <folder>/<N>/ (the highest is the remote
// version) over the project's own protocol, one thread a connection.
public final class LoaderServer {

	private static final Logger LOG = LoggerFactory.getLogger(LoaderServer.class);
	private static final byte LOADER_SERVICE = 0;

	private final File folder;
	private final String password;
	private final int minimumBuild;

	public LoaderServer(final File folder, final String password, final int minimumBuild) {
		this.folder = folder;
		this.password = password;
		this.minimumBuild = minimumBuild;
	}

	public static void main(final String[] args) throws Exception {
		final int port = new LoaderServer(new File(args[1]), args[2], Integer.parseInt(args[3]))
				.listen(Integer.parseInt(args[0]));
		System.out.println("Loader server listening on 127.0.0.1:" + port);
		Thread.sleep(Long.MAX_VALUE);
	}

	// listens on the loopback address; port 0 picks a free port; returns the port
	public int listen(final int port) throws IOException {
		final ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("127.0.0.1", port));
		start(() -> {
			try {
				while (true) {
					final Connection connection = new Connection(server.accept());
					start(connection::serve);
				}
			} catch (final IOException e) {
				LOG.warn("stopped listening: " + e);
			}
		});
		return server.socket().getLocalPort();
	}

	private static void start(final Runnable task) {
		final Thread thread = new Thread(task, "Loader server");
		thread.setDaemon(true);
		thread.start();
	}

	private final class Connection implements PacketHandler {

		private final SocketChannel channel;
		private final SocketReader reader = new SocketReader(this);
		private BufferedEncoder encoder;
		private LoaderStartMessage start;
		private short startSequence;
		private File remoteFolder;

		Connection(final SocketChannel channel) {
			this.channel = channel;
		}

		void serve() {
			try {
				while (true) {
					reader.readFrom(channel);
				}
			} catch (final IOException e) {
				// the client went away
			} catch (final RuntimeException e) {
				LOG.warn("closing connection: " + e);
			} finally {
				try {
					channel.close();
				} catch (final IOException e) {
					// closing anyway
				}
			}
		}

		public void handlePacket(final PacketHeader header, final ByteBuffer payload, final SocketAddress address) {
			try {
				switch (header.getTag()) {
					case -8:
						payload.get(); // the message type, before the encrypted handshake
						final ByteBuffer plain = new Encryptor(password).decrypt(payload);
						new Credentials(plain);
						final Credentials codec = new Credentials(plain);
						reader.setDecoder(codec);
						encoder = new BufferedEncoder(codec);
						break;
					case 20:
						start(new LoaderStartMessage(LOADER_SERVICE, payload), header.getSeqNum());
						break;
					case 21:
						final String path = new ResourceRequestMessage(LOADER_SERVICE, payload).getPath();
						final File item = new File(remoteFolder, path);
						if (start != null && item.isFile()) {
							reply(itemData(path), false);
						}
						break;
					default:
						throw new IllegalStateException("unexpected message " + header);
				}
			} catch (final IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		private void start(final LoaderStartMessage message, final short sequence) throws IOException {
			LOG.info("session: " + message);
			start = message;
			startSequence = sequence;
			if (message.getBuildNumber() < minimumBuild) {
				reply(new ErrorReply(new IntPairPacket(minimumBuild, message.getBuildNumber())), true);
				return;
			}

			final int remote = DirectoryCompilation.highestVersion(folder);
			remoteFolder = new File(folder, String.valueOf(remote));
			final File localFolder = new File(folder, String.valueOf(message.getLocalVersion()));
			final List<String> changed = new ArrayList<String>();
			for (final String path : DirectoryCompilation.list(remoteFolder.toPath())) {
				final File local = new File(localFolder, path);
				if (!local.isFile() || !Arrays.equals(Files.readAllBytes(local.toPath()),
						Files.readAllBytes(new File(remoteFolder, path).toPath()))) {
					changed.add(path);
				}
			}

			reply(new VersionInfo(remote, changed.size(),
					localFolder.isDirectory() ? changed.toArray(new String[0]) : null), changed.isEmpty());
			LoaderServer.start(() -> {
				try {
					for (int i = 0; i < changed.size(); i++) {
						reply(itemData(changed.get(i)), i == changed.size() - 1);
					}
				} catch (final IOException e) {
					// the client went away
				}
			});
		}

		private ItemData itemData(final String path) throws IOException {
			final File file = new File(remoteFolder, path);
			return new ItemData(path, Files.readAllBytes(file.toPath()), file.lastModified());
		}

		private synchronized void reply(final Payload payload, final boolean last) throws IOException {
			encoder.encode(payload, startSequence);
			final ByteBuffer body = render(encoder);
			final ByteBuffer frame = ByteBuffer.allocate(17 + body.remaining());
			new PacketHeader(start, startSequence, last, false, true, body).write(frame);
			frame.put(body).flip();
			while (frame.hasRemaining()) {
				channel.write(frame);
			}
		}

		public boolean isWritable() {
			return true;
		}

	}

	private static ByteBuffer render(final BufferWritable message) {
		ByteBuffer out = ByteBuffer.allocate(1024);
		while (true) {
			try {
				message.write(out);
				out.flip();
				return out;
			} catch (final BufferOverflowException e) {
				out = ByteBuffer.allocate(out.capacity() * 4);
			}
		}
	}

}
