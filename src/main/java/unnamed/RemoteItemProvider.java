/*
 * Downloads a compilation's resources from a loader server and serves them to a class loader while
 * the download runs. connect opens a session and blocks until onVersionInfo reports the remote
 * version. getResource then answers from cached downloads, local resources or a fresh request,
 * waiting on this object's monitor. Session callbacks update shared state under that monitor and
 * call notifyAll, and checkErrors turns a recorded failure into an exception for each waiter.
 * setPersistent(false) ends the session, writes a new compilation when the version changed and
 * switches lookups to it.
 */
package unnamed;

import com.wuala.loader3.classloader.IResourceItem;
import com.wuala.loader3.classloader.IResourceItemProvider;
import com.wuala.loader3.classloader.ResourceItem;
import com.wuala.loader3.compilation.ICompilationResources;
import com.wuala.loader3.compilation.IWritableCompilation;
import com.wuala.loader3.configuration.ILoaderConfiguration;
import com.wuala.updater.IUpdaterListener;
import com.wuala.updater.UpdaterTooOldException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class RemoteItemProvider implements
		PersistentDispatchTarget, ItemDataHandler, ExtendedHandler,
		IResourceItemProvider, Thread.UncaughtExceptionHandler {

	private final ICompilationResources resources;
	private ICompilationResources writableResources;
	/**
	 * Paths reported damaged before a new compilation is written; they are replayed onto its
	 * resources after the write.
	 */
	private Set damagedResources;
	private LoaderSession loaderSession;
	/**
	 * Resources received from the session, keyed by path; emptied once they are written into the
	 * new compilation.
	 */
	private final HashMap downloadedItems;
	private final int mode;
	private final String sessionId;

	/**
	 * -1 means no version info has arrived yet; connect waits until it changes.
	 */
	private int remoteVersion = -1;
	private int localVersion;

	private Manifest manifest;
	/**
	 * Paths the server listed; when set, paths outside it may be served from local resources.
	 * Stays null when no list was sent.
	 */
	private HashSet allowedResources;

	/**
	 * Set when the session ends; checkErrors returns it so waiting readers stop.
	 */
	private boolean finished;
	private int totalItems, updatedItems;
	private SerializableException updaterError;
	private Throwable uncaughtThrowable;
	private Event loaderFailure;

	private final IWritableCompilation compilation;
	private final ConfigApplicationInfo applicationInfo;
	private final ILoaderConfiguration loaderConfiguration;
	private final IUpdaterListener updaterListener;

	public RemoteItemProvider(final ICompilationResources resources,
			final IWritableCompilation compilation,
			final ILoaderConfiguration loaderConfig,
			final ConfigApplicationInfo applicationInfo,
			final IUpdaterListener updaterListener, final int mode) {

		this.resources = resources;
		this.compilation = compilation;
		loaderConfiguration = loaderConfig;
		this.applicationInfo = applicationInfo;
		this.updaterListener = updaterListener;

		downloadedItems = new HashMap();
		sessionId = UUID.randomUUID().toString();
		this.mode = mode;
	}

	public final int connect(final int localVersion) {
		try {
			this.localVersion = localVersion;

			final DriverThread dt = new DriverThread("Loader Driver");
			final DriverConnection driverConnection = new DriverConnection(
					new HandshakeSession(applicationInfo),
					"loader", dt, (byte) 0);

			// The driver thread reports uncaught exceptions here, and they are recorded for
			// checkErrors.
			dt.setListener(this);
			loaderSession = new LoaderSession(driverConnection);
			updatedItems = 0;
			loaderSession.start(this, compilation.getCompilationId(), localVersion,
					loaderConfiguration.getBuildNumber(), sessionId, mode);

			synchronized (this) {
				// checkErrors runs before each wait, so a failure recorded earlier ends connect
				// with an exception. The callbacks' notifyAll wakes this loop.
				while (remoteVersion == -1) {
					checkErrors();
					wait();
				}
			}

			return remoteVersion;
		} catch (final Throwable t) {
			throw rethrow(t);
		}
	}

	public IResourceItem getResource(final String path) {
		// After a successful write, every lookup goes to the written compilation.
		if (writableResources != null) {
			return writableResources.getResource(path);
		}

		synchronized (this) {
			IResourceItem res = (IResourceItem) downloadedItems.get(path);

			if (res == null) {
				// Example: with the list {"a.class"}, "b.class" comes from local resources if
				// present, while "a.class" is always fetched remotely. A missing local copy also
				// falls through to a request.
				if (allowedResources != null && !allowedResources.contains(path)) {
					final IResourceItem localRes = resources.getResource(path);

					if (localRes != null) {
						return localRes;
					}
				}

				// Once finished, nothing is requested, and the loop below returns because
				// checkErrors reports finished.
				if (!finished) {
					loaderSession.requestResource(path);
				}

				try {
					while (true) {
						if (checkErrors()) {
							if (writableResources != null) {
								return writableResources.getResource(path);
							}

							return null;
						}

						wait();

						res = (IResourceItem) downloadedItems.get(path);

						if (res != null) {
							return res;
						}
					}
				} catch (UpdaterTooOldException e) {
					if (writableResources != null) {
						return writableResources.getResource(path);
					}

					return null;
				} catch (final InterruptedException e) {
					throw rethrow(e);
				}
			} else {
				return res;
			}
		}
	}

	public final ICompilationResources getResources() {
		return writableResources != null ? writableResources : resources;
	}

	public final void onVersionInfo(final int version, final int items,
			final String[] list) {
		synchronized (this) {
			assert version != -1;
			remoteVersion = version;

			final Manifest mf = new Manifest();
			final Attributes atts = mf.getMainAttributes();

			// A synthetic manifest whose implementation version is the remote version.
			atts.put(Attributes.Name.MANIFEST_VERSION, String.valueOf(1D));
			atts.put(Attributes.Name.IMPLEMENTATION_VERSION, String.valueOf(remoteVersion));

			manifest = mf;

			if (list != null) {
				allowedResources = new HashSet();

				for (final String res : list) {
					allowedResources.add(res);
				}
			}

			totalItems = items;
			notifyAll();
		}
	}

	public final void dispatch(final Event event) {
		synchronized (this) {
			loaderFailure = event;
			notifyAll();
		}

		updaterListener.updateFinished(event);
	}

	public void uncaughtException(final Thread t, final Throwable thr) {
		synchronized (this) {
			uncaughtThrowable = thr;
			notifyAll();
		}

		updaterListener.updateFinished(thr);
	}

	public final void onReply(final SerializableException thr) {
		synchronized (this) {
			updaterError = thr;
			notifyAll();
		}

		updaterListener.updateFinished(thr);
	}

	public final void addItem(final ItemData itemData) {
		final ResourceItem res = new ResourceItem(itemData.getName(), itemData.getContent(),
				itemData.getMetadata());

		synchronized (this) {
			// put returns the previous entry, so a repeated item replaces content without raising
			// the count.
			if (downloadedItems.put(itemData.getName(), res) == null) {
				updatedItems++;
			}

			notifyAll();
		}

		updaterListener.progress(updatedItems, totalItems);
	}

	/**
	 * Failures are checked in a fixed order: loader failure, uncaught driver exception, then
	 * server error reply. With none, it returns whether the session has finished, so true means
	 * stop waiting.
	 */
	private boolean checkErrors() throws UpdaterTooOldException {
		if (loaderFailure != null) {
			throw loaderFailure.toThrowable("connection problem: "
					+ "loader sessionId '" + sessionId + "', local v "
					+ localVersion + " remote v " + remoteVersion
					+ ", total items to update " + totalItems + ", updated "
					+ updatedItems);
		} else if (uncaughtThrowable != null) {
			throw new RuntimeException(this.toString(), uncaughtThrowable);
		} else if (updaterError != null) {
			// This reply carries the minimum required version as first and the current updater
			// version as second.
			if (updaterError instanceof IntPairPacket) {
				final IntPairPacket serializableException = (IntPairPacket) updaterError;
				throw new UpdaterTooOldException("updater version "
						+ serializableException.getSecond()
						+ " is too old, minimum required is "
						+ serializableException.getFirst());
			} else {
				throw new RuntimeException(updaterError);
			}
		} else {
			return finished;
		}
	}

	/**
	 * Only false does anything. The write happens only when versions differ, writing is enabled, a
	 * compilation exists and the remote version is positive. The finally block marks the provider
	 * finished and closes the session even when a check or write throws, so blocked readers wake.
	 * The listener then hears null on success or the too-old or IO exception; other exceptions
	 * propagate to the caller.
	 */
	public final void setPersistent(final boolean persistent) {
		if (!persistent) {
			try {
				try {
					checkErrors();

					if (localVersion != remoteVersion) {
						try {
							if (applicationInfo.isWriteUpdateEnabled()
									&& compilation != null && remoteVersion > 0) {

								compilation.writeCompilation(resources,
										allowedResources, downloadedItems.values(),
										remoteVersion);

								System.out.println("New version written");

								synchronized (this) {
									writableResources = compilation
											.getCompilationResources();

									// If the compilation returns no resources, the downloads and
									// allowed list are kept so getResource keeps serving them.
									if (writableResources != null) {
										if (damagedResources != null) {
											for (final String str : (Set<String>) damagedResources) {
												writableResources
														.notifyResourceDamaged(str);
											}
										}

										downloadedItems.clear();
										allowedResources = null;
									}
								}
							}
						} catch (final IOException e) {
							System.out.println("Could not save new version");
							e.printStackTrace();
							// Rethrown so the outer handler reports it to the listener after the
							// finally block runs.
							throw e;
						}
					}
				} finally {
					synchronized (this) {
						finished = true;
						this.notifyAll();
					}

					loaderSession.close();
				}

				updaterListener.updateFinished(null);
			} catch (final UpdaterTooOldException e) {
				updaterListener.updateFinished(e);
			} catch (final IOException e) {
				updaterListener.updateFinished(e);
			}
		}
	}

	public final void appendDiagnostics(final StringBuilder sb) {
		sb.append("    Remote Item Provider");

		if (loaderSession != null) {
			sb.append("\n      Loader Server: ");
			sb.append(loaderSession.getServer());
		}

		sb.append("\n      Loader sessionId: ");
		sb.append(sessionId);

		sb.append("\n      Downloaded Resources: ");
		sb.append(downloadedItems.size());

		sb.append("\n      Finished: ");
		sb.append(finished);

		sb.append("\n");
	}

	public String toString() {
		final StringBuilder sb = new StringBuilder();
		appendDiagnostics(sb);
		return sb.toString();
	}

	public Manifest getManifest() {
		return manifest;
	}

	/**
	 * Local resources always hear of the damage. The written compilation hears of it too, or the
	 * path is queued until one exists.
	 */
	public void notifyResourceDamaged(final String path) {
		resources.notifyResourceDamaged(path);

		synchronized (this) {
			if (writableResources == null) {
				if (damagedResources == null) {
					damagedResources = new HashSet();
				}

				damagedResources.add(path);
			} else {
				writableResources.notifyResourceDamaged(path);
			}
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
