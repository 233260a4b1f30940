/*
 * Supervises one batch as its own thread. It starts a BatchRunner that launches the configured
 * command, then, when checking or restarting is configured, wakes every checkInterval milliseconds
 * to decide whether to restart it. A restart happens on schedule (elapsed seconds or a daily clock
 * time) or when the runner reports the process dead after its echo probes fail. Callers must call
 * loadFromElement and then init before start, because init names the thread and sets the two log
 * files that logLine appends to. exit destroys the running process and sets the flag the loop
 * tests.
 */
package telvetro.worklist;

import java.io.File;
import java.util.Calendar;

import org.w3c.dom.Element;

import lorratec.db.util_2;
import lorratec.util.AppendFile;
import lorratec.util.XmlUtilities;

public class BatchManager extends Thread {
	
	private String logDirectory = null;	
	/**
	 * Shared with every BatchRunner this manager creates; each runner reads its settings directly.
	 */
	protected BatchInfo info = new BatchInfo();

    public BatchManager(String logDirectory) {
        super();
        this.logDirectory = logDirectory;
    }

    public void loadFromElement(XmlUtilities xml, Element element)
            throws XmlUtilities.XMLParsingException {
        info.loadFromElement(xml, element);
    }

    public void init() {
        this.setName(info.displayName);
        startLogs(info.displayName);
    }

	protected void sendMail() {
	}

	private File logFileMsg = null;

	private File logFileError = null;

	static final protected int LOG_MSG = 0;

	static final protected int LOG_ERR = 1;
	
	/**
	 * Builds "<dir>/<name>.msg.log" and "<dir>/<name>.err.log". The files are only referenced here
	 * and are written by logLine.
	 */
	private void startLogs(String name) {
		String logMsg = logDirectory+File.separator+name+".msg.log";
		String logErr = logDirectory+File.separator+name+".err.log";
		logFileMsg = new File(logMsg);
		logFileError = new File(logErr);
	}
	
	/**
	 * Any logType other than LOG_MSG or LOG_ERR, or a call made before init, leaves logFile null,
	 * and the line is dropped. Each written line is prefixed with the current time and " : ".
	 */
	protected void logLine(String line, int logType) {
		File logFile=null;
		switch (logType) {
		case LOG_MSG : logFile = logFileMsg; break;
		case LOG_ERR : logFile = logFileError; break;
		}
		String currentTime = util_2.getStringFromCalendar(Calendar.getInstance(),
				0);
		if (logFile != null)
			AppendFile.addToFile(logFile, currentTime + " : " + line);
	}

    public void exit() {
        activityRunner.exit();
        exit = true;
    }
	
	private BatchRunner activityRunner = null;

	private boolean exit = false;
	
	public void run() {
		exit = false;
		this.setName(info.displayName);
        lastRestartTime = Calendar.getInstance();
        startActivityInThread();
		// Without a positive check interval, a positive restart interval or a restart time, the
		// thread returns right after the single start, and the process is never watched or
		// restarted.
		if ((info.checkInterval>0) || info.restartInterval>0 || info.restartTime!=null) {
			int myCheckInterval = info.checkInterval;
			// Only a negative value is replaced by the default.
			if (myCheckInterval <0) myCheckInterval = info.defaultCheckInterval;
			int nbRestarted = 0;
            while (!exit) {
				try {
					// An interrupted sleep is logged, and the checks still run straight away.
					this.sleep(myCheckInterval);
				} catch (java.lang.InterruptedException exception) {
						logLine("Sleep interrupted",LOG_ERR);
				}
				// A scheduled restart exits the old runner, starts a new one, and resets the failure
				// counter.
				if (mustSystemBeRestarted()) {
					logLine("RESTART > Restart every " + info.restartInterval + " or at " + util_2.getDicomStringFromTimeCalendar(info.restartTime,0) + " ==> restarting ...",LOG_MSG);
					startActivityInThread();
					nbRestarted = 0;
				}
				else if (activityRunner.isProcessDead()) {
					logLine("RESTART > No more activity ==> restarting ...",LOG_MSG);
                    startActivityInThread();
					nbRestarted++;
					// nbRestarted counts consecutive restarts caused by a dead process. With
					// nbActivityRetriesBefAlarm set to 3, the third restart calls sendMail and the
					// count starts again. A value of 0 or less never calls it.
					if ((info.nbActivityRetriesBefAlarm>0) && (nbRestarted>=info.nbActivityRetriesBefAlarm)) {
						nbRestarted = 0;
						sendMail();
					}
				}
					
			}
		}
	}

	private Calendar lastRestartTime = null;
	/**
	 * The interval is tested first. For example, restartInterval 600 fires once more than 600,000
	 * ms have passed since lastRestartTime, which startActivityInThread resets.
	 */
	private boolean mustSystemBeRestarted() {
		Calendar now  = Calendar.getInstance();
		if ((info.restartInterval>0) && 
			(now.getTimeInMillis()-lastRestartTime.getTimeInMillis()>info.restartInterval*1000)) {
			return true;
		} 
		else if (info.restartTime!=null) {	
			// Fires once per day when the clock has passed today's restartTime and the last start
			// was before that instant.
			Calendar todayRestart = (Calendar) now.clone();
			todayRestart.set(Calendar.HOUR_OF_DAY, info.restartTime.get(Calendar.HOUR_OF_DAY));
			todayRestart.set(Calendar.MINUTE, info.restartTime.get(Calendar.MINUTE));
			todayRestart.set(Calendar.SECOND, info.restartTime.get(Calendar.SECOND));
			todayRestart.set(Calendar.MILLISECOND, 0);
			// Example: with restartTime 02:30, a last start at 23:00 the previous evening and now
			// at 02:31, the result is true. The restart then sets lastRestartTime to 02:31, so the
			// test stays false until 02:30 the next day.
			if (now.after(todayRestart) && lastRestartTime.before(todayRestart)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * lastRestartTime is set before the new runner starts, so both restart tests measure from this
	 * start. The old runner's process is destroyed before the new command is launched.
	 */
	private void startActivityInThread() {
        lastRestartTime = Calendar.getInstance();
        if (activityRunner != null) activityRunner.exit();
        activityRunner = new BatchRunner(this, info.displayName + "(Activity)");
        activityRunner.start();
	}
	
}
