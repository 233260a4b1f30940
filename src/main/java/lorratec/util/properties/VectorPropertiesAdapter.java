package lorratec.util.properties;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import lorratec.util.CorrespondanciesCommon;

/**
 * Gives a list of objects as a property value, for example to the foreach loops of the
 * templates. At the end of a property path the adapter itself is the value; "size" (or "count")
 * gives the number of elements.
 *
 * @param <T> type of the elements
 */
public class VectorPropertiesAdapter<T> implements IProperties, Iterable<T> {

	private final Vector<T> vector;

	/**
	 * @param elements the elements, null for none
	 */
	public VectorPropertiesAdapter(Collection<? extends T> elements) {
		// The elements are copied into a new Vector, so later changes to the given collection do
		// not show here.
		this.vector = elements == null ? new Vector<T>() : new Vector<T>(elements);
	}

	/**
	 * @return the elements
	 */
	public Vector<T> getVector() {
		return vector;
	}

	/**
	 * @return the number of elements
	 */
	public int size() {
		return vector.size();
	}

	@Override
	public Iterator<T> iterator() {
		return vector.iterator();
	}

	@Override
	public String getCategory() {
		return "list";
	}

	@Override
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		// A position past the end of the path is an error. At exactly the end, the adapter itself
		// is the value.
		if (position > propertyDescription.length) {
			throw new PropertiesException(this, propertyDescription);
		}
		if (position == propertyDescription.length) {
			return this;
		}
		String name = CorrespondanciesCommon.getTypeName(propertyDescription[position]);
		// A null type name becomes "" and falls to the error case. Names match whatever their
		// case.
		switch (name == null ? "" : name.toLowerCase()) {
		case "size":
		case "count":
			return vector.size();
		default:
			throw new PropertiesException(this, propertyDescription, position);
		}
	}

	/**
	 * @return the elements separated by ", "
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (T element : vector) {
			// The separator goes before every element but the first, so an empty list gives "".
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(element);
		}
		return sb.toString();
	}
}
