package lorratec.util.event;

import java.lang.ref.WeakReference;

/**
 * Wraps a listener in a weak reference, so that registering it on a long-lived producer does not
 * keep it alive. Once the wrapped listener is collected, events are no longer passed on and
 * {@link DefaultEventProducer} drops the wrapper.
 */
public class WeakEventListener implements IEventListener {

	private final WeakReference<IEventListener> listenerReference;

	/**
	 * @param listener the listener to wrap
	 */
	public WeakEventListener(IEventListener listener) {
		// Only a weak reference is held: the producer's list does not keep the listener alive.
		this.listenerReference = new WeakReference<IEventListener>(listener);
	}

	/**
	 * @return the wrapped listener, or null once it has been collected
	 */
	public IEventListener getListener() {
		return listenerReference.get();
	}

	/**
	 * Passes the event on to the wrapped listener while it is still alive.
	 */
	@Override
	public void eventReceived(Event<?> event) {
		// The referent is read once into a local, so it cannot be collected between the null test
		// and the call.
		final IEventListener listener = listenerReference.get();
		if (listener != null) {
			listener.eventReceived(event);
		}
	}
}
