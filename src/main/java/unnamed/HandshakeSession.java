/*
 * Wraps application config to expose its update servers and to build a ConnectMessage. The
 * handshake of that message is encrypted with a key derived from the configured password.
 */
package unnamed;

public final class HandshakeSession {

	private final ConfigApplicationInfo applicationInfo;

	public HandshakeSession(final ConfigApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	public final String[] getUpdateServers() {
		return applicationInfo.getUpdateServers();
	}

	public final ConnectMessage connect(final Credentials codec, final String principal) {
		// Each call builds a fresh Encryptor, hashing the password again.
		return new ConnectMessage(new Encryptor(applicationInfo.getPassword()), codec, principal);
	}

}
