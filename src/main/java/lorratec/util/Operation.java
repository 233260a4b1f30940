package lorratec.util;

/**
 * An operation turning one object into another, used to transform the elements of a collection.
 *
 * @param <X> type of the input objects
 * @param <Y> type of the results
 */
public interface Operation<X, Y> {

	/**
	 * @param object the object to transform
	 * @return the result of the operation on this object
	 */
	Y perform(X object);
}
