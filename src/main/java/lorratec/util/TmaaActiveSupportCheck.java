/*
 * Adds listener statistics and DICOM daemon health to the base active-support check. check() runs
 * the base check and fetches the acquisition directory listener singleton by reflection. It
 * reports that listener's sent-document and received-image counters and then resets them. It may
 * shut the process down when the listener's directory polling has stalled, then calls
 * checkDicomDaemons(). For each configured daemon, that method tests a local port bind and, if
 * that passes, a DICOM echo, keeping echo success times in the shared
 * activeSupport.dicomEchoResult map so a timeout can span several checks.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.entity.dicomStoreScp.DicomEchoScu;
import lorratec.entity.tmaa.IActiveSupportInformation;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;

public class TmaaActiveSupportCheck extends ActiveSupportCheck {

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Kept here so checkDicomEcho can reach dicomEchoResult, which outlives a single check.
	 */
	private final ActiveSupport activeSupport;

	public TmaaActiveSupportCheck(ActiveSupport activeSupport, boolean mailFlag) {
		super(activeSupport, mailFlag);
		this.activeSupport = activeSupport;
	}

	@Override
	protected void check() {
		super.check();
		IActiveSupportInformation mdl = null;
		try {
			// The static getUniqueInstance is called by reflection, and the receiver passed to
			// invoke is ignored for a static method. Any failure is logged and leaves mdl null, so
			// the report falls back to '-' and 0.
			Class cls = Class.forName("lorratec.entity.tmaa.AcquisitionDirectoryListener");
			Method getUniqueInstance = cls.getMethod("getUniqueInstance");
			mdl = (IActiveSupportInformation) getUniqueInstance.invoke(cls);
		} catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | IllegalArgumentException
		        | NoSuchMethodException | SecurityException exception) {
			System_Out_Display.addSaveError(exception);
		}

		Calendar lastDocumentSent = null;
		Calendar lastDicomFileReceived = null;
		String dateLastDocumentSent = "-";
		String dateLastFileReceived = "-";
		long documentSentCounter = 0;
		long dicomFilesReceivedCounter = 0;

		System_Out_Display.addSaveMsg("TmaaActiveSupportCheck: before checking the AcquisitionDirectoryListener");
		if (mdl != null) {
			lastDocumentSent = mdl.getCalendarForLastSentDocument();
			if (lastDocumentSent != null) {
				dateLastDocumentSent = util_2.getStringFromCalendar(lastDocumentSent, 1);
			}
			// Each counter is read and then reset, so the reported value covers only the time
			// since the previous check; swapping the two calls would report 0.
			documentSentCounter = mdl.getSentDocumentCounter();
			mdl.resetSentDocumentCounter();

			lastDicomFileReceived = mdl.getCalendarForLastReceivedDicomImage();
			if (lastDicomFileReceived != null) {
				dateLastFileReceived = util_2.getStringFromCalendar(lastDicomFileReceived, 1);
			}
			dicomFilesReceivedCounter = mdl.getReceivedDicomImageCounter();
			mdl.resetReceivedDicomImageCounter();
			System_Out_Display
			        .addSaveMsg("TmaaActiveSupportCheck: before checking the AcquisitionDirectoryListener.checkThreadActivity");
			if (thisLorratecApplication.getBooleanProperty("checkThreadActivity", false)) {
				long lastDirectoryCheckTime = mdl.getTimeOfLastDirectoryCheck();

				// A time of -1 skips the stall test altogether.
				if (lastDirectoryCheckTime != -1) {
					// With the default gapBetweenChecks of 10 the wait is 100000 ms, so shutdown
					// needs a delay above 1000000 ms, about 16.7 minutes.
					long timeToWaitInMilliseconds = (long) (10000 * thisLorratecApplication.getFloatProperty("gapBetweenChecks", 10));

					// Interrupt the processing threads and exit if the listener has not
					// checked the directory for more than 10 timesToWaitInMilliseconds
					long delay = new Date().getTime() - lastDirectoryCheckTime;
					if (delay > 10 * timeToWaitInMilliseconds) {
						threadActivityDelayExceeded(delay);
					} else {
						System_Out_Display.addSaveMsg("TMAAActiveSupportCheck: AcquisitionDirectoryListener seems to work correctly");
					}
				}
			}

		}
		writeInformation("dateOfLastDocumentSent", dateLastDocumentSent, false);
		writeInformation("documentSentCounter", "" + documentSentCounter, false);

		writeInformation("dateOfLastDicomFileReceived", dateLastFileReceived, false);
		writeInformation("dicomFilesReceivedCounter", "" + dicomFilesReceivedCounter, false);

		checkDicomDaemons();
	}

	/**
	 * Climbs parent links recursively to the top group; if reading a parent throws
	 * SecurityException, the group reached so far is used.
	 */
	private static ThreadGroup getRootThreadGroup(ThreadGroup aThreadGroup) {
		try {
			ThreadGroup parent = aThreadGroup.getParent();
			if (parent == null) {
				return aThreadGroup;
			}

			return getRootThreadGroup(parent);
		} catch (SecurityException ex) {
			return aThreadGroup;
		}
	}

	/**
	 * Reports the stall to the watchdog when it is enabled, otherwise as an emergency. It then
	 * interrupts the processing threads by name, waits 40 seconds and ends the process through
	 * ExitDoor.
	 */
	private void threadActivityDelayExceeded(long delay) {
		String error = "Acquisition Directory Listener doesn't check files since " + (delay / 60000.0) + " minutes. Interrupting FIM + WkManager + FIPQ threads. Suicide in 40 seconds";
		if (WatchdogManager.getInstance().isEnabled()) {
			LOGGER.error(error);
			WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_check", "directory-listener", error);
		} else {
			System_Out_Display.addEmergency("AcquDirectoryListener", error);
		}

		ThreadGroup parentGroup = getRootThreadGroup(Thread.currentThread().getThreadGroup());

		Thread[] smallTA = new Thread[100];

		// enumerate recurses into subgroups of the root but fills at most the 100 slots; it
		// returns how many it filled, and the loop reads only those.
		int enumerated = parentGroup.enumerate(smallTA, true);

		Thread currentThread;
		for (int i = 0; i < enumerated; i++) {
			currentThread = smallTA[i];

			if ("FilterInstanceProcessingQueue".equals(currentThread.getName()) || "WkManager".equals(currentThread.getName())
			        || currentThread.getName().startsWith("FIM:")) {

				System_Out_Display.addSaveMsg("ThreadsInfoGroup: interrupting thread [" + currentThread.getName() + "]");
				currentThread.interrupt();
			}
		}
		try {
			// The pause gives interrupted threads time to stop; an interrupt during it is ignored
			// and the exit simply comes sooner.
			Thread.sleep(40 * 1000);
		} catch (InterruptedException ex) {
			// ignore
		}
		ExitDoor.exit(ExitCode.OK.getExitCode(), this.getClass().getName(), null,
		        "Acquisition Directory Listener doesn't check files since too long");
	}

	/**
	 * Reads dicomDaemons as ';'-separated entries of five ',' fields (hostname, AE title, port,
	 * nickname, timeout in minutes), e.g. 'localhost,AE1,104,main,5'. A malformed entry or an
	 * IOException from the start check is logged and skipped without taking an id, so ids stay
	 * contiguous.
	 */
	protected void checkDicomDaemons() {
		String prop = thisLorratecApplication.getProperties("dicomDaemons");
		StringTokenizer st = new StringTokenizer(prop, ";");
		int count = 0;
		while (st.hasMoreTokens()) {
			String daemonDesc = st.nextToken().trim();
			StringTokenizer st2 = new StringTokenizer(daemonDesc, ",");
			try {
				if (st2.countTokens() != 5) {
					throw new Exception("Syntax error, each daemon description must have 4 sub parts.");
				}
				String hostname = st2.nextToken();
				String aeTitle = st2.nextToken();
				int port = Integer.parseInt(st2.nextToken());
				String nickname = st2.nextToken();
				int timeout = Integer.parseInt(st2.nextToken());
				boolean isOk = checkIfDicomDaemonStarted(count, hostname, port, nickname);
				if (isOk) {
					checkDicomEcho(count, hostname, aeTitle, port, nickname, timeout);
				}
				count++;
			} catch (Exception e) {
				System_Out_Display.addSaveError(e, "In property dicomDaemons, in '" + daemonDesc + "' " + e.getMessage());
			}
		}
		// Counts entries that parsed and were checked, not entries in the property.
		writeInformation("DicomDaemonCount", "" + count, false);
	}

	/**
	 * Sends a DICOM echo and tracks the last success per hostname, AE title and port key. The
	 * first check of a key stores the current time as a baseline, so a daemon that never answers
	 * still raises an emergency once timeout minutes pass. For example, a timeout of 5 means more
	 * than 300000 ms since the stored time. Exceptions go to the watchdog when enabled, otherwise
	 * to an emergency.
	 */
	private void checkDicomEcho(int id, String hostname, String aeTitle, int port, String nickname, int timeout) {
		try {
			boolean emergency = false;
			DicomEchoScu echo = new DicomEchoScu(hostname, port);
			boolean success = echo.run();

			String key = hostname + "," + aeTitle + "," + port;

			Calendar lastSuccessDate = activeSupport.dicomEchoResult.get(key);
			boolean isFirstEcho = (lastSuccessDate == null);
			if (isFirstEcho) {
				lastSuccessDate = Calendar.getInstance();
				activeSupport.dicomEchoResult.put(key, lastSuccessDate);
			}
			if (success) {
				// The map gets the new time, but the local lastSuccessDate keeps the previous one,
				// so the last-success line shows the success before this one.
				activeSupport.dicomEchoResult.put(key, Calendar.getInstance());
			} else {
				if (Calendar.getInstance().getTime().getTime() - lastSuccessDate.getTime().getTime() > timeout * 1000 * 60) {
					emergency = true;
					super.addEmergency("DicomDaemonEcho," + hostname + "," + port, "Dicom daemon does not answer DicomEcho for "
					        + timeout + "minutes :" + nickname + " (" + port + ")");
				}
			}

			writeInformation("dicomDaemonEcho" + id, port + "," + nickname + "," + (success ? "OK" : "NOK"), !success);
			writeInformation("dicomDaemonEchoLastSuccess" + id, port + "," + nickname + "," + (isFirstEcho ? "-" : util_2.getStringFromCalendar(lastSuccessDate, 1)), emergency);

		} catch (Exception e) {
			String error = "Error in dicomEcho (" + thisLorratecApplication.getProperties("lorratecName") + "), Please verify me";
			if (WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error(error, e);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", "dicom-echo-"+  thisLorratecApplication.getProperties("lorratecName"), error);
			} else {
				System_Out_Display.addEmergency(error);
			}
			
		}
	}

	/**
	 * Only localhost is tested. A successful ServerSocket bind means nothing listens on the port,
	 * so the daemon counts as not started, while a BindException means the port is taken and
	 * counts as started. Other hosts return true and write no dicomDaemon line, and any other bind
	 * IOException propagates to checkDicomDaemons.
	 */
	protected boolean checkIfDicomDaemonStarted(int id, String hostname, int port, String nickname) throws IOException {
		boolean isOnLocalHost = ("localhost").equals(hostname.toLowerCase());
		boolean isOk = true;
		boolean emergency = false;
		if (isOnLocalHost) {
			ServerSocket socket = null;
			try {
				socket = new ServerSocket(port);
				isOk = false;
				System_Out_Display.addSaveError("Dicom daemon not started :" + nickname + "(" + port + ")");
			} catch (BindException error) {
				// Exception means that the daemon is started
			} finally {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (Exception error) {
					// Can do nothing here
				}
			}
			emergency = !isOk;
			if (emergency) {
				super.addEmergency("DicomDaemonStart," + hostname + "," + port, "Dicom daemon is not started " + nickname + " (" + port + ")");
			}
			writeInformation("dicomDaemon" + id, port + "," + nickname + "," + (isOk ? "OK" : "NOK"), emergency);
		}
		return isOk;
	}
}
