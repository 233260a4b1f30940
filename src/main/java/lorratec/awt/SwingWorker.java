package lorratec.awt;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import com.lorratec.log.factory.LoggerFactory;

/**
 * Runs {@link #construct()} on its own thread and then {@link #finished()} on the event dispatch
 * thread. Subclasses put the long work in construct and the GUI update in finished; the value
 * construct returned is available through {@link #getValue()} and, waiting for it, {@link #get()}.
 *
 * @param <T> the type of the value computed by construct
 */
public abstract class SwingWorker<T>
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The name given to the worker thread. */
	private final String name;

	/** The value returned by construct, set once it has returned. */
	private T value;

	/** The thread running construct, null when none is running. */
	private Thread thread;

	/**
	 * A worker whose thread gets the default name "SwingWorker".
	 */
	public SwingWorker()
	{
		this("SwingWorker");
	}

	/**
	 * A worker whose thread gets the given name.
	 *
	 * @param name the thread name
	 */
	public SwingWorker(String name)
	{
		this.name = name;
	}

	/**
	 * The work done on the worker thread.
	 *
	 * @return the value made available through getValue and get
	 */
	public abstract T construct();

	/**
	 * Called on the event dispatch thread once construct has returned. Subclasses override it to
	 * show the result; by default the worker only logs that it is done.
	 */
	public void finished()
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Worker " + name + " finished");
		}
	}

	/**
	 * @return the value construct returned, or null while it runs or when it was not started
	 */
	public synchronized T getValue()
	{
		return value;
	}

	private synchronized void setValue(T value)
	{
		this.value = value;
	}

	private synchronized Thread getThread()
	{
		return thread;
	}

	private synchronized void clearThread()
	{
		thread = null;
	}

	/**
	 * Starts the worker thread.
	 */
	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// After a RuntimeException the value stays as it was and finished is still
					// scheduled. An Error ends the thread before finished is scheduled.
					setValue(construct());
				}
				catch (RuntimeException e)
				{
					LOGGER.error("Worker " + name + " failed", e);
				}
				finally
				{
					// Cleared before finished is scheduled, so get returns as soon as the value is
					// set.
					clearThread();
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						finished();
					}
				});
			}
		}, name);
		synchronized (this)
		{
			// Set before start, so the thread's clearThread cannot run first and then be
			// overwritten with a finished thread.
			thread = t;
		}
		t.start();
	}

	/**
	 * Interrupts the worker thread, if it is still running.
	 */
	public void interrupt()
	{
		Thread t = getThread();
		if (t != null)
		{
			t.interrupt();
		}
		// Cleared at once so that get stops waiting and gives the current value. construct runs on
		// unless it reacts to the interrupt, and may still set its value later.
		clearThread();
	}

	/**
	 * Waits for construct to return and gives its value.
	 *
	 * @return the value construct returned, or null when the wait was interrupted
	 */
	public T get()
	{
		// Loops so that a thread started again while waiting is also waited for.
		while (true)
		{
			Thread t = getThread();
			if (t == null)
			{
				return getValue();
			}
			try
			{
				t.join();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt status for the caller.
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}
}
