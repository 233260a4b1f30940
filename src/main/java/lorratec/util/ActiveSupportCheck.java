/*
 * Runs a series of health checks on the running application and records each result as a "name =
 * value" line, both in the active support file and in an in-memory copy used as a mail body.
 * perform() drives everything in order: it opens the file, writes the header from
 * writeEntityInformation, runs check(), optionally stamps the mail dates, closes the file,
 * optionally mails the buffer, and finally hands this instance to activeSupport.treatEmergencies.
 * While a WatchdogManager is enabled, each check posts its figures as an event there and raises no
 * emergency of its own. Otherwise failing checks queue emergencies in emergenciesList. The static
 * diskFreeSpaceEmergencySent map survives between instances so a cleared disk alert can be
 * withdrawn on a later run.
 */
package lorratec.util;

import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;
import com.lorratec.watchdog.model.ContextId;
import com.lorratec.watchdog.model.EventCode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.Storage;
import lorratec.db.util_2;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.profile.entityProfile;
import lorratec.util.mail.MailProperties;

/**
 * This class will perform the check and fill the active support file
 *
 */
public class ActiveSupportCheck
{
	/**
	 * One logger shared by every instance; all check failures are logged through it rather than
	 * thrown.
	 */
	private static final Logger              LOGGER								= LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Supplies the output file, schedule fields (iteration, gaps, check and mail dates), the
	 * lastResult vector and the final emergency handling; this class both reads and updates those
	 * fields.
	 */
	private final ActiveSupport       activeSupport;
	/**
	 * When true, perform stamps lastMailDate and nextMailDate and calls sendTheResult once the
	 * file is closed.
	 */
	private boolean	 sendMail=false;

	/**
	 * The mail flag is fixed per instance, so one instance decides once whether its run ends with
	 * a mail.
	 */
	public ActiveSupportCheck(ActiveSupport t_active_support, boolean mailFlag)
	{
		this.activeSupport = t_active_support;
		this.sendMail = mailFlag;
		}
	
	/**
	 * Print writer over the support file, created in perform; writeInformation prints every line
	 * to it.
	 */
	private PrintWriter			writer						= null;
	/**
	 * Copy of every written line, later used as the mail body; writeInformation writes nothing at
	 * all while this is still null, that is before perform has run.
	 */
	private StringWriter		stringWriter				= null;
	
	/**
	 * Emergencies queued by addEmergency and addEmergencyTopPriority during this run; the whole
	 * instance is passed to treatEmergencies at the end of perform.
	 */
	ActiveSupport.EmergencyList	emergenciesList				= new ActiveSupport.EmergencyList();

	/**
	 * The order matters: the buffer must exist before any writeInformation call, the mail dates
	 * must be updated before nextMailDate is written, and the file must be closed before the
	 * result is mailed.
	 */
	public void perform()
	{
		FileWriter fw = null;

		// A fresh buffer per run, so a mail never carries lines from an earlier run.
		stringWriter = new StringWriter();
		
		// Cleared so lastResult holds only the name/value pairs of this run.
		activeSupport.lastResult.removeAllElements();
		this.writer = null;
		try
		{
			// FileWriter without an append flag truncates the file, so each run fully replaces the
			// previous report.
			fw = new FileWriter(activeSupport.getFile());
			writer = new PrintWriter(new BufferedWriter(fw));
			writeEntityInformation();
			check();

			if (sendMail)
				{
				activeSupport.lastMailDate = Calendar.getInstance();
				activeSupport.nextMailDate = activeSupport.computeNextMailDate();
				}
			// Written last so the file shows the next mail date as just recomputed when this run
			// mails.
			writeInformation("nextMailDate", util_2.getStringFromCalendar(this.activeSupport.nextMailDate, 1), false);

			}
		catch (IOException e)
		{
			// A failure opening or writing the file is only logged; the mail and the emergency
			// handling below still run.
			LOGGER.error("Error while writing the active support file", e);
			}
		finally
		{
			// Errors while closing are swallowed so they cannot hide the mail and emergency steps
			// that follow.
			try
			{
				if (this.writer != null)
				{
					this.writer.close();
					}
				if (fw != null)
				{
					fw.close();
					}
				}
			catch (IOException e)
			{
				// We ignore this error
				}
			}

		// Mail (only if needed) finally sent
		if (this.sendMail) 
			sendTheResult();

		// Called whatever happened above, so emergencies are still handled when the file could not
		// be written.
		activeSupport.treatEmergencies(this);
	}

