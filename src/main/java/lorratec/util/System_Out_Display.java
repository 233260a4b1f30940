package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

import lorratec.util.log.ErrorType;
import lorratec.util.log.System_Out_Display_Logger;

/**
 * The diagnostics of the program: messages, errors and emergencies go to the log, and to the
 * loggers registered with {@link #addLogger(System_Out_Display_Logger)} (log file, mails to the
 * active support, log window).
 * <ul>
 * <li>addMsg: a message for the log only;</li>
 * <li>addSaveMsg, addSaveWarning, addSaveError: messages kept by the loggers;</li>
 * <li>addSaveMailError: an error that is also mailed to the support;</li>
 * <li>addEmergency / removeEmergency: a problem that needs a person, and its end, both mailed;</li>
 * <li>addEmergencyTopPriority: an emergency mailed with the highest priority.</li>
 * </ul>
 */
public final class System_Out_Display {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * A copy-on-write list lets dispatch iterate while other threads register loggers.
	 */
	private static final List<System_Out_Display_Logger> loggers = new CopyOnWriteArrayList<System_Out_Display_Logger>();

	/** Emergencies raised and not yet removed, by id. */
	private static final Map<String, String> activeEmergencies = new HashMap<String, String>();

	/** Keys of the errors already reported by addSaveErrorOnce. */
	private static final Set<String> errorsReportedOnce = new HashSet<String>();

	/** True while the loggers are called on this thread, so what they report is not sent back to them. */
	private static final ThreadLocal<Boolean> dispatching = new ThreadLocal<Boolean>();

	private static String lastErrorString = null;
	private static Calendar lastErrorCalendar = null;

	private System_Out_Display() {
	}

	/**
	 * Registers a logger that receives every message from now on.
	 */
	public static void addLogger(System_Out_Display_Logger logger) {
		if (logger != null && !loggers.contains(logger)) {
			loggers.add(logger);
		}
	}

	// ------------------------------------------------------------------ messages

	public static void addMsg(String text) {
		LOGGER.info(text);
		dispatch(ErrorType.TYPE_MESSAGE, text, null, null);
	}

	public static void addSaveMsg(String text) {
		LOGGER.info(text);
		dispatch(ErrorType.TYPE_SAVED_MESSAGE, text, null, null);
	}

	public static void addSaveMsg(Throwable t, String text) {
		LOGGER.info(text, t);
		dispatch(ErrorType.TYPE_SAVED_MESSAGE, text, t, null);
	}

	/**
	 * Saves a message built with java.text.MessageFormat, e.g. ("User [{0}] connected", login).
	 */
	public static void addSaveFormatedMsg(String pattern, Object... arguments) {
		addSaveMsg(MessageFormat.format(pattern, arguments));
	}

	public static void addSaveWarning(String text) {
		LOGGER.warn(text);
		dispatch(ErrorType.TYPE_WARNING, text, null, null);
	}

	// ------------------------------------------------------------------ errors

	public static void addSaveError(String text) {
		addSaveError(null, text);
	}

	public static void addSaveError(Throwable t) {
		// The throwable's toString serves as the text; a null throwable gives a null text.
		addSaveError(t, (t == null) ? null : t.toString());
	}

	public static void addSaveError(Throwable t, String text) {
		LOGGER.error(text, t);
		rememberError(text);
		dispatch(ErrorType.TYPE_ERROR, text, t, null);
	}

	/**
	 * Saves an error only the first time it is reported under the key.
	 */
	public static void addSaveErrorOnce(String key, String text) {
		synchronized (errorsReportedOnce) {
			// Set.add returns false when the key is already there. Keys are never removed, so the
			// error is reported at most once per run.
			if (!errorsReportedOnce.add(key)) {
				return;
			}
		}
		// Called outside the lock, so no lock is held while the loggers run.
		addSaveError(text);
	}

	/**
	 * Saves an error that is also mailed to the active support.
	 */
	public static void addSaveMailError(String text) {
		addSaveMailError(null, text);
	}

	public static void addSaveMailError(Throwable t, String text) {
		LOGGER.error(text, t);
		rememberError(text);
		dispatch(ErrorType.TYPE_EMERGENCY_LOW_PRIORITY, text, t, null);
	}

