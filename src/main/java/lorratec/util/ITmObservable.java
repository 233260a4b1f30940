package lorratec.util;

/**
 * An object whose observers are told of its changes.
 */
public interface ITmObservable {

	/**
	 * Tells every registered observer that this object changed.
	 */
	void notifyObservers();

	/**
	 * removeObserver drops every registration, so an observer registered twice needs only one
	 * removal.
	 */
	void registerObserver(ITmObserver observer);

	/**
	 * Removes every registration of the observer.
	 */
	void removeObserver(ITmObserver observer);
}