	/**
	 * The call order here is the order of the sections in the file and in the mail body.
	 */
	protected void check()
	{
		checkVMSize();
		checkThreads();
		checkDiskSpace();
		checkFolderSize();
		checkEntities();
		checkProcesses();
		checkPings();
	}

	/**
	 * Header block describing this application instance and the active support schedule; each
	 * value goes through writeInformation like any check result.
	 */
	void writeEntityInformation()
	{
		writeInformation("lorratecName", thisLorratecApplication.getProperties("lorratecName"), false);
		try
		{
			// Any failure while resolving the entity type writes "ERROR" instead, so the rest of
			// the header is still produced.
			writeInformation("entityType", EntityType.fromId(((entityProfile) thisLorratecApplication.getProfile()).getType()).getName(), false);
		}
		catch (Exception e)
		{
			LOGGER.error("Error while computing this entity type", e);
			writeInformation("entityType", "ERROR", false);
		}

		entityProfile applicationProfile = thisLorratecApplication.getApplicationProfile();

		// Without an application profile, the address lines are written with empty values rather
		// than skipped.
		String ip = "";
		String hostname = "";

		if (applicationProfile != null) {
			ip = applicationProfile.getIp();
			hostname = applicationProfile.getAddress();
		}

		writeInformation("ipAddress", ip, false);
		writeInformation("hostname", hostname, false);

		writeInformation("creationDate", util_2.getStringFromCalendar(Calendar.getInstance(), 1),
				false);
		// The iteration number doubles as the check id; sendTheResult treats 0 as the first run
		// since boot.
		writeInformation("checkId", activeSupport.iteration + "", false);
		writeInformation("previousReturnCode", thisLorratecApplication.getPreviousReturnCode() + "", false);
		writeInformation("lastErrorMessage", System_Out_Display.getLastErrorString(), false);
		writeInformation("lastErrorDate",
				util_2.getStringFromCalendar(System_Out_Display.getLastErrorCalendar(), 1), false);
		writeInformation("gapBetweenCheck", activeSupport.gapBetweenCheck + "", false);
		writeInformation("gapBetweenMails", activeSupport.gapBetweenMails + "", false);
		writeInformation("nextCheckDate", util_2.getStringFromCalendar(activeSupport.nextCheckDate, 1),
				false);

		writeInformation("lorratecVersion", thisLorratecApplication.getVersionNumber(), false);
		writeInformation("lorratecJarVersion", thisLorratecApplication.getJarInfo().getVersionNumber(), false);
		writeInformation("lorratecBuildNumber", thisLorratecApplication.getJarInfo().getBuildNumber(), false);
		writeInformation("lorratecBuildDate", thisLorratecApplication.getJarInfo().getBuildDate(), false);
		writeInformation("lorratecBuildComment", "", false);
		writeInformation("lorratecBuildAuthor", thisLorratecApplication.getJarInfo().getBuildAuthor(), false);
		writeInformation("lorratecVSSBranch", thisLorratecApplication.getJarInfo().getBranch(), false);

		writeInformation("bootTime", util_2.getStringFromCalendar(thisLorratecApplication.getBootTime(), 1) + "", false);

		// Storage path computed
		if (Storage.getInstance() != null)
		{
			// Storage lines appear only when a Storage instance exists, so readers of the file
			// must tolerate their absence.
			writeInformation("storagePathConsumption", Storage.getInstance().getTotalConsumption() + "", false);
			writeInformation("storagePathMaxSize", Storage.getInstance().getMaxSize() + "", false);
			writeInformation("storageOccupAfterCleaning", Storage.getInstance().getOccupationAfterCleaning() + "", false);
			writeInformation("storageOnDelete", Storage.getInstance().getOnDelete() + "", false);
		}
	}

