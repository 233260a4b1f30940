package lorratec.util.properties;

import java.util.Collection;

/**
 * A list given as a property value, written as its elements separated by ", ".
 *
 * @param <T> type of the elements
 */
public class ListPropertiesAdapter<T> extends VectorPropertiesAdapter<T> {

	/**
	 * @param elements the elements, null for none
	 */
	public ListPropertiesAdapter(Collection<? extends T> elements) {
		// Only passes the elements on; handling of null is left to VectorPropertiesAdapter.
		super(elements);
	}
}
