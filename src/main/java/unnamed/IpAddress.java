/*
 * Holds an address either as raw bytes or as a host name. Dotted numeric names are parsed at once.
 * Other names are resolved lazily through a DnsLookupThread, which startLookup can begin early and
 * resolve reuses until it expires. Equality and hashing work only on the byte form, so they need
 * resolved instances.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress {

	private byte[] addressBytes;
	private String hostName;
	private DnsLookupThread lookup;

	public IpAddress(final String hostName) {
		assert hostName != null;

		if (isNumericAddress(hostName)) {
			try {
				final InetAddress address = InetAddress.getByName(hostName);
				addressBytes = address.getAddress();
			} catch (final UnknownHostException e) {
				// A parse failure surfaces as an unchecked exception carrying the name.
				throw new RuntimeException(hostName, e);
			}
		} else {
			this.hostName = hostName;
		}
	}

	public IpAddress(final byte[] address) {
		assert address.length == 4 || address.length == 16;

		addressBytes = address;
	}

	public final byte[] getAddressBytes() throws UnknownHostException {
		if (addressBytes == null) {
			final byte[] resolveAddressBytes = resolve().getAddress();

			if (isNumericAddress(hostName)) {
				addressBytes = resolveAddressBytes;
			}

			return resolveAddressBytes;
		} else {
			return addressBytes;
		}
	}

	public final String getHostAddress() {
		if (hostName == null && addressBytes.length == 16) {
			try {
				hostName = InetAddress.getByAddress(addressBytes).getHostAddress();
			} catch (final UnknownHostException e) {
				throw new RuntimeException(e);
			}
		} else if (hostName == null) {
			// Masking turns signed bytes into 0..255, e.g. byte -64 prints as 192; the text is
			// then cached in hostName.
			hostName = (addressBytes[0] & 0x00FF) + "."
					+ (addressBytes[1] & 0x00FF) + "."
					+ (addressBytes[2] & 0x00FF) + "."
					+ (addressBytes[3] & 0x00FF);
		}

		return hostName;
	}

	public final void startLookup() {
		// Only names needing DNS start a lookup, and an unexpired one is kept, so repeated calls
		// add no work.
		if (addressBytes == null && !isNumericAddress(hostName)) {
			if (lookup == null || lookup.isExpired()) {
				lookup = new DnsLookupThread(hostName);
			}
		}
	}

	public final InetAddress resolve() throws UnknownHostException {
		if (addressBytes == null) {
			if (isNumericAddress(hostName)) {
				final InetAddress ret = InetAddress.getByName(hostName);
				addressBytes = ret.getAddress();
				return ret;
			}

			if (lookup == null || lookup.isExpired()) {
				lookup = new DnsLookupThread(hostName);
			}

			// Blocks up to the lookup's three-second window and throws UnknownHostException on
			// failure or timeout.
			return lookup.getAddress();
		} else {
			return InetAddress.getByAddress(addressBytes);
		}
	}

	/**
	 * Accepts only digits and dots, so an IPv6 literal counts as a host name.
	 */
	private static boolean isNumericAddress(final String host) {
		for (final char h : host.toCharArray()) {
			if (!Character.isDigit(h) && h != '.') {
				return false;
			}
		}

		return true;
	}

	public boolean equals(final Object obj) {
		final IpAddress other = (IpAddress) obj;

		assert addressBytes != null && other.addressBytes != null : "equals is only supported when fully resolved";

		return ArrayUtils.equals(addressBytes, other.addressBytes);
	}

	public int hashCode() {
		assert addressBytes != null : "hashcode is only supported when fully resolved";

		return (addressBytes[0] << 24) | (addressBytes[1] << 16)
				| (addressBytes[2] << 8) | addressBytes[3];
	}

	public String toString() {
		return getHostAddress();
	}

}
