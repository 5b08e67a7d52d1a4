/*
 * A mutable address and port pair; equality and hashing delegate to IpAddress, so both endpoints
 * need byte addresses.
 */
package unnamed;

public final class SocketEndpoint {

	public IpAddress address;
	public int port;

	public SocketEndpoint(final IpAddress address, final int port) {
		this.address = address;
		this.port = port;
	}

	public SocketEndpoint(final byte[] address, final int port) {
		this.address = new IpAddress(address);
		this.port = port;
	}

	public final String toString() {
		return address.getHostAddress() + ":" + port;
	}

	public final boolean equals(final Object obj) {
		final SocketEndpoint other = (SocketEndpoint) obj;

		return address.equals(other.address) && port == other.port;
	}

	public final int hashCode() {
		// Port is OR-ed into the address hash, e.g. hash 0 and port 443 give 443.
		return address.hashCode() | port;
	}

}
