/*
 * Checks a remote upgrade server for a newer application jar, stores it next to the running jar,
 * and schedules a reboot to start using it. A constructor resolves the server address from a given
 * profile or from the 'upgradeServer' property, recording failures in isValid. getTheNewUpdateInfo
 * then derives the running jar's version and build number from its file name, looks up the
 * server's RemoteService over RMI and sends a BEUCheckIfUpgradeNeededMessage. When an upgrade is
 * offered, it downloads and verifies the jar if it is absent. Its success stores the reboot window
 * in upgradeSince and upgradeUntil, which scheduleNextReboot reads, so that call depends on a
 * prior true result.
 */
package lorratec.upgrade;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.Naming;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.RebootDailyAction;
import lorratec.entity.tms.remoteService.RemoteServiceServer;
import lorratec.entity.tms.remoteService.UnknownRemoteServiceMessage;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.IpPortEntry;
import lorratec.profile.entityProfile;
import lorratec.util.CalendarUtilities;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.SafeFileOutputStream;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;

public class BackEndUpgradeClient
{
	
	/**
	 * Stays null when the no-argument constructor cannot find the configured profile;
	 * connectToUpdateServer then refuses to connect.
	 */
	private IpPortEntry updateServer;
	/** Automatically connected to the newer jar remote service */
	private RemoteServiceServer currentBackEndRemoteService;
	/**
	 * Window strings taken from the upgrade answer; they are null until getTheNewUpdateInfo has
	 * returned true.
	 */
	private String upgradeSince;
	private String upgradeUntil;
	/**
	 * Cleared by any failed configuration check; connectToUpdateServer refuses to connect while it
	 * is false.
	 */
	private boolean isValid;
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	/**
	 * Uses the given profile as update server.
	 * @param updateServer The server to look for upgrades
	 */
	public BackEndUpgradeClient(entityProfile updateServer)
	{
		// Only the profile's IP and port are kept.
		this.updateServer = new IpPortEntry(updateServer.getIp(), updateServer.getPort());
		isValid = true;
	}
	
	/** Called if the update server is found locally (configuration, etc.) */
	public BackEndUpgradeClient()
	{
		isValid = true;
		String upgradeToLatestJarServer = thisLorratecApplication.getProperties("upgradeServer");
		
		// Execution carries on to the profile lookup below even in this case; isValid stays false
		// whatever that lookup finds.
		if (upgradeToLatestJarServer.isEmpty())
		{
    		LOGGER.error("The 'upgradeServer' configuration is empty");
    		LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Error connecting the upgrade server"), Language.translate("The 'upgradeServer' configuration is empty"));
    		isValid = false;
		}
		
		entityProfile ep = entityProfile.findProfile(upgradeToLatestJarServer);
		if (ep == null)
		{
    		LOGGER.error("The 'upgradeServer' configuration [" + upgradeToLatestJarServer + "] is not correct");
    		LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Error connecting the upgrade server"), StringUtilities.formatMessage(Language.translate("The 'upgradeToLatestJarServer' configuration {0} is not correct"), new Object[] {upgradeToLatestJarServer}));
    		isValid = false;
		}
		else
		{
			this.updateServer = new IpPortEntry(ep.getIp(), ep.getPort());
			// Fails when the address built from the profile's IP and port is not valid, for
			// example an unparsable host.
			if ((updateServer == null || (updateServer.isValid() == false)))
			{
	    		LOGGER.error("GetLatestJarUpgradeClient.connectToUpdateServer: invalid server [" + updateServer + "]");
	    		LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Error connecting the upgrade server"), StringUtilities.formatMessage(Language.translate("The 'upgradeServer' configuration {0} is not valid"), new Object[] {upgradeToLatestJarServer}));
	    		isValid = false;
			}
		}
	}

	public boolean isValid()
	{
		return isValid;
	}
	
	private boolean connectToUpdateServer()
	{
		if ((updateServer == null || (updateServer.isValid() == false)) || (isValid == false))
		{
    		LOGGER.error("invalid server [" + updateServer + "]");
			return (false);
		}

		
		String url = null;
		try
		{
			url = "//" + updateServer.getConvertedAddress() + ":" + updateServer.getPort() + "/RemoteService";
			LOGGER.info("Linking with " + url + " for BackEndUpgrade");
			currentBackEndRemoteService = (RemoteServiceServer) Naming.lookup(url);
			return (true);
		}
		catch (Throwable t)
		{
    		LOGGER.error("Not possible to connect to server : " + url + "). RMI lookup failed for the following reason :  " + t.getMessage());
			return (false);
		}
	}

