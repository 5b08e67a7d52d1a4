/*
 * Resolves host names in the background. Each new lookup joins a shared queue, and the lookup
 * enqueued while the queue is empty starts as a daemon thread. That thread resolves every queued
 * entry in turn, then clears the queue head so the next enqueue starts a new worker. Callers block
 * in getAddress, and the worker wakes them by notifying the lookup's monitor once it has stored an
 * address or an error.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DnsLookupThread extends Thread {

	private final String host;
	private InetAddress address;
	private UnknownHostException lookupError;
	private long expiry;
	private final long startTime;

	private DnsLookupThread nextLookup;
	private static final Object LOCK = new Object();
	private static DnsLookupThread listHead;

	public DnsLookupThread(final String host) {
		this.host = host;

		startTime = Clock.now();
		// Valid for three minutes from creation. A successful lookup adds an hour, so a resolved
		// entry lasts 63 minutes while a failed one expires after three.
		expiry = startTime + 1000L * 60 * 3;

		enqueue(this);
	}

	private static void enqueue(final DnsLookupThread thread) {
		synchronized (LOCK) {
			if (listHead != null) {
				DnsLookupThread leaf = listHead;

				while (leaf.nextLookup != null) {
					leaf = leaf.nextLookup;
				}

				leaf.nextLookup = thread;
			} else {
				listHead = thread;
				listHead.setDaemon(true);
				listHead.start();
			}
		}
	}

	private static DnsLookupThread dequeue(final DnsLookupThread prev) {
		synchronized (LOCK) {
			// A null predecessor means the worker is starting and takes the head; reaching the
			// tail ends the worker.
			if (prev == null) {
				return listHead;
			} else if (prev.nextLookup == null) {
				listHead = null;
				return null;
			} else {
				return prev.nextLookup;
			}
		}
	}

	public final void run() {
		DnsLookupThread lookup = dequeue(null);

		while (lookup != null) {
			try {
				final InetAddress[] addresses = InetAddress
						.getAllByName(lookup.host);

				if (addresses.length == 1) {
					lookup.address = addresses[0];
				} else {
					// Picks one of several addresses by the current time modulo their count, e.g.
					// three addresses at time 1000 give index 1. Math.abs keeps a negative
					// remainder usable as an index.
					lookup.address = addresses[Math.abs((int) (Clock.now() % addresses.length))];
				}

				lookup.expiry = lookup.expiry + 1000 * 60 * 60;
			} catch (final UnknownHostException e) {
				lookup.lookupError = e;
			}

			synchronized (lookup) {
				lookup.notifyAll();
			}

			lookup = dequeue(lookup);
		}
	}

	public final boolean isExpired() {
		return Clock.now() > expiry;
	}

	public final synchronized InetAddress getAddress()
			throws UnknownHostException {

		// Waits at most three seconds measured from creation, not from this call. The remainder is
		// recomputed after each wakeup because wait can return early.
		int remain = (int) (3000 - (Clock.now() - startTime));

		while (remain > 0 && address == null && lookupError == null) {
			final long before = Clock.now();
			try {
				wait(remain);
			} catch (final InterruptedException e) {
				throw rethrow(e);
			}
			remain -= (Clock.now() - before);
		}

		if (address != null) {
			return address;
		} else if (lookupError != null) {
			throw lookupError;
		} else {
			throw new UnknownHostException("dns lookup for " + host
					+ " did not return after " + (Clock.now() - startTime)
					+ "ms");
		}

	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