	/**
	 * Stores the raw pair in lastResult, then escapes the value and writes it to both the buffer
	 * and the file; the emergency argument does not change what is written.
	 */
	protected void writeInformation(String name, String value, boolean emergency)
	{
		if (stringWriter != null)
		{
			activeSupport.lastResult.addElement(new couple<String, String>(name, value));
			if (value != null)
			{
				// Backslashes are escaped first, so the backslashes added for quotes are not
				// doubled; for example a"b becomes a\"b, and C:\x becomes C:\\x.
				value = StringUtilities.replace(value, "\\", "\\\\");
				value = StringUtilities.replace(value, "\"", "\\\"");
				value = StringUtilities.replace(value, "'", "\\'");
			}

			// A null value yields the text "name = null" through string concatenation.
			String text = name + " = " + flattenString(value);
			stringWriter.write(text + FileUtilities.lineSeparator);
			writer.println(text);
		}

	}

	/**
	 * Queues a normal emergency; the id also names the check and its target, e.g.
	 * "Process,myproc".
	 */
	protected void addEmergency(String id, String text)
	{
		emergenciesList.add(new ActiveSupport.Emergency(id, text));
	}

	/**
	 * Same as addEmergency but with the third Emergency argument set to true, used for disk space
	 * and unreachable entity alerts.
	 */
	void addEmergencyTopPriority(String id, String text)
	{
		emergenciesList.add(new ActiveSupport.Emergency(id, text, true));
	}

	/**
	 * Keeps each value on one output line; null passes through unchanged.
	 */
	String flattenString(String s)
	{
		if (s == null)
			return null;
		// The platform separator is replaced first so a two-character separator becomes one space;
		// for example, if it is "\r\n", "a\r\nb" becomes "a b", and lone \n or \r characters are
		// then replaced too.
		String result = StringUtilities.replace(s, FileUtilities.lineSeparator, " ");
		result = result.replace('\n', ' ');
		result = result.replace('\r', ' ');
		return result;
	}
	// -----------------------------------------------------------------------
	// Checks
	// -----------------------------------------------------------------------

	private void checkVMSize()
	{
		// The limit stays -1 when maxVmSize is absent, empty or not a number, which disables the
		// emergency but still writes the size.
		long limit = -1;
		try
		{
			// Maximum allocated memory to VM
			if((thisLorratecApplication.getProperties("maxVmSize") != null) && (!thisLorratecApplication.getProperties("maxVmSize").isEmpty()))
				limit = thisLorratecApplication.getLongProperty("maxVmSize");
		}
		catch (LorratecProperties.NoSuchPropertyException e)
		{
			// No maxVMSize configured ==> no check
			}
		catch (LorratecProperties.PropertyNumberFormatException e)
		{
			LOGGER.error(e.getMessage(), e);
			}
		
		// totalMemory is the heap currently reserved, in bytes; two integer divisions give whole
		// megabytes, e.g. 536870912 becomes 512.
		long totalMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		
		// A limit of 0 also disables the check, since only positive limits count.
		boolean checkVmSize = (limit > 0);
		boolean emergency = checkVmSize && (totalMem > limit);

		// With the watchdog enabled, the size and positive limit are posted as an event and no
		// emergency is queued; the file line still carries the computed emergency flag.
		if (WatchdogManager.getInstance().isEnabled())
		{
			Map<String,String> context = new HashMap<String, String>();
			context.put(ContextId.MEMORY_SIZE.getId(),Long.toString(totalMem));
			if (limit > 0)
				context.put(ContextId.MEMORY_SIZE_MAX.getId(),Long.toString(limit));
			WatchdogManager.getInstance().postEvent(EventCode.MEMORY_MONITORING.getCodeString(), 
					"Monitoring of the memory",
					context);
		}
		else
		{
			if (emergency)
				addEmergency("VMSize", "Maximum VM size is reached " + totalMem + " MBytes (limit " + limit + ")");
		}
		
		// The value is "size,limit", e.g. "512,-1" when no limit is configured.
		writeInformation("VmSize", totalMem + "," + limit, emergency
		);
	}

