/*
 * A dispatch target that also exposes a notifyDone callback.
 */
package unnamed;

public interface UpdateCallback extends DispatchTarget {

	public void notifyDone();
	
}
