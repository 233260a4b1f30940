package lorratec.db.search.lucene.update;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;

/**
 * Daemon thread that flushes the buffered index updates at a fixed period (property
 * "lucene.updatePeriod", in seconds, 10 by default). It starts when it is created.
 */
public class BackgroundIndexUpdater extends Thread {

	private static final Logger LUCENE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_LUCENE);

	private static final int DEFAULT_PERIOD_SECONDS = 10;

	private final long periodMillis;

	public BackgroundIndexUpdater() {
		super("Lucene background index updater");
		// Math.max keeps a zero or negative setting from making a busy loop. Example: 10 gives
		// 10000 ms, and 0 gives 1000 ms.
		periodMillis = 1000L * Math.max(1, thisLorratecApplication.getIntProperty("lucene.updatePeriod", DEFAULT_PERIOD_SECONDS));
		// Being a daemon, it never keeps the JVM running on its own.
		setDaemon(true);
		// Each new instance is a new running thread.
		start();
	}

	@Override
	public void run() {
		// An interrupt during the sleep ends the thread in the catch. One during a flush ends it
		// after that flush, here.
		while (!isInterrupted()) {
			try {
				Thread.sleep(periodMillis);
			} catch (InterruptedException e) {
				return;
			}
			try {
				// Only RuntimeException is caught; an Error ends the thread.
				BufferedIndexUpdater.getInstance().flush();
			} catch (RuntimeException e) {
				// One failed flush must not stop the later ones.
				LUCENE_LOGGER.error("Lucene background index update failed", e);
			}
		}
	}
}
