/*
 * Receives dispatched events and the exception result of a request.
 */
package unnamed;

public interface DispatchTarget {

	public void dispatch(Event event);

	public void onReply(SerializableException result);

}
