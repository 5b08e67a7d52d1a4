/*
 * A DispatchTarget that can also be switched between persistent and non-persistent.
 */
package unnamed;

public interface PersistentDispatchTarget extends DispatchTarget {

	public void setPersistent(boolean persistent);

}
