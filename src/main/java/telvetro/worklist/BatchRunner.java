/*
 * Runs the batch command once in its own thread and answers liveness queries from the managing
 * BatchManager. run starts the process in the configured directory, passes its standard output and
 * error through two reader threads into the manager's logs, and blocks until the process exits.
 * Each standard output line and each successful echo command records a time. isProcessDead, called
 * from the manager's thread, compares the newer of those two times with checkInterval and runs
 * echo probes when it is stale. exit destroys the process, which releases run from waitFor.
 */
package telvetro.worklist;

import java.io.File;
import java.util.Calendar;

import lorratec.util.ProcessOutputStreamReader;

class BatchRunner extends Thread {

   /**
    * -1 means no output line has been seen yet. Otherwise it holds milliseconds since the epoch,
    * set from the output reader thread.
    */
   private long lastActivityDate = -1;
   /**
    * -1 until an echo command first exits with 0.
    */
   private long lastEchoDate = -1;
   BatchInfo info = null;
   BatchManager manager = null;
   
   public BatchRunner(BatchManager manager, String name) {
	   super(name+".Runner");
	   this.manager = manager;
	   this.info = manager.info; 
   }

   
   public void run() {
			manager.logLine("ECHO > Start activity "+info.activityCommand+" in "+info.activityDirectory, BatchManager.LOG_ERR);
			try {
				// Runtime.exec splits the command string on whitespace. Any failure to start,
				// including a missing directory, is logged and ends this thread with
				// activityProcess still null.
				activityProcess = Runtime.getRuntime().exec(info.activityCommand,
						null,new File(info.activityDirectory));
            } catch (Throwable exception) {
				manager.logLine("ACTIVITY > Impossible to execute command "
						+ info.activityCommand+": "+exception.toString(), BatchManager.LOG_ERR);
				return;
			}
			
			// activity process: read out and err stream
			try {
				// read out stream
				ProcessOutputStreamReader outputReader = 
                    new ProcessOutputStreamReader(info.activityCommand, activityProcess, false);
				// Only standard output lines count as activity. Lines on the error stream are
				// logged but do not refresh lastActivityDate.
				outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
					@Override
                    public void onNewLine(ProcessOutputStreamReader reader,
							String line) {
                        lastActivityDate = Calendar.getInstance().getTimeInMillis();
						manager.logLine("ACTIVITY > " + line,
								BatchManager.LOG_MSG);
					}
				});
				outputReader.start();
				
				// read err stream
				ProcessOutputStreamReader errorReader = 
                    new ProcessOutputStreamReader(info.activityCommand, activityProcess, false);
				errorReader.setReadErrorOutputStream(true);
				errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
					@Override
                    public void onNewLine(ProcessOutputStreamReader reader,
							String line) {
						manager.logLine("ACTIVITY > " + line,
								BatchManager.LOG_ERR);
					}
				});
				errorReader.start();
                // Blocks this runner thread until the process ends, either by itself or through
                // exit().
                activityProcess.waitFor();

				// A non-zero exit is only logged; any restart is left to the manager's next dead
				// check.
				if (activityProcess.exitValue() != 0) {
					manager.logLine(
							"ACTIVITY > Command exited with error "
									+ info.activityCommand, BatchManager.LOG_ERR);
				}
			} catch (Throwable exception) {
				manager.logLine("ACTIVITY > Error while executing command " + info.activityCommand, BatchManager.LOG_ERR);
				// A failure while reading or waiting destroys the process so it does not keep
				// running unwatched.
				activityProcess.destroy();
        }
        }
	
	/**
	 * Either source shows the process is alive, so the later timestamp wins. When both are -1, the
	 * result is -1.
	 */
	private long getLastResponseDate() {
		return Math.max(lastActivityDate, lastEchoDate);
	}
	
	/**
	 * With checkInterval of 0 or less, the process is always reported alive. Otherwise, when
	 * nothing has been heard or the last response is at least checkInterval ms old, echo is tried
	 * once, or up to nbEchoRetriesBefRestart times when that value is positive. With 3, attempts
	 * run for counts 0, 1 and 2, and the first success returns false.
	 */
	public boolean isProcessDead() {
		if (info.checkInterval<=0) return false;
		if ((getLastResponseDate()<=0) ||
			(Calendar.getInstance().getTimeInMillis()-getLastResponseDate()>=info.checkInterval)) {
            int nbEchos = 0; 
			while ((nbEchos==0) || 
				   ((info.nbEchoRetriesBefRestart>0) &&
				    (nbEchos<info.nbEchoRetriesBefRestart))) 
				if (makeEcho()) return false;
                else
                    nbEchos++;
           return true;
		}
		else return false;
	}
	
	/**
	 * Runs the echo command with no working directory, logs both its streams, and treats exit code
	 * 0 as alive, recording lastEchoDate. A launch failure, a non-zero exit or an error while
	 * waiting returns false. An empty command returns true without touching lastEchoDate, so every
	 * later stale check reaches this method again.
	 */
	private boolean makeEcho() {
		// A null or empty echo command counts as alive.
		if (info.echoCommand==null || info.echoCommand.length()==0) return true;
		manager.logLine("ECHO > Start echo "+info.echoCommand, BatchManager.LOG_MSG);
		Process echoProcess = null; 
		try {
			echoProcess = Runtime.getRuntime().exec(info.echoCommand);
		} catch (Throwable exception) {
			manager.logLine("ECHO > Impossible to execute echo "+info.echoCommand+": "+exception.toString(), BatchManager.LOG_ERR);
			return false;
		}
		
		// echo process: read out stream
		try {
			ProcessOutputStreamReader outputReader = 
                new ProcessOutputStreamReader(info.echoCommand, echoProcess, false);
			outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
				@Override
                public void onNewLine(ProcessOutputStreamReader reader, String line) {
					manager.logLine("ECHO > " + line, BatchManager.LOG_MSG);
				}
			});
			outputReader.start();

			// read err stream
			ProcessOutputStreamReader errorReader = 
                new ProcessOutputStreamReader(info.echoCommand, echoProcess, false);
			errorReader.setReadErrorOutputStream(true);
			errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
				@Override
                public void onNewLine(ProcessOutputStreamReader reader, String line) {
					manager.logLine("ECHO > " + line, BatchManager.LOG_ERR);
				}
			});
			errorReader.start();
            echoProcess.waitFor();
			if (echoProcess.exitValue() == 0) {
                lastEchoDate = Calendar.getInstance().getTimeInMillis();
				return true;
			} else {
				manager.logLine("ECHO > Echo exited with error " + info.echoCommand, BatchManager.LOG_ERR);
			}
		} catch (Throwable exception) { 
			manager.logLine("ECHO > Error while executing echo " + info.echoCommand, BatchManager.LOG_ERR);
			echoProcess.destroy();
        }
        return false;
    }
	

	private Process activityProcess = null;
	
	/**
	 * Only the external process is destroyed; the runner thread ends once waitFor returns. Does
	 * nothing if the command never started.
	 */
	public void exit() {
		if (activityProcess!=null) activityProcess.destroy();
		
	}
}
