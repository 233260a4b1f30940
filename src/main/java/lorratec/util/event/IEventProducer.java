package lorratec.util.event;

/**
 * An object that sends {@link Event}s to the {@link IEventListener}s registered on it.
 */
public interface IEventProducer {

	/**
	 * Registers a listener: it receives every event fired from now on.
	 *
	 * @param listener the listener to register
	 */
	void addEventListener(IEventListener listener);

	/**
	 * Unregisters a listener: it receives no more events.
	 *
	 * @param listener the listener to remove
	 */
	void removeEventListener(IEventListener listener);

	/**
	 * Sends an event to the registered listeners.
	 *
	 * @param event the event to send
	 */
	void fireEvent(Event<?> event);
}
