/*
 * Keeps a list of observers on behalf of one observable and calls update on each of them, passing
 * that observable and a notification type. Every access to the list locks on the list itself, so
 * registering, removing and notifying from different threads run one at a time. Each observer's
 * update runs while that lock is held.
 */
package lorratec.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ObserverRegister Class
 *
 */
public class TmObserverRegister implements ITmObservable, Serializable
{
	/**
	 * TmObserverRegister serialisation UID
	 */
	private static final long serialVersionUID = 	201003201404L;
	
	// ITmObservable
	private ITmObservable observable;
	
	// List of IObservers
	private List<ITmObserver> observers;

	/**
	 * Constructor
	 * 
	 * Creates an observerRegister for a specific observable
	 */
	public TmObserverRegister(ITmObservable observable)
	{
		super();
		// link to object
		setObservable(observable);
		// observer list
		setObservers(new ArrayList<ITmObserver>());
	}
	
	@Override
	public void notifyObservers()
	{
		synchronized(observers)
		{
			for (ITmObserver observer : getObservers())
			{
				// The plain notification passes type 0.
				observer.update(getObservable(), 0);
			}			
		}
		
	}
	
	public void notifyObservers(int notificationType) 
	{
		synchronized(observers)
		{
			for (ITmObserver observer : getObservers())
			{
				observer.update(getObservable(), notificationType);
			}
		}
	}

	@Override
	public void registerObserver(ITmObserver observer)
	{
		synchronized(observers)
		{	
			// The same observer can be added more than once, and it is then notified once per
			// entry.
			getObservers().add(observer);
		}
	}

	@Override
	public void removeObserver(ITmObserver observer)
	{
		synchronized(observers)
		{
			int index = -1;
			// Removes every entry of the observer, so duplicates added by registerObserver are all
			// dropped.
			while ((index = getObservers().indexOf(observer)) > -1)
			{
				getObservers().remove(index);
			}
		}
	}

	/**
	 * Set Observers List
	 */
	private void setObservers(List<ITmObserver> observers)
	{
		this.observers = observers;
	}

	/**
	 * Get Observers List
	 */
	private List<ITmObserver> getObservers()
	{
		return observers;
	}

	/**
	 * Set Observable
	 */
	private void setObservable(ITmObservable observable)
	{
		this.observable = observable;
	}

	/**
	 * Get Observable
	 * 
	 * @return ITmObservable
	 */
	private ITmObservable getObservable()
	{
		return observable;
	}
}
