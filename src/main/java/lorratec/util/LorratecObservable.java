package lorratec.util;

import java.util.Observable;

/**
 * An observable that always tells its observers: notifyObservers marks it changed first, so the
 * callers need not call setChanged.
 */
@SuppressWarnings("deprecation")
public class LorratecObservable extends Observable {

	@Override
	public void notifyObservers() {
		notifyObservers(null);
	}

	@Override
	public void notifyObservers(Object argument) {
		// Observable skips every observer unless it is marked changed, so each call here always
		// notifies.
		setChanged();
		super.notifyObservers(argument);
	}
}