	/**
	 * Returns true only when a newer jar is in the running jar's folder, either just downloaded or
	 * already present, and the reboot window has been stored.
	 */
	public boolean getTheNewUpdateInfo()
	{
		final File jarPathName = getJarName();

		if (jarPathName == null)
		{
    		LOGGER.warn("jar is null ==> probably running in dev environment ==> stop here");
    		return (false);
		}	
		final String version = Upgrade.getReleaseAndVersion(thisLorratecApplication.getVersionNumber());
		String buildNumberString = null;
		int buildNumber;
		try
		{
			final String jarStartString = "tm-pacs-" + version;
			if (!jarPathName.getName().startsWith(jarStartString))
			{
	    		LOGGER.warn("jar name [" + jarPathName.getName() + "] doesn't correspond to the version [" + version + "] ==> stop here");
	    		return (false);
			}
			// Takes the text between "tm-pacs-" plus the version and the ".jar" suffix, which
			// getJarName guarantees. For version "5.2" and file "tm-pacs-5.2-123.jar", this yields
			// "-123".
			buildNumberString = jarPathName.getName().substring(jarStartString.length(), jarPathName.getName().length() - 4);
			if (buildNumberString.endsWith("-debug"))
			{
	    		LOGGER.warn("debug jar configuration doesn't use this functionality (" + jarPathName + ")");
	    		return (false);
			}
			if ("DEV".equals(buildNumberString))
			{
	    		LOGGER.warn("only production jars may use this functionality (" + jarPathName + ")");
	    		return (false);
			}
			// For "-123" there is no second dash, so substringBetween gives null and
			// substringAfter gives "123". For "-123-x" it gives "123" directly. A string with no
			// dash is parsed as it is.
			if (buildNumberString.contains("-"))
			{
				String temporaryBuildNumber = StringUtils.substringBetween(buildNumberString, "-", "-");
				if (StringUtils.isBlank(temporaryBuildNumber))
					temporaryBuildNumber = StringUtils.substringAfter(buildNumberString, "-");
				buildNumberString = temporaryBuildNumber;
			}
			buildNumber = Integer.parseInt(buildNumberString);
		}
		catch (Throwable t)
		{
			// Any parse failure ends with build number -1, which the check further down turns into
			// a false result. The literal "BUILD.NUMBER" placeholder returns early with only a
			// warning.
			buildNumber = -1;
			if ("BUILD.NUMBER".equals(buildNumberString))
			{
	    		LOGGER.warn("only production jars may use this functionality (" + jarPathName + ")");
	    		return (false);
			}
			LOGGER.error("Trying to extract build number from [" + thisLorratecApplication.getJarInfo().getBuildNumber() + "]", t);
		}
			
		// Ask for a newer Jar
		if ((jarPathName == null) || (!jarPathName.exists()))
		{
			return (false); // exit now.
		}

		if (version == null)
		{
			LOGGER.error("impossible to find the current version. Impossible to test for a newer jar");
    		return (false);
		}

		if (buildNumber == -1)
		{
			LOGGER.error("impossible to find the current build number. Impossible to test for a newer jar");
    		return (false);
		}

		
		// If the local host cannot be resolved, the request is still sent with this default text.
		String ip = "Unknown IP";
		try
		{
			ip = InetAddress.getLocalHost().getHostAddress();
		}
    	catch (Exception e) {LOGGER.error("Impossible to get the InetAddress: " + e);}

		BEUCheckIfUpgradeNeededMessage message =
			new BEUCheckIfUpgradeNeededMessage
				(thisLorratecApplication.getProperties("globalName"), jarPathName.getName(), version, buildNumber, thisLorratecApplication.getApplicationName(), ip);
		// The lookup's result is read back through the field rather than the returned boolean.
		connectToUpdateServer();
		if (currentBackEndRemoteService == null)
		{
			LOGGER.error("Impossible to get a connection to the server ==> impossible to check for the Back End Upgrade.");
			return (false);
		}
		BEUMessage answer;
		try
		{
			// A reply that is not a BEUMessage throws ClassCastException, which the catch-all
			// below logs.
			answer = ((BEUMessage) currentBackEndRemoteService.execute(message));
			if (answer instanceof BEUErrorMessage)
			{
				LOGGER.error("Error when connecting the BackEnd Upgrade Server: " + ((BEUErrorMessage) answer).getMessage());
				return (false);
			}
		}
		catch (UnknownRemoteServiceMessage ursm)
		{
			// Reached when the server has no handler for this message type; it must be caught
			// before the general Throwable catch.
			LOGGER.error("The Check BackEnd Upgrade Remote Service is not started on the TMS. Is the checkBackEndUpdate.action.xml running on this server ?");
			return (false);
		}
		catch (Throwable t)
		{
			LOGGER.error("Error", t);
			return (false);
		}
			
		// A null reply also fails this test.
		if (!(answer instanceof BEUUpgradeNeededAnswerMessage))
		{
			LOGGER.error("bad class of answer of BEUCheckIfUpgradeNeededMessage");
			return (false);
		}
		
		if (!((BEUUpgradeNeededAnswerMessage) answer).isUpgradeNeeded())
		{
			return (false); // no need to upgrade.
		}
		
		final String newJarName = ((BEUUpgradeNeededAnswerMessage) answer).getJarName();
		LOGGER.info("new jar [" + newJarName + "] found at server (" + updateServer +"). ");

		// Ok here we found a newer jar remotely. Download it if needed.
		final File newJarFile = new File(jarPathName.getParent(), newJarName);
		if (!isInFolder(newJarFile, jarPathName.getAbsoluteFile().getParentFile()))
		{
			LOGGER.error("jar name [" + newJarName + "] received from server (" + updateServer + ") does not designate a file in the jar folder");
			return (false);
		}
		// An existing file of that name is used as it is, with no CRC or length check.
		if (!newJarFile.exists())
		{
			// Download the jar file
			BEUDownloadNewJarMessage downloadMessage =
				new BEUDownloadNewJarMessage(newJarName, thisLorratecApplication.getProperties("globalName"));
			BEUMessage answer2;
			try
			{
				answer2 = ((BEUMessage) currentBackEndRemoteService.execute(downloadMessage));
				if (answer2 instanceof BEUErrorMessage)
				{
					LOGGER.error("Error when connecting the BackEnd Upgrade Server: " + ((BEUErrorMessage) answer2).getMessage());
					return (false);
				}
			}
			catch (Throwable t)
			{
				LOGGER.error("Error", t);
				return (false);
			}
			if (!(answer2 instanceof BEUDownloadNewJarAnswerMessage))
			{
				LOGGER.error("bad class of answer of BEUDownloadNewJarMessage");
				return (false);
			}
			// Only a jar that passed the length and CRC checks and reached its final name lets the
			// method go on.
			if (!storeAndCheckFile((BEUDownloadNewJarAnswerMessage) answer2, newJarFile))
				return (false);
			LOGGER.info("new jar [" + newJarName + "] downloaded from server (" + updateServer +"). It will be used after next restart.");
		}
		else
		{
			LOGGER.info("new jar [" + newJarName + "] already present in my classPath. It will be used after next restart.");	
		}

		// The window is stored only on this success path.
		upgradeSince = ((BEUUpgradeNeededAnswerMessage) answer).getStartTime();
		upgradeUntil = ((BEUUpgradeNeededAnswerMessage) answer).getEndTime();
		return (true);
	}

