package lorratec.util.event;

/**
 * Receives the events of the {@link IEventProducer}s it is registered on.
 */
public interface IEventListener {

	/**
	 * Called by the producer for each event it fires.
	 *
	 * @param event the event fired
	 */
	void eventReceived(Event<?> event);
}
