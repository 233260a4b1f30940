/*
 * Periodically writes a dump of every live JVM thread to a dedicated logger, on a background
 * thread of its own. start() launches run(), which reads "threadMonitoringDelay" once and stops
 * after one log line if that delay is missing, malformed or not positive. Otherwise run() loops
 * forever: it sleeps for the delay, then logs the text built by getThreadDump(), which walks the
 * ThreadMXBean's thread ids. A Throwable thrown in one cycle is logged and the loop goes on to the
 * next.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;

public final class ThreadMonitoring implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger TM_THREAD_DUMP_LOGGER = LoggerFactory.getInstance().getLogger( LoggerCategory.TM_THREAD_DUMP );


	/**
	 * Instances are created only by start(), so each monitor runs on a named thread.
	 */
	private ThreadMonitoring() {
		// no instantiation
	}

	public static void start() {
		// Each call starts one more independent monitoring thread.
		new Thread( new ThreadMonitoring(), "LorratecThreadMonitoring" ).start();
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		final long durationProperty;

		try {
			durationProperty = thisLorratecApplication.getDurationProperty( "threadMonitoringDelay" );

			if ( durationProperty <= 0 ) {
				LOGGER.info( "threadMonitoringDelay <= 0: no thread monitoring started" );

				return;
			}

		} catch ( final LorratecProperties.PropertyNumberFormatException e ) {
			LOGGER.error( "Problem with threadMonitoringDelay format", e );

			return;
		} catch ( final LorratecProperties.NoSuchPropertyException e ) {
			LOGGER.info( "threadMonitoringDelay not defined: no thread monitoring started" );

			return;
		}

		// Integer division of the millisecond delay used by Thread.sleep, e.g. 30000 prints "30
		// sec" and 1500 prints "1 sec".
		LOGGER.info( "Start thread monitoring every " + ( durationProperty / 1000 ) + " sec" );

		for ( ;; )
			try {

				try {
					Thread.sleep( durationProperty );
				} catch ( final InterruptedException ignored ) {
				}

				logThreadDump();

			} catch ( final Throwable e ) {
				LOGGER.error( "Error in SystemThreadMonitoring", e );
			}

	}

	private static void logThreadDump() {
		TM_THREAD_DUMP_LOGGER.info( getThreadDump() );
	}

	public static String getThreadDump() {
		final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		final long[] allThreadIds = threadMXBean.getAllThreadIds();
		final StringBuilder dump = new StringBuilder( "NEW THREAD DUMP " ).append( "\n" ).append(
				"=======================================================================================================================" );

		for ( final long l : allThreadIds ) {
			// Integer.MAX_VALUE asks for the full stack depth; the result is null for a thread
			// that ended after getAllThreadIds().
			final ThreadInfo threadInfo = threadMXBean.getThreadInfo( l, Integer.MAX_VALUE );

			if ( threadInfo == null ) {
				continue;
			}

			// Lock name and owner are null for a thread that is not waiting on a lock, and
			// StringBuilder appends them as "null".
			dump.append( "\n" ).append( threadInfo.getThreadName() ).append( " " ).append( threadInfo.getThreadState() ).append(
					" LOCKED OBJ:" ).append( threadInfo.getLockName() ).append( ", OBJ OWNER:" ).append(
					threadInfo.getLockOwnerName() ).append( "\n" );
			for ( final StackTraceElement element : threadInfo.getStackTrace() ) {
				// The file name can be null and the line number negative for native or unknown
				// frames.
				dump.append( element.getClassName() ).append( " " ).append( element.getMethodName() ).append( "(" ).append(
						element.getFileName() ).append( ":" ).append( element.getLineNumber() ).append( ")\n" );
			}

		}

		return dump.toString();
	}

}
