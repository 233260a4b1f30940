package lorratec.entity.tmao;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.awt.EntityGUI;
import lorratec.entity.OldEntity;
import lorratec.generic.InstanceExistence;
import lorratec.generic.thisLorratecApplication;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.ActiveSupport;
import lorratec.util.Language;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;

/**
 * Failover watcher: pings the primary server and adds the virtual IP on this machine when it goes
 * down, removing it when it comes back.
 */
public class tmao extends OldEntity {

	private final static Logger LOGGER = LoggerFactory.getInstance ().getDefaultLogger ();

	/**
	 * Defaults in seconds; replaced by properties in initialise and multiplied by 1000 before
	 * sleeping.
	 */
	private int		pingAliveRate	= 20;  // 20 s
	private int		pingDeadRate	= 10;  // 10 s
	private String 	pingIP			= null;
	private String	crashRescueInterface = null;
	private String 	crashRescueIP	= null;
	private String 	crashRescueSubnet	= null;

	private EntityGUI	myGUI		= null;

	private Thread	tmaoThread		= null;

	boolean	exitNow				= false;

	/**
	 * a simple constructor for the class
	 */
	public tmao () {
		super ("TM-AlwaysOn");
	}
	@Override
	public void instantiate (String [] args) {
	}

	/**
	 * Stops the entity thread and exits with the given code.
	 *
	 * @param exitCode
	 */
	public void stopEntity (ExitCode exitCode) {
		// stop the thread
		exitNow = true;
		if (tmaoThread != Thread.currentThread ()) tmaoThread.interrupt ();
		ExitDoor.exit (exitCode.getExitCode(), this.getClass().getName(), null, "Stop request");		
	}

	/**
	 * will perform a number of initialisation steps
	 */
	public void initialise () {
		// determine whether there is already an instance running on this machine,
		// if so, leave with status=already running
		InstanceExistence instanceExist = new InstanceExistence ();
		// A second instance on the same machine shows a warning and stops this one with a
		// dedicated exit code.
		if (! instanceExist.checkForAnotherInstance () ) {
			LorratecDialog.forceDialog (
					Language.translate("Already running")
					,	Language.translate("Another instance of TM-AlwaysOn is already running on this computer") + "\n" +
						Language.translate("Service is stopped")
					, Language.translate("OK"), null, null, LorratecDialog.ICON_WARNING);
			stopEntity (ExitCode.TM_ALWAYSON_ALREADY_RUNNING);
		}
        try {
            ActiveSupport.getInstance();
        } catch (Exception e) {
            LOGGER.error("TMP.run : active support exception ", e);
        }
		//  get the GUI
		if (thisLorratecApplication.isGraphical()) {
			// The GUI is created only in graphical mode: without it the steps are only logged.
			myGUI = new EntityGUI (420, 220, 100, 100);
			myGUI.displayGUI ();
		}

		if (myGUI != null) myGUI.setBasicInfo (Language.translate("Initialising application"));

		// retrieve the ping rates from the properties
		try {
			pingAliveRate	= thisLorratecApplication.getProperties ().getIntProperty ("pingAliveRate");
			pingDeadRate	= thisLorratecApplication.getProperties ().getIntProperty ("pingDeadRate");
			pingIP     	= thisLorratecApplication.getProperties ().getMandatoryProperty ("pingIP");
			crashRescueInterface     	= thisLorratecApplication.getProperties ().getMandatoryProperty ("crashRescueInterface");
			crashRescueIP	= thisLorratecApplication.getProperties ().getMandatoryProperty ("crashRescueIP");
			crashRescueSubnet     	= thisLorratecApplication.getProperties ().getMandatoryProperty ("crashRescueSubnet");
		}

		catch (LorratecProperties.NoSuchPropertyException e) {
			lorratec.util.LorratecDialog.dialog (
					Language.translate("Undefined property")
					,	e.toString ()
					, Language.translate("OK"), null, null, lorratec.util.LorratecDialog.ICON_ERROR);
		}

		// update the GUI
		if (myGUI != null) myGUI.setBasicInfo (Language.translate("Starting application"));
	}

	/**
	 * the run method for TMAO<br>
	 */
	@Override public void run () {
		// Kept so stopEntity can stop the running loop thread.
		tmaoThread = Thread.currentThread ();

		// first do some initialisation
		initialise ();

		// loop pinging the host
		try {
			// first, check whether there is a virtual IP
			if (hasIP ()) {
				// With suicideAfterIPChanged set, the process exits as soon as it holds the
				// virtual IP instead of watching for wake-up.
				if (thisLorratecApplication.getBooleanProperty("suicideAfterIPChanged", false) ) {
					exit (ExitCode.SUICIDE_AFTER_IP_CHANGED);
				}
				else {
					checkWakeup ();
				}
			}
			else {
				checkFallDown ();
			}
		}
		catch (Exception e) {
			LOGGER.error("tmao.run: ", e);
		}
	}

