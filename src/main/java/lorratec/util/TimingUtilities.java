package lorratec.util;

/**
 * Helpers for the timing traces.
 */
public class TimingUtilities {

	private TimingUtilities() {
	}

	/**
	 * @return the duration for the logs: "850 ms", "12.345 s", "3 min 4.567 s" or "1 h 2 min
	 *         3.456 s"
	 */
	public static String durationToString(long millis) {
		// Below one second the raw value is shown, e.g. -850 gives "-850 ms".
		if (Math.abs(millis) < 1000) {
			return millis + " ms";
		}
		StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
		long ms = Math.abs(millis);
		// E.g. 3723456 ms splits into 1 h, 2 min, 3 s and 456 ms. Minutes show as "0 min" whenever
		// there are hours.
		long hours = ms / 3600000;
		long minutes = (ms % 3600000) / 60000;
		long seconds = (ms % 60000) / 1000;
		long rest = ms % 1000;
		if (hours > 0) {
			sb.append(hours).append(" h ");
		}
		if (hours > 0 || minutes > 0) {
			sb.append(minutes).append(" min ");
		}
		sb.append(seconds).append('.').append(StringUtilities.zeroPrepend(rest, 3)).append(" s");
		return sb.toString();
	}
}