	/** Saves the file on DD and compares the CRC/LENGTH to ensure the file has been correctly transfered from network to DD. */
	private boolean storeAndCheckFile(BEUDownloadNewJarAnswerMessage answer, File newJarFile)
	{
		byte[] jarContent = answer.getJarFile();
		CRC32 crc_object = new CRC32();
		crc_object.update(jarContent);
		
		// Rejects missing bytes, a length differing from the stated size, or a CRC32 mismatch. A
		// missing size or CRC reads as -1, which never equals a real array length or CRC32 value,
		// so such an answer is always rejected.
		if ((jarContent == null) || (jarContent.length != answer.getFileLength()) || ((crc_object.getValue()) != answer.getCrc()))
		{
			LOGGER.error("Jar file not correctly downloaded.");
			return (false);
		}

		// The temporary name is "new Jar", a timestamp, and a random number from 0 to 999, in the
		// destination folder, so the final move stays within one directory.
		File tempJarFile = new File(newJarFile.getParent(), "new Jar " + DateUtilities.calendarToDicomTimeFormat(Calendar.getInstance()) + " - " + ((int) (Math.random() * 1000)) + ".tmp");
    	// Write errors are only logged; the on-disk check below then runs on whatever was written.
    	try
        {
    		try (SafeFileOutputStream foutput = new SafeFileOutputStream(tempJarFile))
    		{
    			foutput.write(jarContent);
    		}
        }
        catch (Exception e) {LOGGER.error("writing file on disk: " + e.toString());}
    	
		try
		{
			// Any exception from checking the written file against the stated length and CRC
			// discards the temporary file.
			PerformUpgrade.checkFileValidity(tempJarFile.getAbsolutePath(), answer.getFileLength(), answer.getCrc());
		}
		catch(Exception e)
		{
			LOGGER.error("Impossible to correctly save [" + tempJarFile + "] ==> deleting the file on disk", e);
			tempJarFile.delete();
			return (false); // Something went wrong!
		}

		try
		{
			// On a failed move, the destination is deleted; that file did not exist before the
			// download began.
			FileUtilities.moveFile(tempJarFile, newJarFile, true); // Ok, move the file at the specified location
			LOGGER.info("Done with jar [" + newJarFile + "], length = " + answer.getFileLength() + ", crc = " + answer.getCrc());
			return (true);
		}
		catch(Exception e)
		{
			LOGGER.error("Impossible to correctly save [" + newJarFile + "] ==> deleting the file on disk", e);
			newJarFile.delete();
			return (false); // Something went wrong!
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * For folder /app/lib, a file /app/lib/../x.jar has parent /app and fails. A null folder or an
	 * unresolvable path gives false.
	 */
	private static boolean isInFolder(File file, File folder)
	{
		if (folder == null)
			return (false);
		try
		{
			File parent = file.getCanonicalFile().getParentFile();
			return ((parent != null) && parent.equals(folder.getCanonicalFile()));
		}
		catch (IOException e)
		{
			LOGGER.error("Impossible to resolve the path of [" + file + "]", e);
			return (false);
		}
	}

	/**
	 * Returns the first class path entry whose path ends in ".jar" and contains "tm-pacs-", or
	 * null when none does, which the caller treats as a development run. The class loader's URLs
	 * are used when it is a URLClassLoader. Otherwise the java.class.path property is split on the
	 * platform path separator.
	 */
	private File getJarName()
	{
		if (getClass().getClassLoader() instanceof URLClassLoader)
		{
            final URLClassLoader urlClassLoader = (URLClassLoader) getClass().getClassLoader();
            URL[] urLs = urlClassLoader.getURLs();
            for (URL url : urLs)
            {
                try
                {
                	String path = url.toURI().getPath();

                	// Do some Windows/Mac formatting work to ensure getting the path correctly.
                	if (path.startsWith("/") && (!thisLorratecApplication.isMacOsX()) && (File.separatorChar == '\\'))
                		path = path.substring(1);
               		
                    if (path.endsWith(".jar") && (path.contains("tm-pacs-")))
                    {
                    	return (new File(path));
                    }
                }
                catch (Throwable e) {LOGGER.error("Error", e);}
            }
		}
		else
		{
			StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
		    while (st.hasMoreTokens())
		    {
		        String path = st.nextToken();
		        
		        if (path.endsWith(".jar") && (path.contains("tm-pacs-")))
		        {
		        	return (new File(path));
		        }
		    }
		}
		return (null);
	}
	
	public void scheduleNextReboot()
	{
		Calendar resultCalendar = Calendar.getInstance();
		// Picks a time between the stored window limits, relative to now, through
		// CalendarUtilities. The result's day of week, hour and minute are registered as an
		// "UpgradeReboot" daily action on the reference entity, which must be a
		// DailyActionContainer for the cast to succeed.
		Calendar sinceCal = CalendarUtilities.getRandomTimeBetweenLimits(resultCalendar, upgradeSince, upgradeUntil);
		LOGGER.info("scheduleNextReboot for upgrading at @ " + CalendarUtilities.getStringFromCalendar(sinceCal, 0));
		((DailyActionContainer) thisLorratecApplication.getReferenceEntity()).getDailyActionsManager().addDailyAction(new RebootDailyAction("UpgradeReboot", "Reboots the application to apply the new jar", sinceCal.get(Calendar.DAY_OF_WEEK), sinceCal.get(Calendar.HOUR_OF_DAY), sinceCal.get(Calendar.MINUTE), 1));
	}
}