	// ------------------------------------------------------------------ emergencies

	public static void addEmergency(String text) {
		// The text doubles as the id, so removeEmergency must get the same text to end it.
		addEmergency(text, null, text);
	}

	/**
	 * Raises an emergency under an id, so that {@link #removeEmergency(String, String)} can end it.
	 */
	public static void addEmergency(String id, String text) {
		addEmergency(id, null, text);
	}

	public static void addEmergency(Throwable t, String text) {
		addEmergency(text, t, text);
	}

	public static void addEmergency(String id, Throwable t, String text) {
		LOGGER.error("EMERGENCY: " + text, t);
		rememberError(text);
		synchronized (activeEmergencies) {
			// A second emergency under the same id replaces the stored text, and a single
			// removeEmergency ends both.
			activeEmergencies.put(id, text);
		}
		dispatch(ErrorType.TYPE_EMERGENCY, text, t, id);
	}

	public static void addEmergencyTopPriority(String text) {
		addEmergencyTopPriority(null, text);
	}

	public static void addEmergencyTopPriority(Throwable t, String text) {
		LOGGER.error("EMERGENCY (top priority): " + text, t);
		rememberError(text);
		synchronized (activeEmergencies) {
			// Stored under its own text, so removeEmergency(text, ...) ends it.
			activeEmergencies.put(text, text);
		}
		dispatch(ErrorType.TYPE_EMERGENCY_TOP_PRIORITY, text, t, text);
	}

	/**
	 * Ends the emergency raised under the id; nothing is sent when no such emergency is raised.
	 *
	 * @param text what tells that the problem is solved
	 */
	public static void removeEmergency(String id, String text) {
		synchronized (activeEmergencies) {
			// remove returns null for an unknown id. It also returns null for an emergency raised
			// with a null text, which is then treated as not raised.
			if (activeEmergencies.remove(id) == null) {
				return;
			}
		}
		LOGGER.info("END OF EMERGENCY: " + text);
		dispatch(ErrorType.TYPE_EMERGENCY_CLEAR, text, null, id);
	}

	// ------------------------------------------------------------------ last error

	/**
	 * @return the text of the last error reported, null if none
	 */
	public static String getLastErrorString() {
		return lastErrorString;
	}

	/**
	 * @return when the last error was reported, null if none
	 */
	public static Calendar getLastErrorCalendar() {
		return lastErrorCalendar;
	}

	/**
	 * Synchronized so the text and its time are always set together.
	 */
	private static synchronized void rememberError(String text) {
		lastErrorString = text;
		lastErrorCalendar = Calendar.getInstance();
	}

	// ------------------------------------------------------------------ loggers

	private static void dispatch(ErrorType type, String text, Throwable t, String id) {
		// A logger that reports through this class would otherwise recurse into dispatch. Such
		// reports still reach LOGGER. With no loggers, the complete message is not even built.
		if (loggers.isEmpty() || Boolean.TRUE.equals(dispatching.get())) {
			return;
		}
		dispatching.set(Boolean.TRUE);
		try {
			// Built once, so every logger receives the same timestamp.
			String complete = buildCompleteMessage(type, text, t);
			for (System_Out_Display_Logger logger : loggers) {
				try {
					logger.log(type, text, t, id, complete);
				} catch (RuntimeException e) {
					LOGGER.error("System_Out_Display: the logger '" + logger.getLoggerName() + "' failed", e);
				}
			}
		} finally {
			// remove rather than set(false), so threads from a pool keep no entry.
			dispatching.remove();
		}
	}

	/**
	 * @return "date [thread] type: text" followed by the stack trace when there is one
	 */
	private static String buildCompleteMessage(ErrorType type, String text, Throwable t) {
		StringBuilder sb = new StringBuilder();
		// SimpleDateFormat is not thread-safe, so each call creates its own.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		sb.append(" [").append(Thread.currentThread().getName()).append("] ");
		sb.append(type).append(": ").append(text);
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			sb.append(System.getProperty("line.separator")).append(sw);
		}
		return sb.toString();
	}
}
