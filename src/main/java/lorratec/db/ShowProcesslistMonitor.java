/*
 * Runs a standalone loop that polls the MySQL process list every 10 seconds and logs statements
 * that have run longer than a threshold. main reads the installation directory and the threshold,
 * sets the config and log paths, and creates Storage. initialize then opens the LorratecSQL
 * connection before runChecks starts the endless loop. When nothing has been logged for 10
 * minutes, a timestamp is printed to standard output.
 */
package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.sql.ResultSet;
import java.util.Calendar;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.CalendarUtilities;

/**
 * Class which logs the long-standing threads
 */

public class ShowProcesslistMonitor {
	private static final Logger SHOW_PROCESS_LIST_MONITOR_LOGGER = LoggerFactory.getInstance()
			.getLogger(LoggerCategory.TM_SHOW_PROCESS_LIST_MONITOR);
	private LorratecSQL lorratecSQL = null;
	private int minTimeForLogging = 100; // minimal duration in seconds for logging an active SQL thread
	private static final String HEADER = "Id\tUser\tHost\tdb\tCommand\tTime\tstate\tInfo";
	private Calendar nextLogAtAtLeast = null;

	/**
	 * initialization of the LorratecSQL database connection
	 * 
	 * @param minTime
	 *            - minimal duration in seconds for logging an active SQL thread
	 */
	private void initialize(int minTime) {
		// A connection failure ends the process through ExitDoor, so the monitor never runs
		// without a database.
		lorratecSQL = new LorratecSQL("Show Processlist Monitor", this);
		try {
			lorratecSQL.init();
		} catch (Exception e) {
			SHOW_PROCESS_LIST_MONITOR_LOGGER.error("Unable to start mySQL database access [" + e + "]");
			ExitDoor.exit(ExitCode.UNABLE_TO_START_MYSQL.getExitCode(), this.getClass().getName(), e,
					"Unable to start mySQL database access");
		}
		minTimeForLogging = minTime;
		setNextLogTime();
	}

	private void setNextLogTime() {
		nextLogAtAtLeast = Calendar.getInstance();
		// Calendar is lenient by default, so adding 10 past minute 55 rolls over into the next
		// hour.
		nextLogAtAtLeast.set(Calendar.MINUTE, nextLogAtAtLeast.get(Calendar.MINUTE) + 10);
	}

	/**
	 * Performing a 'show processlist' and reporting the long-standing queries
	 */
	private void checkProcesslist() {
		try {
			ResultSet rs = lorratecSQL.executeQuery("SHOW FULL PROCESSLIST;"); // show full processlist
			String listOfTooLongQueries = "";
			int maxTime = -1;
			while (rs.next()) {
				int time = rs.getInt("Time");
				// Idle "Sleep" connections are ignored, as is the monitor's own SHOW FULL
				// PROCESSLIST. For example, with a threshold of 100, a Query running for 150 s is
				// listed, while a Sleep of 150 s is not.
				if ((time > minTimeForLogging) && !"Sleep".equalsIgnoreCase(rs.getString("Command"))) {
					if (rs.getString("Info") == null || !rs.getString("Info").startsWith("show full proc")) {
						listOfTooLongQueries += rs.getInt("Id") + "\t" + rs.getString("User") + "\t"
								+ rs.getString("Host") + "\t" + rs.getString("db") + "\t" + rs.getString("Command")
								+ "\t" + time + "\t" + rs.getString("State") + "\t" + rs.getString("Info") + "\n";
						if (maxTime < time) {
							maxTime = time;
						}
					}
				}

			}
			// One block is logged per poll, headed by the longest time found. Any log resets the
			// heartbeat deadline.
			if (maxTime > 0) {
				SHOW_PROCESS_LIST_MONITOR_LOGGER
						.info(CalendarUtilities.getStringFromCalendar(Calendar.getInstance(), 0) + " -------------   max time = " + maxTime + " ------------\n" +
								HEADER + "\n" + listOfTooLongQueries);
				setNextLogTime();
			}

			// Heartbeat: if 10 minutes pass with nothing logged, only a timestamp is printed to
			// show the monitor is still alive.
			if (Calendar.getInstance().after(nextLogAtAtLeast)) {
				System.out.println(CalendarUtilities.getStringFromCalendar(Calendar.getInstance(), 0));
				setNextLogTime();
			}
		} catch (Throwable t) {
			SHOW_PROCESS_LIST_MONITOR_LOGGER
					.error("Error: " + t);
		}
	}

	/**
	 * The 'main loop' of this class: performing a 'show processlist' every 10s
	 */
	private void runChecks() {
		while (true) {
			checkProcesslist();
			try {
				// An interrupt only shortens this sleep; the loop has no exit.
				Thread.sleep(10000); // check every 10s
			} catch (InterruptedException e) {

			}
		}
	}

	/**
	 * @param args
	 *            - first argument : the path to the TMS/TMP directory
	 *            - second argument : the duration in seconds beyond which active threads have to be logged
	 * usage: ShowProcessMonitor TMS_DIRECTORY minTime [> log_file]
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			SHOW_PROCESS_LIST_MONITOR_LOGGER.error(
					"ShowProcessMonitor: at least 2 parameters must be given:\n"
							+ "  - the path to the TMS/TMP directory\n"
							+ "  - the duration threshold for logging SQL threads (log if SQL threads last longer than XX seconds)\n");
			System.exit(ExitCode.DEFAULT.getExitCode());
		}
		try {
			File f = new File(args[0]);
			// If the first argument is not an existing directory, no properties are set and
			// startup continues; the config and log paths then come from whatever defaults exist.
			if (f.exists() && f.isDirectory()) {
				thisLorratecApplication.setProperty("localSQLConfigPath", new File(f, "cfg").getCanonicalPath());
				thisLorratecApplication.setProperty("localSysInfoPath", new File(f, "logs").getCanonicalPath());
			}
		} catch (Throwable t) {
			SHOW_PROCESS_LIST_MONITOR_LOGGER.error(
					"ShowProcessMonitor: the first argument must be the TMS/TMP directory ("
							+ t + ")");
			System.exit(ExitCode.WRONG_FIRST_ARGUMENT.getExitCode());
		}
		int minTime = -1;
		try {
			minTime = Integer.parseInt(args[1]);
		} catch (Throwable t) {
			SHOW_PROCESS_LIST_MONITOR_LOGGER.error(
					"ShowProcessMonitor: the duration threshold for logging SQL threads ("
							+ t + ")");
			System.exit(ExitCode.PARSING_FAILED.getExitCode());
		}
		try {
			Storage.createInstance(null, null, null);
		} catch (Throwable t) {
			SHOW_PROCESS_LIST_MONITOR_LOGGER.error(
					"ShowProcessMonitor: initialization failed (" + t + ")");
			System.exit(ExitCode.PROCESSMONITOR_INITIALIZATION_FAILED.getExitCode());
		}
		ShowProcesslistMonitor monitor = new ShowProcesslistMonitor();
		monitor.initialize(minTime);
		System.out.println("----------------------------------------------------------\n" +
				"-----   Show Processlist Monitor -----------------------\n" +
				"    - reading configuration in directory '" + thisLorratecApplication.getProperties("localSQLConfigPath")
				+ "'\n" +
				"    - writing results in file '" + thisLorratecApplication.getProperties("localSysInfoPath") + "'\n" +
				"    - logging all queries lasting at least " + minTime + " seconds\n");
		monitor.runChecks();
	}

}