	/**
	 * Ping the primary server. If it's down, take over the virtual IP
	 * @throws Exception
	 */
	private void checkFallDown () throws Exception {
		// checkFallDown and checkWakeup call each other, alternating between holding and releasing
		// the IP until exitNow is set.
		pingUntil (true);
		if (exitNow)
			return;

		takeOverIP ();

		if (thisLorratecApplication.getBooleanProperty("suicideAfterIPChanged", false) ) {
			exit (ExitCode.SUICIDE_AFTER_IP_CHANGED);
		}
		else {
			checkWakeup ();
		}
	}

	/**
	 * Ping the primary server. If it's up again, give back the virtual IP
	 * @throws Exception
	 */
	private void checkWakeup () throws Exception {
		pingUntil (false);
		if (exitNow)
			return;

		releaseIP ();

		checkFallDown ();
	}

	/**
	 * Ping the primary server until it's up or down.
	 * @param down true to ping until it's down, false to ping until it's up.
	 */
	private void pingUntil (boolean down) {
		// Loops while the ping result equals the flag: with down=true it keeps pinging while the
		// host answers and returns on the first failure.
		boolean isPing = down;
		while (isPing == down) {
			try {
				if (exitNow)
					return;

				// ping the primary server
				if (myGUI != null) myGUI.setBasicInfo (Language.translate("Pinging") + " ...");
				isPing = ping (pingIP);

				// While the host is alive it waits pingAliveRate seconds between pings, while it
				// is dead pingDeadRate seconds, e.g. 20 s and 10 s by default.
				Thread.sleep (down ? pingAliveRate*1000 : pingDeadRate*1000);
			}
			catch (Exception e) {
				LOGGER.error("tmao.pingUntil " + (down ? "down" : "up") + ": ", e);
			}
		}
	}

	private static class ProcessExitNon0Exception extends Exception {
		public ProcessExitNon0Exception(String message) {
			super(message);
		}
	}
	
	/**
	 * Launch the given command.<br>
	 * Return true if it exits with status 0 and, when strings is non-null,
	 * its output contains one of the strings; false otherwise.
	 * @param command
	 * @param strings strings to look for in the output. If null, only the exit status counts.
	 * @return true if the command returns 0 (and outputs one of the strings). false otherwise.
	 * @throws Exception
	 */
	private static boolean executeCommand(String command, String [] strings) throws Exception {
		// send the command to the O/S
		Process	myProcess;
		try {
			if (LOGGER.isDebugEnabled()) LOGGER.debug("TMAO.executeCommand: " + command);
			myProcess = Runtime.getRuntime().exec (command);
		} catch (Throwable e) {
			LOGGER.error("TMAO.executeCommand: " + command + "\n", e);
			throw new ProcessExitNon0Exception ("Impossible to launch " + command + " ...");
		}

		try {
			// Collect the output lines containing one of the strings
			final StringBuffer outputStream = new StringBuffer ();
			ProcessOutputStreamReader outputReader = null;
			// With match strings, a reader thread scans output lines and keeps those containing
			// any string; without strings only the exit status counts.
			if (strings != null) {
				outputReader = new ProcessOutputStreamReader (command, myProcess, false);
				outputReader.setListener (new lorratec.util.ProcessOutputStreamReader.IProcessOutputStreamListener () {
					@Override
					public void onNewLine (ProcessOutputStreamReader reader, String line) {
						for (String string : strings)  {
							if (line.contains (string)) {
								if (LOGGER.isDebugEnabled()) LOGGER.debug("ExecuteCommand: " + command + ": found string: " + line);
								outputStream.append (line);
							}							
						}
					}
				});
				outputReader.start ();
			}
			
			myProcess.waitFor ();
			// Joining after the process ends ensures every output line reached the listener before
			// the result is checked.
			if (outputReader != null) {
				// Wait for the output reader to be finished (all lines have been passed to listener)
				outputReader.join ();
			}
			if (myProcess.exitValue () != 0) {
				if (LOGGER.isDebugEnabled()) LOGGER.debug("TMAO.executeCommand: " + command + ": return value = " + myProcess.exitValue ());
				return false;
			}
			else {
				if (LOGGER.isDebugEnabled()) LOGGER.debug("TMAO.executeCommand: " + command + ": return value = " + myProcess.exitValue ());
				if (strings == null) {
					return true;
				}
				else {
					return (outputStream.length () != 0);						
				}
			}
		}
		finally {
			// Kill the process
			try {	myProcess.destroy ();	} catch (Throwable e) {	}
		}
	}

