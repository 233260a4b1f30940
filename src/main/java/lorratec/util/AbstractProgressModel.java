package lorratec.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Base of the progress models that hold their change listeners themselves and take their values
 * elsewhere (usually from another model).
 */
public abstract class AbstractProgressModel implements ProgressModel {

	protected EventListenerList listenerList = new EventListenerList();

	protected transient ChangeEvent changeEvent = null;

	@Override
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	@Override
	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	public ChangeListener[] getChangeListeners() {
		return listenerList.getListeners(ChangeListener.class);
	}

	/**
	 * Tells every change listener that the model changed.
	 */
	protected void fireStateChanged() {
		Object[] listeners = listenerList.getListenerList();
		// The list holds (class, listener) pairs, so it is walked two by two from the end; the
		// last listener added is told first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ChangeListener.class) {
				// One event is created lazily and reused for every later notification; its source
				// is always this model.
				if (changeEvent == null) {
					changeEvent = new ChangeEvent(this);
				}
				((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
			}
		}
	}
}
