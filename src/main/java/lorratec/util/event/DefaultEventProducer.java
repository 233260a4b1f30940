package lorratec.util.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of listeners and sends them the events it fires. The list is an array replaced as a
 * whole at each change, so that firing works on a stable copy while listeners are added or removed
 * (also from within a listener).
 */
public class DefaultEventProducer implements IEventProducer {

	private static final IEventListener[] NO_LISTENERS = new IEventListener[0];

	/** The event being delivered on each thread, which becomes the cause of the events fired meanwhile */
	private static final ThreadLocal<Event<?>> DELIVERED_EVENT = new ThreadLocal<Event<?>>();

	/** The registered listeners, in registration order; never changed in place */
	protected volatile IEventListener[] listeners = NO_LISTENERS;

	/**
	 * Registers a listener; a listener already registered is not added twice.
	 */
	@Override
	public synchronized void addEventListener(IEventListener listener) {
		if (listener == null) {
			return;
		}
		for (IEventListener registered : listeners) {
			// Listeners are compared by identity, not with equals.
			if (registered == listener) {
				return;
			}
		}
		final IEventListener[] newListeners = new IEventListener[listeners.length + 1];
		System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
		newListeners[listeners.length] = listener;
		// A new array is built and published by the volatile write; fireEvent may still be
		// iterating the old one.
		listeners = newListeners;
	}

	/**
	 * Unregisters a listener, together with the {@link WeakEventListener}s that wrap it.
	 */
	@Override
	public synchronized void removeEventListener(IEventListener listener) {
		if (listener == null) {
			return;
		}
		final List<IEventListener> kept = new ArrayList<IEventListener>(listeners.length);
		for (IEventListener registered : listeners) {
			if (!wraps(registered, listener)) {
				kept.add(registered);
			}
		}
		if (kept.size() != listeners.length) {
			listeners = kept.toArray(new IEventListener[kept.size()]);
		}
	}

	/**
	 * @return true if registered is the listener or a (nested) weak wrapper of it
	 */
	private static boolean wraps(IEventListener registered, IEventListener listener) {
		IEventListener current = registered;
		while (current != null) {
			if (current == listener) {
				return true;
			}
			// Unwraps weak wrappers level by level until a non-wrapper or a collected target.
			current = current instanceof WeakEventListener ? ((WeakEventListener) current).getListener() : null;
		}
		return false;
	}

	/**
	 * Sends the event to the listeners registered when the call starts, in registration order.
	 * Weak listeners whose target was collected are dropped. An event fired while another one is
	 * being delivered on the same thread gets that one as its cause.
	 */
	@Override
	public void fireEvent(Event<?> event) {
		// Read once: listeners added during this call do not get the event, and those removed
		// meanwhile still do.
		final IEventListener[] current = listeners;
		final Event<?> outerEvent = DELIVERED_EVENT.get();
		// Skipping outerEvent == event keeps an event fired again from its own listener from
		// becoming its own cause.
		if (event != null && outerEvent != null && outerEvent != event) {
			event.setCauseIfUnset(outerEvent);
		}
		boolean collected = false;
		DELIVERED_EVENT.set(event);
		try {
			for (IEventListener listener : current) {
				if (listener instanceof WeakEventListener && ((WeakEventListener) listener).getListener() == null) {
					collected = true;
					continue;
				}
				// An exception from a listener stops delivery to later listeners and skips the
				// removal of collected ones.
				listener.eventReceived(event);
			}
		} finally {
			// Restored in finally, so nested fires unwind correctly and a throwing listener leaves
			// no stale cause.
			DELIVERED_EVENT.set(outerEvent);
		}
		if (collected) {
			// Done after delivery and under the lock, as fireEvent itself is not synchronized.
			removeCollectedListeners();
		}
	}

	/**
	 * Drops the weak listeners whose target has been collected.
	 */
	private synchronized void removeCollectedListeners() {
		final List<IEventListener> kept = new ArrayList<IEventListener>(listeners.length);
		for (IEventListener registered : listeners) {
			// Checked again, as further targets may have been collected since delivery.
			if (!(registered instanceof WeakEventListener) || ((WeakEventListener) registered).getListener() != null) {
				kept.add(registered);
			}
		}
		listeners = kept.toArray(new IEventListener[kept.size()]);
	}

	/**
	 * @return a copy of the registered listeners
	 */
	public IEventListener[] getEventListeners() {
		return listeners.clone();
	}

	/**
	 * @return the number of registered listeners
	 */
	public int countListeners() {
		// Counts weak listeners whose target is collected until a fire removes them.
		return listeners.length;
	}

	/**
	 * Unregisters all the listeners, so that the producer no longer keeps them alive.
	 */
	public synchronized void cleanMemory() {
		listeners = NO_LISTENERS;
	}
}