	private static boolean ping (String pingIP) throws Exception {
		// Each attempt runs ping -n with this count, and the host counts as down only if every
		// attempt fails; e.g. with 3, three failures out of 3 give false.
		int numberOfRetryBeforeConsideringPingAsKo = thisLorratecApplication.getIntProperty ("numberOfRetryBeforeConsideringPingAsKo", 1);
		
		long pingTimeout = 3000; // 3 seconds
		try {
			pingTimeout = thisLorratecApplication.getDurationProperty("pingTimeout");
		} catch (LorratecProperties.PropertyNumberFormatException e1) {
			LOGGER.error("pingTimeout property format error", e1);
		} catch (LorratecProperties.NoSuchPropertyException e1) {
			LOGGER.error("pingTimeout property not defined: default is 3 seconds", e1);
		}
		
		try {
			int failed = 0;
			for (int i = 0; i < numberOfRetryBeforeConsideringPingAsKo; i++) {
				boolean status = false;
				try {
					String command = "ping -n " + numberOfRetryBeforeConsideringPingAsKo + " -w " + pingTimeout + " " + pingIP;
					// A reply line contains "TTL", so success needs both exit status 0 and such a
					// line.
					status = executeCommand (command, new String[] {"TTL"});
				}
				catch (ThreadDeath t) {
					LOGGER.error("TMAO.ping command failed (ThreadDeath) :" + pingIP, t);
					// Ping failed
				}
				catch (Throwable e) {
					LOGGER.error("TMAO.ping command failed (" + e.getMessage() + ") :" + pingIP, e);
					// Ping failed
				}
				if (! status) {
					failed++;
					if (LOGGER.isDebugEnabled()) LOGGER.debug("TMAO.ping failed for [" + pingIP + "] timeout = " + pingTimeout / 1000);
				}
				else {
					if (LOGGER.isDebugEnabled()) LOGGER.debug("TMAO.ping succeeded for [" + pingIP + "] timeout = " + pingTimeout / 1000);
				}
			}
			LOGGER.info ("TMAO.ping failed " + failed + " times on " + numberOfRetryBeforeConsideringPingAsKo);
			return failed != numberOfRetryBeforeConsideringPingAsKo;
		} catch (Throwable e) {
			throw new Exception ("Impossible to ping IP ...");
		}
	}

	private boolean hasIP () throws Exception {
		if (myGUI != null) myGUI.setBasicInfo (Language.translate("Checking virtual IP") + " ...");
		String command = "netsh interface ip show address";	
		try {
			// The virtual IP is treated as held when its text appears anywhere in the interface
			// address listing.
			boolean has = executeCommand (command, new String [] {crashRescueIP});
			LOGGER.info ("TMAO.hasIP " + crashRescueIP + ": " + (has ? "Found" : "Not found"));
			return has;
		} catch (Throwable e) {
			throw new Exception ("Impossible to show IP ...");
		}
	}

	private void takeOverIP () throws Exception {
		if (myGUI != null) myGUI.setBasicInfo (Language.translate("Adding virtual IP") + " ...");
		String command = "netsh interface ip add address " + 
			crashRescueInterface + " " + 
			crashRescueIP + " " + 
			crashRescueSubnet;
		
		try {
			// The exit status of netsh is not checked here; only a launch failure raises.
			executeCommand (command, null);
			LOGGER.info("TMAO.takeOverIP " + crashRescueIP + ": Done");
		} catch (Throwable e) {
			throw new Exception ("Impossible to add IP ...");
		}
	}

	private void releaseIP () throws Exception {
		if (myGUI != null) myGUI.setBasicInfo (Language.translate("Deleting virtual IP") + " ...");
		String command = "netsh interface ip delete address " + crashRescueInterface + " " + crashRescueIP;
		try {
			executeCommand (command, null);
			LOGGER.info ("TMAO.releaseIP " + crashRescueIP + ": Done");
		} catch (Throwable e) {
			throw new Exception ("Impossible to delete IP ..." + e.toString ());
		}
	}
	public void exit(ExitCode exitCode) {
        // Set before exiting so the ping loops stop at their next check.
        exitNow = true;
		LOGGER.info("Exiting...");
		ExitDoor.exit (exitCode.getExitCode(), this.getClass().getName(), null, "Exit request");		
	}

	@Override
	public String getApplicationName () {
		return "TM-AlwaysOn";
	}
	@Override
	public void stop() {
        exitNow = true;
		super.stop();
	}
	/**
	 * For debug purpose, launch a ping with the given IP or hostname<br>
	 * Usage: "java.exe tmao.class <IP>"
	 * @param args
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			LOGGER.error ("Usage: java.exe -DpingTimeout=<timeout_in_millis> " + tmao.class.getCanonicalName () + " <IP-Address_or_hostname>");
			return;
		}
		if (System.getProperty ("pingTimeout") != null) {
			thisLorratecApplication.setProperty ("pingTimeout", System.getProperty ("pingTimeout"));
		}
		LOGGER.info ("Pinging " + args[0]);
		try {
			boolean ping = ping (args[0]);
			if (ping) {
				LOGGER.info ("Ping succeeded");
			}
			else {
				LOGGER.info ("Ping failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
