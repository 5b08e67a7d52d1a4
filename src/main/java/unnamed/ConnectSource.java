/*
 * Supplies the next ConnectMessage to send, built with the given session codec.
 */
package unnamed;

public interface ConnectSource {

	public ConnectMessage nextConnect(Credentials codec);

}
