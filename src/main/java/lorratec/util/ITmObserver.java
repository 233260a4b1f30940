package lorratec.util;

/**
 * Told of the changes of the observables it is registered on.
 */
public interface ITmObserver {

	/**
	 * @param observable the object that changed
	 * @param notificationType the kind of change (0 when not given)
	 */
	void update(ITmObservable observable, int notificationType);
}
