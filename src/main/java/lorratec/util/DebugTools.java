package lorratec.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers for the debug traces.
 */
public class DebugTools {

	private DebugTools() {
	}

	/**
	 * @return the time of day of the given moment (ms since the epoch) as HH:mm:ss.SSS
	 */
	public static String getTimeStamp(long millis) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
		// default time zone applies.
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(millis));
	}
}
