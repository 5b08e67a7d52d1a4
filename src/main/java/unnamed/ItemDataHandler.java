/*
 * Callback that receives one ItemData at a time.
 */
package unnamed;

public interface ItemDataHandler {

	public void addItem(ItemData itemData);

}