	private void checkThreads()
	{
		// A missing or invalid maxThreadsNumber returns at once, so nothing about threads is
		// written; an empty value leaves -1, which disables the check.
		int limit = -1;
		
		try
		{
			// Maximum allocated threads
			if(!thisLorratecApplication.getProperties("maxThreadsNumber").isEmpty())
				limit = thisLorratecApplication.getIntProperty("maxThreadsNumber");
		}
		catch (LorratecProperties.NoSuchPropertyException e)
		{
			// No maxThreadsNumber configured ==> no check
			return;
		}
		catch (LorratecProperties.PropertyNumberFormatException e)
		{
			LOGGER.error(e.getMessage(), e);
			return;
		}
		
		int totalThread = ThreadUtilities.getAllThreads().length;
		
		// Unlike the VM check, a limit of 0 enables the check, so any running thread then raises
		// the emergency; the event omits the maximum in that case because it only adds positive
		// limits.
		boolean checkThreads = (limit >= 0);
		boolean emergency = checkThreads && (totalThread > limit);
		
		if (checkThreads)
		{
			if (WatchdogManager.getInstance().isEnabled())
			{
				Map<String,String> context = new HashMap<String, String>();
				context.put(ContextId.THREAD_COUNT.getId(),Integer.toString(totalThread));
				if (limit > 0)
					context.put(ContextId.THREAD_COUNT_MAX.getId(),Integer.toString(limit));
				WatchdogManager.getInstance().postEvent(EventCode.THREADS_MONITORING.getCodeString(), 
						"Monitoring of the running threads",
						context);
			}
		}
		
		// The thread line is written only on emergency, so a healthy run has no thread entry in
		// the file.
		if (emergency)
		{
			if (!WatchdogManager.getInstance().isEnabled())
				addEmergency("List of threads", "Maximum number of threads is reached " + totalThread + " (limit " + limit + ")");
			writeInformation("List of threads", totalThread + "," + limit, emergency);
		}
	}
	
