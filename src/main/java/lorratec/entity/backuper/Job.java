/*
 * Runs a fixed list of commands as a background thread, one round every interval seconds, and
 * stops a round at the first command that CommandExecutor reports as failed. The constructor
 * splits each command's semicolon-separated error codes and error strings into lists indexed like
 * the commands, and run hands list i to the executor of command i. After each command and each
 * round, run updates status and fires a JobEvent to listeners such as JobList. On failure it opens
 * an emergency through the watchdog or System_Out_Display, and the next fully successful round
 * closes it.
 */
package lorratec.entity.backuper;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.entity.dicomQR.CommandExecutor;
import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;

public class Job extends Thread {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * UNKNOWN until the first command runs, WORKING after each command, then OK or KO once a round
     * ends.
     */
    public static enum JobStatus {
    	OK,
    	KO,
    	UNKNOWN,
    	Controler,
    	WORKING
    }
	
	private DefaultEventProducer eventProducer = new DefaultEventProducer();
	private String name;
	private String description;
	private int interval;
	private Vector<String> vCommand;
	private Vector<Vector<Integer>> vErrorCode = new Vector<>();
	private Vector<Vector<String>> vErrorMessage = new Vector<>();
	private JobStatus status;
	private Date lastSuccess;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Filled by sendEmergency; closeEmergency sends one completion notice per entry and then
	 * empties the list.
	 */
	private Vector<String> emergencyID = new Vector<>();
	/**
	 * True while an emergency is open, so a failing job raises at most one until a successful
	 * round closes it.
	 */
	private boolean isMailSent = false;
	
	public Job(int interval, Vector<String> vCmd, Vector<String> vErrorCode, Vector<String> vErrorMessage, String name, String description) {
		this.interval = interval;
		this.vCommand = vCmd;
		// Each entry is split on ';', e.g. "0;2;x" gives [0, 2]: a part that is not an integer is
		// logged and dropped.
		for (int j = 0; j < vErrorCode.size(); j++) {
			String[] data = vErrorCode.get(j).split(";");
			this.vErrorCode.add(new Vector<>());
			for (String d : data) {
				try {
					this.vErrorCode.get(j).add(Integer.parseInt(d));
				} catch (NumberFormatException ex) {
		            LOGGER.error("Unable to parse the Integer error code : {}", d, ex);
				}
			}
		}
		for (int j = 0; j < vErrorMessage.size(); j++) {
			String[] data = vErrorMessage.get(j).split(";");
			this.vErrorMessage.add(new Vector<>());
			for (String d : data) {
				this.vErrorMessage.get(j).add(d);
			}
		}
		this.name = name;
		this.description = description;
		this.status = JobStatus.UNKNOWN;
	}
	
	/**
	 * Endless loop running the job's commands every interval seconds and
	 * keeping the logs of the failing command
	 */
	@Override
	public void run() {
		int errorNumber = 0;
		String command = "";
		CommandExecutor executor;
		boolean correctlyTerminated;
		int commandSuccessed;
		String output = "";
		String lastErrorMsg = "";
		String lastError = "";
		String lastErrorLog = "";
		
		while (true) {
			try {
				// Equals the command count only when no command failed; an empty command list
				// therefore counts as success.
				commandSuccessed = 0;
				output = "";
				for (int i =0; i < vCommand.size(); i++) {
					command = vCommand.get(i);
					executor = new CommandExecutor();
					executor.setErrorStrings(vErrorMessage.get(i).toArray(String[]::new));
					executor.setSuccessStrings(new String[]{});
					executor.setErrorCodes(vErrorCode.get(i).stream().mapToInt(Integer::intValue).toArray());
					executor.mustRememberTheLogs(true);
					LOGGER.info("Execute : " + command);
					correctlyTerminated = executor.runCommand(command);
					status = JobStatus.WORKING;
					eventProducer.fireEvent(new JobEvent(this));
					if (!correctlyTerminated) {
				        lastError = executor.getErrorMessage();
				        // The first failure ends the round, later commands are skipped, and
				        // command keeps the failing one for the message.
				        lastErrorLog = executor.getLogs();
						break;
					}
					commandSuccessed++;
				}
		        //UPDATE THE STATUS
		        if (commandSuccessed == vCommand.size()) {
					status = JobStatus.OK;
					lastSuccess = new Date();
					eventProducer.fireEvent(new JobEvent(this));
					errorNumber = 0;
					// close the emergency if sent
					if (isMailSent) {
						// The completion notice carries the last failure text prefixed with END,
						// so it matches the failure it ends.
						closeEmergency("END " + lastErrorMsg);
					}
		        } else if (status != JobStatus.KO) {
					status = JobStatus.KO;
					eventProducer.fireEvent(new JobEvent(this));
					errorNumber++;
					
					lastErrorMsg = "Name : " + this.name + "\nDescription : " + this.description + "\nCommand : " + command + "\nError : " + lastError + "\nOutput : " + lastErrorLog ;
					if (!isMailSent) {
						sendEmergency(lastErrorMsg);
					}
		        } else {
					errorNumber++;
					eventProducer.fireEvent(new JobEvent(this));
			        // Every tenth consecutive pass through this branch resets the counter and
			        // rebuilds the message; an emergency is raised only if none is open.
			        if (errorNumber == 10) {
			        	errorNumber = 0;
						lastErrorMsg = "Name : " + this.name + "\nDescription : " + this.description + "\nCommand : " + command + "\nError : " + lastError + "\nOutput : " + lastErrorLog ;
						if (!isMailSent) {
							sendEmergency(lastErrorMsg);
						}
			        }
		        }
		        // interval is in seconds, e.g. 90 sleeps 90000 ms; an interrupt only logs its
		        // message and the loop goes on.
		        Thread.sleep(interval * 1000);
			} catch (InterruptedException ex) {
				System_Out_Display.addSaveError(ex.getMessage());
			}
		}
	}

	/**
	 * Logs the text and sends it to the watchdog under backup/job-failure when that is enabled,
	 * otherwise shows it as a local emergency.
	 */
	private void sendEmergency(String text) {
		String newEmergency = "Job" + (new Date().getTime());
		emergencyID.add(newEmergency);
		if (WatchdogManager.getInstance().isEnabled()) {
        	LOGGER.error(text);
			WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "backup", "job-failure", text);
		} else {
			System_Out_Display.addEmergency("Job failure", text);
		}
		isMailSent = true;
	}
	
	/**
	 * Ends the failure once per recorded ID with the same text, through the watchdog or the local
	 * display as in sendEmergency, then resets so the next failure raises a new emergency.
	 */
	private void closeEmergency(String text) {
		for (String anEmergencyID: emergencyID) {
			if (WatchdogManager.getInstance().isEnabled()) {
        		WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "backup", "job-failure", text);
			} else {
				System_Out_Display.removeEmergency("Job failure", text);
			}
		}
		emergencyID.clear();
		isMailSent = false;
	}

	/**
	 * @return the eventProducer
	 */
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the status
	 */
	public JobStatus getStatus() {
		return status;
	}

	/**
	 * @return the lastSuccess
	 */
	public String getLastSuccess() {
		// A fixed placeholder is returned before the first fully successful round.
		if (lastSuccess != null) {
			return this.dateFormat.format(this.lastSuccess);
		}
		return "Not yet succeded";
	}

    @Override
    public String toString() {
        return "Job : " + description + " all " + interval + " seconds";
    }

}
