package lorratec.util.event;

import java.util.ArrayList;
import java.util.List;

/**
 * An event sent by an {@link IEventProducer} to its {@link IEventListener}s. It carries the object
 * it comes from (its source) and its cause: the event whose handling fired it. The cause is set by
 * {@link DefaultEventProducer#fireEvent(Event)} when an event is fired while another one is being
 * delivered on the same thread.
 *
 * @param <T> the type of the source
 */
public class Event<T> {

	/** The object this event comes from */
	private T source;

	/** The event whose delivery fired this one, null for an event fired outside any delivery */
	private Event<?> cause = null;

	/**
	 * @param source the object the event comes from
	 */
	public Event(T source) {
		this.source = source;
	}

	/**
	 * @return the object the event comes from
	 */
	public T getSource() {
		return source;
	}

	/**
	 * @return the event whose delivery fired this one, or null
	 */
	public Event getCause() {
		return cause;
	}

	/**
	 * Sets the cause, unless the event already has one or the given event is this one or was
	 * caused by it (which would make the chain a loop).
	 */
	void setCauseIfUnset(Event<?> cause) {
		// The first cause set is kept: a later delivery never replaces it, and a null cause leaves
		// the event without one.
		if (this.cause != null || cause == null) {
			return;
		}
		// Walks the chain of the given cause: if this event is in it, setting the cause would
		// close a loop (A caused B, so B cannot become the cause of A).
		for (Event<?> e = cause; e != null; e = e.cause) {
			if (e == this) {
				return;
			}
		}
		this.cause = cause;
	}

	/**
	 * @return the chain of causes, the direct cause first; empty when the event has no cause
	 */
	public List<Event> getAllCauses() {
		final List<Event> causes = new ArrayList<Event>();
		// Ends because setCauseIfUnset, the only place that sets a cause, never lets the chain
		// loop.
		for (Event<?> e = cause; e != null; e = e.cause) {
			causes.add(e);
		}
		return causes;
	}

	@Override
	public String toString() {
		// Only the class name of the cause is printed, so printing an event does not walk the
		// whole chain.
		return getClass().getName() + "[source=" + source + ", cause=" + (cause == null ? null : cause.getClass().getName()) + "]";
	}
}
