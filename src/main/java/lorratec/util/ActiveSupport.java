package lorratec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;

import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.util.mail.MailProperties;

/**
 * The active support of an entity: a thread that checks the health of the entity at regular
 * intervals (see {@link ActiveSupportCheck}), writes the result in the active support file, mails
 * it to the support from time to time, and raises or ends the emergencies the checks find.
 *
 * Settings: gapBetweenChecks (tens of seconds, 10 by default), gapBetweenMails (hours, 24 by
 * default), routingDmMaxQueueLength ("maxLength[,maxLengthRedCode]", per destination under
 * routingDmMaxQueueLength.&lt;address&gt;).
 */
public class ActiveSupport implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Mail types, as told to the mail queue */
	public static final int MAIL_TYPE_EMERGENCY = 1;
	public static final int MAIL_TYPE_EMERGENCY_CLEAR = 2;
	public static final int MAIL_TYPE_CHECK_RESULT = 3;
	public static final int MAIL_TYPE_EMERGENCY_LOW_PRIORITY = 4;
	public static final int MAIL_TYPE_BACKUP = 5;
	public static final int MAIL_TYPE_EMERGENCY_TOP_PRIORITY = 6;
	public static final int MAIL_TYPE_ENTITY_STOPPED = 7;

	private static final String ACTIVE_SUPPORT_FILE_NAME = "activeSupport.txt";
	private static final String MAX_QUEUE_LENGTH_PROPERTY = "routingDmMaxQueueLength";

	/**
	 * Created and started only through the synchronized getInstance(), so there is one checking
	 * thread per JVM.
	 */
	private static ActiveSupport instance = null;

	/**
	 * One problem found by a check.
	 */
	public static class Emergency {
		private final String id;
		private final String text;
		private final boolean topPriority;

		public Emergency(String id, String text) {
			this(id, text, false);
		}

		public Emergency(String id, String text, boolean topPriority) {
			this.id = id;
			this.text = text;
			this.topPriority = topPriority;
		}

		public String getId() {
			return id;
		}

		public String getText() {
			return text;
		}

		public boolean isTopPriority() {
			return topPriority;
		}
	}

	/**
	 * The problems found by one run of the checks, one per id (the last one added wins).
	 */
	public static class EmergencyList {
		/**
		 * Insertion ordered: a second add with an id already present replaces the emergency but
		 * keeps its first position.
		 */
		private final Map<String, Emergency> emergencies = new java.util.LinkedHashMap<>();

		public synchronized void add(Emergency emergency) {
			emergencies.put(emergency.getId(), emergency);
		}

		public synchronized List<Emergency> getEmergencies() {
			return new ArrayList<>(emergencies.values());
		}

		public synchronized boolean contains(String id) {
			return emergencies.containsKey(id);
		}
	}

	/**
	 * The queue lengths of a routing destination above which an emergency is raised; 0 or less
	 * means no limit.
	 */
	public static class MaxLength {
		private final int maxLength;
		private final int maxLengthRedCode;

		public MaxLength(int maxLength, int maxLengthRedCode) {
			this.maxLength = maxLength;
			this.maxLengthRedCode = maxLengthRedCode;
		}

		/**
		 * @return no limit
		 */
		public static MaxLength getDefault() {
			return new MaxLength(0, 0);
		}

		public int getMaxLength() {
			return maxLength;
		}

		public int getMaxLengthRedCode() {
			return maxLengthRedCode;
		}

		@Override
		public String toString() {
			return maxLength + "," + maxLengthRedCode;
		}
	}

	// ------------------------------------------------------------------ state read by the checks

	/** Name/value pairs written by the last run */
	final Vector<couple<String, String>> lastResult = new Vector<>();
	/** Last DICOM echo success per destination, kept by TmaaActiveSupportCheck */
	final Map<String, Calendar> dicomEchoResult = new Hashtable<>();
	/** Number of runs since the start; 0 is the first one */
	int iteration = 0;
	/** Time between two runs, in tens of seconds */
	float gapBetweenCheck;
	/** Time between two mails of the result, in hours */
	float gapBetweenMails;
	Calendar lastMailDate = null;
	Calendar nextMailDate = null;
	Calendar nextCheckDate = null;

	/** Ids of the emergencies raised by the previous run */
	private final Map<String, Emergency> raisedEmergencies = new HashMap<>();

	private ActiveSupport() {
		gapBetweenCheck = readFloat("gapBetweenChecks", 10f);
		gapBetweenMails = readFloat("gapBetweenMails", 24f);
		// the first run mails its result
		nextMailDate = Calendar.getInstance();
	}

	private static float readFloat(String property, float defaultValue) {
		String value = thisLorratecApplication.getProperties(property, "");
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			LOGGER.error("ActiveSupport: [" + property + "] is not a number: " + value);
			return defaultValue;
		}
	}

	/**
	 * @return the active support, started on the first call
	 */
	public static synchronized ActiveSupport getInstance() {
		if (instance == null) {
			instance = new ActiveSupport();
			Thread thread = new Thread(instance, "ActiveSupport");
			// A daemon thread, so the checks never keep the JVM alive on exit.
			thread.setDaemon(true);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		return instance;
	}

	/**
	 * @return the file the checks write their result in
	 */
	public File getFile() {
		return new File(thisLorratecApplication.getProperties("localSysInfoPath", "."), ACTIVE_SUPPORT_FILE_NAME);
	}

	/**
	 * @return the date of the next mail of the result: the last mail date plus the gap between
	 *         mails
	 */
	Calendar computeNextMailDate() {
		Calendar next = (lastMailDate == null) ? Calendar.getInstance() : (Calendar) lastMailDate.clone();
		// Hours to minutes, rounded: 24 gives 1440, 0.5 gives 30. With no mail sent yet, the count
		// starts from now.
		next.add(Calendar.MINUTE, Math.round(gapBetweenMails * 60));
		return next;
	}

	private boolean isAcquisitionEntity() {
		try {
			return EntityType.fromId(((entityProfile) thisLorratecApplication.getProfile()).getType()) == EntityType.TMAA;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public void run() {
		while (true) {
			// Tens of seconds to milliseconds: the default 10 gives 100000 ms, that is 100 s
			// between runs.
			long gapMs = (long) (gapBetweenCheck * 10000);
			nextCheckDate = Calendar.getInstance();
			nextCheckDate.add(Calendar.MILLISECOND, (int) gapMs);
			// The result is mailed once now is at or past nextMailDate; the constructor sets that
			// to the start time, so the first run mails.
			boolean mail = MailProperties.isMailEnabled() && !Calendar.getInstance().before(nextMailDate);
			try {
				// Any failure while reading the profile falls back to the plain check.
				ActiveSupportCheck check = isAcquisitionEntity() ? new TmaaActiveSupportCheck(this, mail) : new ActiveSupportCheck(this, mail);
				check.perform();
			} catch (RuntimeException e) {
				LOGGER.error("ActiveSupport: check " + iteration + " failed", e);
			}
			iteration++;
			try {
				// At least 1 s, so a zero or negative gap setting cannot make the loop spin.
				Thread.sleep(Math.max(1000L, gapMs));
			} catch (InterruptedException e) {
				LOGGER.info("ActiveSupport: interrupted, stopping");
				// Restores the interrupt flag before leaving; the thread does not restart.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Raises the emergencies found by the run that were not raised yet, and ends those raised
	 * before that the run did not find again.
	 */
	void treatEmergencies(ActiveSupportCheck check) {
		List<Emergency> found = check.emergenciesList.getEmergencies();
		synchronized (raisedEmergencies) {
			for (Emergency emergency : found) {
				// Only ids not raised yet are shown; an id already raised keeps its first text
				// even when a later run reports another.
				if (!raisedEmergencies.containsKey(emergency.getId())) {
					if (emergency.isTopPriority()) {
						System_Out_Display.addEmergencyTopPriority(emergency.getText());
					} else {
						System_Out_Display.addEmergency(emergency.getId(), emergency.getText());
					}
					raisedEmergencies.put(emergency.getId(), emergency);
				}
			}
			// Iterates a copy because ids are removed from the map inside the loop.
			for (Emergency emergency : new ArrayList<>(raisedEmergencies.values())) {
				if (!check.emergenciesList.contains(emergency.getId())) {
					// a top priority emergency is raised under its text
					String id = emergency.isTopPriority() ? emergency.getText() : emergency.getId();
					System_Out_Display.removeEmergency(id, "Solved: " + emergency.getText());
					raisedEmergencies.remove(emergency.getId());
				}
			}
		}
	}

	// ------------------------------------------------------------------ mails

	private static String getSubject(int type, String id) {
		String what;
		switch (type) {
		case MAIL_TYPE_EMERGENCY:
		case MAIL_TYPE_EMERGENCY_LOW_PRIORITY:
			what = "EMERGENCY";
			break;
		case MAIL_TYPE_EMERGENCY_TOP_PRIORITY:
			what = "EMERGENCY TOP PRIORITY";
			break;
		case MAIL_TYPE_EMERGENCY_CLEAR:
			what = "END OF EMERGENCY";
			break;
		case MAIL_TYPE_CHECK_RESULT:
			what = "ACTIVE SUPPORT";
			break;
		case MAIL_TYPE_BACKUP:
			what = "BACKUP";
			break;
		case MAIL_TYPE_ENTITY_STOPPED:
			what = "ENTITY STOPPED";
			break;
		default:
			what = "INFO";
		}
		String entity;
		try {
			entity = thisLorratecApplication.getProfile().getName();
		} catch (RuntimeException e) {
			entity = "?";
		}
		// The id part is added only when id is not null, e.g. "BACKUP from <entity> (<name>)
		// [<id>]".
		return what + " from " + entity + " (" + MailProperties.getLorratecName() + ")" + ((id != null) ? " [" + id + "]" : "");
	}

	private static String getPriority(int type) {
		switch (type) {
		case MAIL_TYPE_EMERGENCY:
		case MAIL_TYPE_EMERGENCY_TOP_PRIORITY:
			return MailSender.HIGH_PRIORITY;
		case MAIL_TYPE_CHECK_RESULT:
		case MAIL_TYPE_EMERGENCY_LOW_PRIORITY:
			return MailSender.LOW_PRIORITY;
		default:
			return MailSender.NORMAL_PRIORITY;
		}
	}

	/**
	 * Mails a text to the support address (ASautomaticSupportEmail), when mailing is enabled.
	 *
	 * @param type the kind of mail (MAIL_TYPE_...)
	 * @param id what the mail is about (an emergency id for example), may be null
	 * @param attachment a file to attach, may be null
	 * @return true when the mail was queued
	 */
	public static boolean sendMail(int type, String text, String id, File attachment) {
		if (!MailProperties.isMailEnabled()) {
			return false;
		}
		String result = MailSender.sendSupportMail(MailProperties.getASfrom(), MailProperties.getLorratecName(), MailProperties.getASautomaticSupportEmail(),
				getSubject(type, id), text, attachment, getPriority(type), id, type, null);
		// Any result other than MAIL_FAILED counts as queued.
		return !MailSender.MAIL_FAILED.equals(result);
	}

	/**
	 * Tells the support that the entity stops.
	 */
	public static void sendStopEntityMail() {
		String entity;
		try {
			entity = thisLorratecApplication.getProfile().getName();
		} catch (RuntimeException e) {
			entity = "?";
		}
		sendMail(MAIL_TYPE_ENTITY_STOPPED, "The entity " + entity + " is stopping.", "stop", null);
	}

	// ------------------------------------------------------------------ routing queues

	/**
	 * @return the queue limits of a routing destination: routingDmMaxQueueLength.&lt;address&gt;,
	 *         else routingDmMaxQueueLength, else no limit
	 */
	public static MaxLength getRoutingDmMaxQueueLength(String address) {
		String value = thisLorratecApplication.getProperties(MAX_QUEUE_LENGTH_PROPERTY + "." + address, "");
		if (value == null || value.trim().isEmpty()) {
			value = thisLorratecApplication.getProperties(MAX_QUEUE_LENGTH_PROPERTY, "");
		}
		if (value == null || value.trim().isEmpty()) {
			return MaxLength.getDefault();
		}
		try {
			StringTokenizer st = new StringTokenizer(value, ",; ");
			// Tokens are split at comma, semicolon or space: "50,200" gives 50 and red code 200,
			// and "50" alone gives red code 0, that is no red code limit. One bad token makes both
			// limits none.
			int max = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
			int redCode = st.hasMoreTokens() ? Integer.parseInt(st.nextToken()) : 0;
			return new MaxLength(max, redCode);
		} catch (NumberFormatException e) {
			LOGGER.error("ActiveSupport: bad routing queue limits [" + value + "] for [" + address + "]");
			return MaxLength.getDefault();
		}
	}

	/**
	 * @return the queue limits of the local destination of a user (address "local.&lt;login&gt;",
	 *         else "local")
	 */
	public static MaxLength getRoutingDmMaxQueueLength(String address, String login) {
		// The per-login property is only tested for presence; its value is read again by the call
		// with "address.login".
		String value = thisLorratecApplication.getProperties(MAX_QUEUE_LENGTH_PROPERTY + "." + address + "." + login, "");
		if (value != null && !value.trim().isEmpty()) {
			return getRoutingDmMaxQueueLength(address + "." + login);
		}
		return getRoutingDmMaxQueueLength(address);
	}

	private static String getMaxRoutingDmEmergencyId(String address, boolean redCode) {
		// The red code emergency has its own id, so both can be raised and ended independently.
		return "RoutingDmMaxQueueLength," + address + (redCode ? ",redCode" : "");
	}

	/**
	 * Raises the emergency of a routing queue too long (the red code one when the red code limit
	 * is passed).
	 */
	public static void sendEmergencyMaxRoutingDm(String address, int queueSize, MaxLength maxLength) {
		// The red code wins only when its limit is set (above 0) and passed; otherwise the message
		// quotes the normal limit.
		boolean redCode = maxLength.getMaxLengthRedCode() > 0 && queueSize > maxLength.getMaxLengthRedCode();
		int limit = redCode ? maxLength.getMaxLengthRedCode() : maxLength.getMaxLength();
		System_Out_Display.addEmergency(getMaxRoutingDmEmergencyId(address, redCode),
				"Routing queue to '" + address + "' holds " + queueSize + " elements (limit " + limit + (redCode ? ", red code" : "") + ")");
	}

	/**
	 * Ends the emergency of a routing queue too long.
	 */
	public static void removeEmergencyMaxRoutingDm(String address, boolean redCode) {
		System_Out_Display.removeEmergency(getMaxRoutingDmEmergencyId(address, redCode),
				"Routing queue to '" + address + "' is back under its " + (redCode ? "red code " : "") + "limit");
	}
}
