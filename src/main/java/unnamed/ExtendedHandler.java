/*
 * Callback that takes a version number, an item count and a list of item names.
 */
package unnamed;

public interface ExtendedHandler {

	public void onVersionInfo(int version, int items, String[] list);

}