	/**
	 * For each name in "processes" (split on ';' or ','), runs findProcessCommandLine followed by
	 * the name and reads the exit code as the number of matching processes; 0 means not running.
	 * For example "a;b" with exit codes 2 and 0 writes process0 = a,2 and process1 = b,0
	 * (emergency), then processCount = 2.
	 */
	private void checkProcesses()
	{
		String processes = thisLorratecApplication.getProperties("processes");
		StringTokenizer st = new StringTokenizer(processes, ";,");
		int count = 0;
		ExecuteCommand commandExecution = null;
		try
		{
			while (st.hasMoreTokens())
			{
				String processName = st.nextToken();
				// The command is read and quoted again for each process; if the property is
				// missing, the exception ends the whole loop and no processCount line is written.
				String command = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("findProcessCommandLine"));
				String cmd = command + " " + processName;
				commandExecution = new ExecuteCommand(cmd);
				if (commandExecution.run())
				{
					if (commandExecution.getExitCode() >= 0)
					{
						int processCount = commandExecution.getExitCode();
						boolean emergency = processCount == 0;
						if (WatchdogManager.getInstance().isEnabled())
						{
							boolean isProcessRunning = !emergency;
							Map<String,String> context = new HashMap<String, String>();
							context.put(ContextId.STATUS.getId(), isProcessRunning?"success":"error");
							context.put(ContextId.PROCESS.getId(),processName);
							WatchdogManager.getInstance().postEvent(EventCode.PROCESS_RUNNING.getCodeString(), 
									processName+" is "+(isProcessRunning?"running":"not running"),
									context);
						}
						else
						{
							if (emergency)
								addEmergency("Process," + processName, "Process not running:" + processName);
						}
						
						writeInformation("process" + count, processName + "," + processCount, emergency);
						count++;
						// Skips the error log below; count only advances for usable results, so
						// process numbering stays contiguous.
						continue;
					}
				}
				// Reached when the command could not run or returned a negative exit code; that
				// process gets no line and no emergency.
				LOGGER.error("Error while executing '" + cmd + "' : " + commandExecution.getErrorOutput());
			}
			writeInformation("processCount", count + "", false);
		}
		catch (LorratecProperties.NoSuchPropertyException e)
		{
			LOGGER.error(e.getMessage(), e);
		}
		catch (Throwable e)
		{
			LOGGER.error("Unexpected exception " + e.getMessage(), e);
		}
	}
	
	/**
	 * Pings each destination listed in "ping" (split on ';' or ',') and writes one line per
	 * destination, always flagged as emergency whatever the outcome; failures write "dest,false"
	 * and successes "dest,OK".
	 */
	private void checkPings()
	{
		String processes = thisLorratecApplication.getProperties("ping");
		StringTokenizer st = new StringTokenizer(processes, ";,");
		int count = 0;
		try
		{
			while (st.hasMoreTokens())
			{
				String pingDestination = st.nextToken();
				boolean makeAPing = PingSimulator.ping(pingDestination);
				if (WatchdogManager.getInstance().isEnabled())
				{
					Map<String,String> context = new HashMap<String, String>();
					context.put(ContextId.STATUS.getId(), makeAPing?"success":"error");
					context.put(ContextId.IP.getId(),pingDestination);
					WatchdogManager.getInstance().postEvent(EventCode.PING.getCodeString(), 
							makeAPing?(pingDestination+" successfully pinged"):("Unable to ping "+pingDestination),
							context);
				}
				// A failed ping is always logged, but an emergency is queued only when the
				// watchdog is disabled.
				if (!makeAPing)
				{
					LOGGER.error("Error while pinging '" + pingDestination + "'");
					if (!WatchdogManager.getInstance().isEnabled())
						addEmergency("Ping," + pingDestination, "No answer to ping");
					// Ping emergency is NEVER to be masked by over emergency
					writeInformation("ping" + count, pingDestination + "," + makeAPing, true);
				}
				else
					writeInformation("ping" + count, pingDestination + "," + (makeAPing ? "OK" : "Error"), true);
				count++;
			}
			// Any unexpected exception in the loop skips this count line and is logged below.
			writeInformation("pingCount", count + "", false);
		}
		catch (Throwable e)
		{
			LOGGER.error("Unexpected exception " + e.getMessage(), e);
		}
	}
	
	
	/**
	  * Folders for which a disk space emergency was raised, kept between
	  * two checks so that the emergency can be removed once enough
	  * space is free again
	  */
	 private static Map<String,Boolean>	diskFreeSpaceEmergencySent		= new Hashtable<String, Boolean>();

	 /**
	  * Syntax of 'diskFreeSpace' is a ';' separated list of 'folder,[threshold in Mb]'.
	  * Example : C:,10  ==> will raise an emergency if less than 10 Mb
	  * disk free space remains on disk C.
	  */
	 private void checkDiskSpace()
	 {
	     // The whole property is split on ';' only; each entry is "folder,threshold" or "-1".
	     String cmd = thisLorratecApplication.getProperties("diskFreeSpace");
	
	     StringTokenizer st = new StringTokenizer(cmd, ";");
	     // Treated as unconfigured when there are fewer than two entries, no comma and the value
	     // is not "-1"; for example "" or "C:" raise the alert, while "C:,10" and "-1" do not. The
	     // "syntax" key is recorded in the static map.
	     if ((st.countTokens() < 2) && (cmd.trim().compareTo("-1") != 0) && !cmd.contains(","))
	     {
	         addEmergency("DiskFreeSpace not configured",
	                 "Alert : DiskFreeSpace not configured on this server (" + thisLorratecApplication.getName()
	                         + ")\n" + "Please configure it or set it to '-1' if you don't want to receive "
	                         + "this emergency anymore");
	         diskFreeSpaceEmergencySent.put("syntax", true);
	     }
	     int count = 0;
	     while (st.hasMoreTokens())
	     {
	         String folderAndLimit = st.nextToken();
	         // A "-1" entry is skipped without being counted or written.
	         if (folderAndLimit.trim().compareTo("-1") == 0)
	             continue;
	
	         // Extraction
	         StringTokenizer st2 = new StringTokenizer(folderAndLimit.trim(), ",");
	         // The part before the first comma is the folder; a missing or unparsable threshold
	         // leaves -1, which disables the threshold test but not the missing-folder test.
	         String folder = st2.nextToken().trim();
	         long limit = -1;
	         try
	         {
	             if (st2.hasMoreTokens())
	                 limit = Long.parseLong(st2.nextToken().trim());
	         }
	         catch (NumberFormatException e)
	         {
	             LOGGER.error(e.getMessage(), e);
	         }
	
	         boolean notFound = false;
	         // A result of -1 means the free space is unknown; only then is the folder tested for
	         // existence.
	         long freeSpace = FileUtilities.computeDiskFreeSpace(folder);
	         if (freeSpace == -1)
	         {
	             File f = new File(folder);
	             if (!f.exists())
	                 notFound = true;
	         }
	         
	         boolean emergency ;

	         if (WatchdogManager.getInstance().isEnabled())
	         {
	        	// A bare drive letter such as "C" becomes "C:" so File can report its total space;
	        	// the adjusted name is what the event carries.
	        	if(folder.length() == 1 && Character.isLetter(folder.charAt(0)))
	        		folder = folder + ":";
	        	
	        	File folderFile = new File(folder);
	        	long totalSpace = folderFile.getTotalSpace()/1024/1024;  
	        			
	        	Map<String,String> context = new HashMap<String, String>();
	        	context.put(ContextId.TOTAL_SPACE.getId(), Long.toString(totalSpace));
	        	context.put(ContextId.FREE_SPACE.getId(), Long.toString(freeSpace));  
	        	context.put(ContextId.DISK.getId(),folder);
	        	
	 			WatchdogManager.getInstance().postEvent(EventCode.DISK_SPACE.getCodeString(), 
						"Check disk space on disk ["+folder+"]",
						context);
	 			// With the watchdog enabled, the loop continues before writeInformation, so no
	 			// per-folder line is written and diskFreeSpaceCount stays 0; this also keeps
	 			// emergency assigned wherever it is read below.
	 			continue;
	         }
	         else
	         {
		         // For example, free space 8 with threshold 10 is an emergency, while free space
		         // -1 for an existing folder is not, since neither value can be compared.
		         emergency = (((freeSpace >= 0) && (limit >= 0) && (freeSpace <= limit)) || notFound);
		         if (emergency)
		         {
		             if (notFound)
		                 addEmergency("DiskSpace," + folder, "Folder to check '" + folder + "' doesn't exist");
		             else
		                 addEmergencyTopPriority("DiskSpace," + folder, "Not enough free disk space for '" + folder
		                         + "' :" + (notFound ? " disk not found" : freeSpace + " Mb (required " + limit));
		             // The folder is remembered so a later run that finds enough space calls
		             // removeEmergency and forgets it; the map is static, so this works across
		             // instances.
		             diskFreeSpaceEmergencySent.put(folder, true);
		         }
		         else if (diskFreeSpaceEmergencySent.get(folder) != null)
		         {
		             System_Out_Display.removeEmergency("DiskSpace," + folder,
		                     "Disk free space above limit (" + limit + ") ==> OK");
		             diskFreeSpaceEmergencySent.remove(folder);
		         }
	        }
	         
	         // The value is "folder,freeSpace,limit", e.g. "C:,8,10".
	         writeInformation("diskFreeSpace" + count, folder + "," + freeSpace + "," + limit, emergency);
	         count++;
	     }
	
	     writeInformation("diskFreeSpaceCount", count + "", false);
	
	 }

    /**
    * Syntax is a ';' separated list of 'folder,[threshold in Mb],[file count threshold]'
    */
    private void checkFolderSize() 
    {
        // Reads the watchdog state once, so the whole loop follows one branch even if the state
        // changes meanwhile.
        String prop = thisLorratecApplication.getProperties("folderSpaceUsed");
        StringTokenizer st = new StringTokenizer(prop, ";");
        boolean isWatchdogEnabed = WatchdogManager.getInstance().isEnabled();

        int count = 0;
        while (st.hasMoreTokens()) 
        {
            String folderAndLimit = st.nextToken();
            if (folderAndLimit != null) 
            {
                folderAndLimit.trim();
            }

            // Extraction
            StringTokenizer st2 = new StringTokenizer(folderAndLimit, ",");
            // The size threshold is parsed as a double and the file count threshold as a long; a
            // bad number is logged and left at -1, which disables that test.
            String folder = st2.nextToken();
            if (folder != null && !folder.isEmpty()) 
            {
                folder = folder.trim();
            }
            double limit = -1;
            long fileCountLimit = -1;
            try
            {
                if (st2.hasMoreTokens())
                    limit = new Double(st2.nextToken().trim()).doubleValue();
            }
            catch (NumberFormatException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            try
            {
                if (st2.hasMoreTokens())
                    fileCountLimit = Long.parseLong(st2.nextToken().trim());
            }
            catch (NumberFormatException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            FileUtilities.FolderInfo info = null;
            if (folder != null)
            {
                // A null FolderInfo is treated as a missing folder: without the watchdog it queues
                // an emergency, and the size is reported as 0 and the file count as -1.
                info = FileUtilities.computeFolderInfo(new File(folder));
                if (!isWatchdogEnabed && (info == null))
                {
                    addEmergency("FolderDoesNotExist," + folder, "Folder does not exist '" + folder + "'");
                }
            }
            double spaceUsed = 0;
            if (info != null)
                spaceUsed = (double) info.getSpaceUsed() / 1024 / 1024;
            
            // The comparisons use >=, so exactly reaching a limit is already an emergency, and a
            // limit of 0 flags any existing folder.
            boolean emergency = ((info != null) && (limit >= 0) && (spaceUsed >= limit));
            boolean fileCountEmergency = ((info != null) && (fileCountLimit >= 0) && (info.getFileCount() >= fileCountLimit));
            if (!isWatchdogEnabed)
            {
	            if (emergency)
	            {
	                addEmergency("FolderSize," + folder, "Folder size too large '" + folder + "' :"
	                        + StringUtilities.formatNumber(spaceUsed, 3) + " Mb ( limit " + limit + ")");
	            }
	            if (fileCountEmergency)
	            {
	                addEmergency("FileCount," + folder, "Too many files in folder '" + folder + "' :"
	                        + info.getFileCount() + " ( limit " + fileCountLimit + ")");
	            }
            }
            
            if (isWatchdogEnabed)
            {
            	// An event is posted only when at least one threshold is positive; a size limit of
            	// 0.5 still posts one, but the maximum is left out because (int)0.5 is 0.
            	if (limit > 0 || fileCountLimit > 0)
            	{
	            	Map<String,String> context = new HashMap<String, String>();
	            	context.put(ContextId.FOLDER.getId(),folder);
	            	context.put(ContextId.EXISTING.getId(),info != null?WatchdogManagerHelper.TRUE_FLAG:WatchdogManagerHelper.FALSE_FLAG);
	            	if (info != null)
	            	{
	            		context.put(ContextId.FOLDER_SIZE.getId(),Long.toString((long)spaceUsed));
	            		if ((int)limit > 0)
	            			context.put(ContextId.FOLDER_SIZE_MAX.getId(),Long.toString((int)limit));
	            		context.put(ContextId.FILES_COUNT.getId(),Long.toString(info.getFileCount()));
	            		if (fileCountLimit > 0)
	            			context.put(ContextId.FILES_COUNT_MAX.getId(),Long.toString(fileCountLimit));
	            	}
	            	WatchdogManager.getInstance().postEvent(EventCode.FOLDER_SIZE.getCodeString(), 
							"Check folder space ["+folder+"]",
							context);
            	}
            }
            	
            // Three lines are written per folder; folderExist is flagged when the folder info is
            // missing.
            writeInformation("folderExist" + count, folder, info == null);
            writeInformation("folderSize" + count,
                    folder + "," + StringUtilities.formatNumber(spaceUsed, 3) + "," + limit, emergency);
            writeInformation("folderFiles" + count, folder + "," + (info == null ? -1 : info.getFileCount()) + ","
                    + fileCountLimit, fileCountEmergency);

            count++;
        }
        writeInformation("folderSizeCount", count + "", false);
    }
	
	/**
	* Syntax is a list of 'entityName'
	* Example : Lorratec_DB_3, Lorratec_NMA_1,Lorratec_GUI_1
	*/
	public Vector checkEntities()
	{
		// Pings each entity listed in "entityChecks" (split on ';' or ','), writes an OK/NOK line
		// for each and returns one readable status string per entity in the same order; without
		// the watchdog, an unreachable entity queues a top-priority emergency.
		String prop = thisLorratecApplication.getProperties("entityChecks");
		StringTokenizer st = new StringTokenizer(prop, ";,");
		Vector result = new Vector();
		int count = 0;
		while (st.hasMoreTokens())
		{
			String entity = st.nextToken().trim();
			boolean isOK = 	ClientSession.pingEntity(entity);
			boolean emergency = !isOK; 
			
			if(WatchdogManager.getInstance().isEnabled())
			{
				Map<String,String> context = new HashMap<String, String>();
				context.put(ContextId.STATUS.getId(), isOK?"success":"error");
				context.put(ContextId.ENTITY.getId(),entity);
				WatchdogManager.getInstance().postEvent(EventCode.ENTITY_REACHED.getCodeString(), 
						(isOK?("Entity "+entity+" has been successfully reached"):("Impossible to reach entity "+entity)),
						context);
			}
			else
			{
				if (emergency)
					addEmergencyTopPriority("UnreachableEntity," + entity, "Entity cannot be reached '" + entity + "'");
			}
			
			writeInformation("entityCheck" + count, entity + "," + (isOK ? "OK" : "NOK"), emergency);
			// The returned text differs from the file value: "Success" or "Not (correctly)
			// running" instead of OK/NOK.
			result.addElement(entity + " = " + (isOK ? "Success" : "Not (correctly) running"));
			count++;
		}
		writeInformation("entityCheckCount", count + "", false);
		return result;
	}

	
	// -----------------------------------------------------------------------
	// Output
	// -----------------------------------------------------------------------

	void sendTheResult()
	{
		// When mail is disabled, returns before touching lastMailDate, even though perform may
		// already have set it.
		if (!MailProperties.isMailEnabled())
			return;
		
		this.activeSupport.lastMailDate = Calendar.getInstance();
		LOGGER.info("AS.sendTheResult ");

		String id;
		// Iteration 0 marks the first run since boot; the previous return code then picks the
		// label "Manual reboot" when it is below 8000, and "Boot" otherwise.
		if (this.activeSupport.iteration == 0)
		{
			// iteration being zero, it means that it is the first run
			// since boot
			int tmp = thisLorratecApplication.getPreviousReturnCode();
			if (tmp < 8000)
				id = "Manual reboot";
			else
				id = "Boot";
		}
		else
		{
			id = this.activeSupport.iteration + "";
		}

		// Mails the whole buffer from this run with the chosen id and the support file.
		ActiveSupport.sendMail(
				3, 
				stringWriter.toString(), id, activeSupport.getFile());
	}

}
