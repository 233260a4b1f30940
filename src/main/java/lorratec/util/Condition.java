package lorratec.util;

/**
 * A test on one object, used to select the elements of a collection.
 *
 * @param <T> type of the tested objects
 */
public interface Condition<T> {

	/**
	 * @param object the object to test
	 * @return true when the object meets the condition
	 */
	boolean test(T object);
}
