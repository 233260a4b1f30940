package lorratec.entity.tmrhe;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedGC
{
	/** Singleton pattern : unique DelayedGC instance */
	private static DelayedGC instance = new DelayedGC();

	public static DelayedGC getInstance()
	{
		return instance;
	}

	/** The timer object used to run tasks */
	private Timer timer;

	/** The pending GC task */
	private TimerTask timerTask = null;

	/**
	 * A daemon timer thread does not keep the JVM alive at exit.
	 */
	private DelayedGC()
	{
		/** Create a daemon timer */
		timer = new Timer("GC delayed", true);
	}

	/**
	 * Request a GC running on the timer thread
	 */
	public synchronized void requestGC()
	{
		// Cancelling the pending task before scheduling a new one means repeated requests within a
		// second collapse into a single GC, one second after the last request.
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}

		timerTask = new TimerTask()
		{
			public void run()
			{
				// Locks the outer instance so clearing timerTask cannot race with requestGC
				// replacing it.
				synchronized (DelayedGC.this)
				{
					this.cancel();
					timerTask = null;
				}

				// Runs outside the lock so a long collection does not block callers of requestGC.
				System.gc();
			}
		};

		timer.schedule(timerTask, 1000); // in 1 second
	}
}
