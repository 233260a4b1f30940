/*
 * Drives back-end upgrades between an update server and its clients. On the instance whose name
 * matches the configured server profile, the first run starts a delayed thread that registers the
 * RMI upgrade server and then returns. Every later run, and every run on a client, asks a
 * BackEndUpgradeClient for new update info. The reboot is scheduled at most once per process. On a
 * TM server with a partial upgrade folder, the newest waiting jar is then packaged as partial
 * upgrade <version>.<nnn>. The jar is moved under Files/TMRHE and a matching .tmu list is written.
 * If a step fails, the earlier steps are undone.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.Vector;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.upgrade.BackEndUpgradeClient;
import lorratec.upgrade.BackEndUpgradeServer;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.XmlUtilities;

public class CheckBackEndUpdateDailyAction extends DailyAction
{
	private static final Logger  LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
	
	/**
	 * This flag is static, so it is shared by every instance in the process, and nothing here
	 * resets it. Once one run schedules a reboot, later update info never schedules another.
	 */
	static private boolean nextRebootAlreadyProgrammed = false;
	
	private entityProfile updateServer = null;
	private BackEndUpgradeServer backEndUpgradeServer = null;
	/**
	 * This flag is per instance. It makes the server-launch branch run only on the first perform
	 * of this object.
	 */
	private boolean firstTime = true;
	
	CheckBackEndUpdateDailyAction ()
	{
		super("test", "test", "check_backend_update", 2, 0, 0, 2);
	}
	
	/**
	 * The action needs exactly one <update_server>, whose value must be non-empty and contain a
	 * dot before it is looked up as a profile. Parsing errors are rethrown as
	 * IllegalArgumentException. A lookup that finds nothing throws a parsing error. The
	 * description is prefixed [SERVER] or [CLIENT] by comparing the profile login with this
	 * application's name, ignoring case.
	 */
	public CheckBackEndUpdateDailyAction (XmlUtilities xml) throws XmlUtilities.XMLParsingException
	{
		super(xml);
		try
		{
			Node actionNode = findActionNode(xml);
			Vector childNodes = xml.GetChildNodesByTagName((Element) actionNode, "update_server");
			if (childNodes.size() > 1 || childNodes.isEmpty())
				throw new XmlUtilities.XMLParsingException(xml.getFile(), "Exactly one <update_server> must be defined in the action");
			try
			{
				String server = readStringFromNode(xml, (Element) actionNode, "update_server", true);
				if (server != null && !server.isEmpty() && server.contains("."))
					updateServer = entityProfile.findProfile(server);
				else
					throw new IllegalArgumentException("<update_server> value is not correct (" + server + "). Action may not start.");
			}
			catch (XmlUtilities.XMLParsingException e)
			{
				throw new IllegalArgumentException(e.getMessage());
			}
			catch (final Throwable t)
			{
				// The IllegalArgumentException thrown just above is also caught here and wrapped
				// again. Its message then starts with the exception class name.
				throw new IllegalArgumentException(t.toString());
			}
		}
		catch (XmlUtilities.XMLParsingException e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
		if (updateServer == null)
			throw new XmlUtilities.XMLParsingException(xml.getFile(), "Incorrect value for <update_server>");
		else if (updateServer.getLogin().equalsIgnoreCase(thisLorratecApplication.getLorratecName()))
			setDescription("[SERVER]" + getDescription());
		else
			setDescription("[CLIENT]" + getDescription());
	}
	
	protected boolean perform () throws Exception
	{
		if (firstTime == true && updateServer.getLogin().equalsIgnoreCase(thisLorratecApplication.getLorratecName()))// only when this instance is the update server
		{
			firstTime = false;
			final Thread aThread = new Thread(new Runnable()
			{
				public void run ()
				{
					try
					{
						// The thread waits 60 seconds before creating and registering the server,
						// and perform returns at once. If registration fails, it is only logged.
						// firstTime is already false, so this instance never retries.
						Thread.sleep(60000);
						backEndUpgradeServer = new BackEndUpgradeServer(updateServer);
						backEndUpgradeServer.registerRMIServer();
					}
					catch (final Throwable e)
					{
	                    LOGGER.error("registering BackEndUpgradeServer for profile [" + updateServer + "]", e);
					}
				}
			}, "Launching the BackEndUpgradeServer with a delay");
			aThread.start();
			return true;
		}
		
		BackEndUpgradeClient client = new BackEndUpgradeClient(updateServer);
		if (client.getTheNewUpdateInfo() == true && nextRebootAlreadyProgrammed == false)
		{
			client.scheduleNextReboot();
			nextRebootAlreadyProgrammed = true;
		}
		// Partial upgrades are built only on a TM server with a non-empty localPartialUpgradePath
		// property. When no jar is waiting there, nothing happens.
		if (thisLorratecApplication.isCurrentInstanceTMServer() && !thisLorratecApplication.getProperties("localPartialUpgradePath").isEmpty())
		{
			File jarFile = getJarWaitingForNextPartialUpgrade();
			String currentVersion = thisLorratecApplication.getVersionMajorMinorNumber();
			if (jarFile != null)
			{
				int number = getNextPartialUpgradeNumber(currentVersion);
				// The number is zero-padded to three digits, so 1000 or more cannot be used. It is
				// at least 1 whenever the scan returns normally. An out-of-range number leaves the
				// jar where it is and ends the run with success.
				if (number < 1 || number > 999)
				{
					LOGGER.info("New partial upgrade number (" + number + ") must be in [1,999]");
					return true;
				}
				File newJarFile = createTheUpgradeFilesStructure(jarFile, currentVersion + "." + StringUtilities.zeroPrepend(number, 3));
				if (newJarFile == null)
				{
					undoCreateTheUpgradeFilesStructure(jarFile, currentVersion + "." + StringUtilities.zeroPrepend(number, 3));
					LOGGER.info("Error in creating new Jar file  ==> Upgrade/Files structure canceled.");
					return true;
				}
				// Rollback order matters here. The jar is moved back first, because deleting the
				// version directory next would otherwise delete it. The .tmu is removed last.
				if (!createTheTmu(newJarFile, currentVersion, number))
				{
					FileUtilities.moveFile(newJarFile, jarFile);
					undoCreateTheUpgradeFilesStructure(jarFile, currentVersion + "." + StringUtilities.zeroPrepend(number, 3));
					undoCreateTheTmu(newJarFile, currentVersion, number);
					LOGGER.info("Error in creating new file.tmu ==> Upgrade/Files and file.tmu canceled.");
					return true;
				}
				LOGGER.info("NEW PARTIAL UPGRADE STRUCTURE CREATED (" + currentVersion + "." + StringUtilities.zeroPrepend(number, 3) + ") WITH JAR " + newJarFile);
			}
		}
		return true;
	}
	
	/**
	 * Writes lists/tmrhe_upgrade_<v>_<v>.<nnn>.tmu with a title and one FILE_ADD line giving the
	 * jar size and CRC32 in hex; for v=5.2 and n=7 the name is tmrhe_upgrade_5.2_5.2.007.tmu.
	 */
	boolean createTheTmu (File jarFile, String newVersionNumber, int partialUpgradeNumber)
	{
		File listsDirectory = new File(thisLorratecApplication.getProperties("localUpgradePath"), "lists");
		File tmuFile = new File(listsDirectory, "tmrhe_upgrade_" + newVersionNumber + "_" + newVersionNumber + "." + StringUtilities.zeroPrepend(partialUpgradeNumber, 3) + ".tmu");
		if (!tmuFile.getParentFile().exists() || !tmuFile.getParentFile().isDirectory())
			tmuFile.getParentFile().mkdirs();
		if (tmuFile.getParentFile().exists() && tmuFile.getParentFile().isDirectory())
		{
			try
			{
				long jarSize = jarFile.length();
				// crc
				CRC32 crc_object = new CRC32();
				crc_object.update(BackEndUpgradeServer.getTheJar(jarFile));
				long crc = crc_object.getValue();
				// creating the tmu file
				FileWriter fw = new FileWriter(tmuFile);
				fw.write("UPGRADE_TITLE \"" + StringUtilities.formatMessage(Language.translate("New version {0}."), new Object[] { newVersionNumber + "." + StringUtilities.zeroPrepend(partialUpgradeNumber, 3) }) + " "
				        + Language.translate("Small update of the new version.") + "\"\n");
				fw.write("FILE_ADD \"classes/" + jarFile.getName() + "\" " + jarSize + " " + Long.toHexString(crc) + "\n");
				fw.close();
				return true;
			}
			catch (final Throwable e)
			{
                LOGGER.error("jarFile = [" + jarFile + "], new Version number = [" + newVersionNumber + "], partialUpgradeNumber = [" + partialUpgradeNumber + "]", e);
				return false;
			}
		}
        LOGGER.error("CheckBackEndUpdateDailyAction.createTheTmu: impossible to create the directory [" + tmuFile.getParentFile() + "]");
		return false;
	}
	
	/**
	 * Builds the same file name as createTheTmu, so it removes exactly the list that call wrote.
	 * This is done only when the lists directory exists.
	 */
	void undoCreateTheTmu (File jarFile, String newVersionNumber, int partialUpgradeNumber)
	{
		File listsDirectory = new File(thisLorratecApplication.getProperties("localUpgradePath"), "lists");
		File tmuFile = new File(listsDirectory, "tmrhe_upgrade_" + newVersionNumber + "_" + newVersionNumber + "." + StringUtilities.zeroPrepend(partialUpgradeNumber, 3) + ".tmu");
		if (tmuFile.getParentFile().exists() && tmuFile.getParentFile().isDirectory())
			tmuFile.delete();
	}
	
	/**
	 * Creates Files/TMRHE/<version>/classes under localUpgradePath and moves the jar into it. For
	 * example, with version 5.2.007, jar x.jar ends up in Files/TMRHE/5.2.007/classes/x.jar. The
	 * destination file is returned.
	 */
	File createTheUpgradeFilesStructure (File jarFile, String newTotalVersionNmber)
	{
		File filesDirectory = new File(thisLorratecApplication.getProperties("localUpgradePath"), "Files" + File.separator + "TMRHE");
		File classesDir = new File(filesDirectory, newTotalVersionNmber + File.separator + "classes");
		classesDir.mkdirs();
		File destJarFile = new File(classesDir, jarFile.getName());
		FileUtilities.moveFile(jarFile, destJarFile);
		return destJarFile;
	}
	
	/**
	 * Deletes the whole version directory, including the classes folder. A deletion failure is
	 * only printed, and the caller goes on.
	 */
	void undoCreateTheUpgradeFilesStructure (File jarFile, String newTotalVersionNmber)
	{
		File filesDirectory = new File(thisLorratecApplication.getProperties("localUpgradePath"), "Files" + File.separator + "TMRHE");
		File versionDir = new File(filesDirectory, newTotalVersionNmber);
		try
		{
			FileUtilities.deleteDir(versionDir.toString(), true, false);
		}
		catch (final FileUtilities.DeleteDirException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns one more than the highest partial number found in two places: .tmu names in lists
	 * and version directories in Files/TMRHE. Names that do not parse are logged and ignored. For
	 * example, with version 5.2, a file tmrhe_upgrade_5.2_5.2.004.tmu gives 4 and a directory
	 * 5.2.006 gives 6, so the result is 7. With nothing found, the result is 1.
	 */
	int getNextPartialUpgradeNumber (String currentVersion)
	{
		int maxCurrentPartialUpgradeIndex = 0;
		/* Files in lists */
		File listsDirectory = new File(thisLorratecApplication.getProperties("localUpgradePath"), "lists");
		if (listsDirectory != null && listsDirectory.exists() && listsDirectory.isDirectory())
		{
			final String prefix = "tmrhe_upgrade_" + currentVersion + "_" + currentVersion + ".";
			String[] listTmu = listsDirectory.list(new FilenameFilter()
			{
				public boolean accept (File dir, String name)
				{
					return name.startsWith(prefix) && name.endsWith(".tmu");
				}
			});
			if (listTmu != null && listTmu.length > 0)
			{
				for (String aListTmu : listTmu)
				{
					try
					{
						// For list files, only the three characters after the prefix are parsed,
						// since the names carry a zero-padded number.
						maxCurrentPartialUpgradeIndex = Math.max(maxCurrentPartialUpgradeIndex, Integer.parseInt(aListTmu.substring(prefix.length(), prefix.length() + 3)));
					}
                    catch (final NumberFormatException e)
					{
                        LOGGER.error("For file [" + aListTmu + "]", e);
					}
				}
			}
		}
		/* Files in Files */
		File filesDirectory = new File(thisLorratecApplication.getProperties("localUpgradePath"), "Files" + File.separator + "TMRHE");
		if (filesDirectory != null && filesDirectory.exists() && filesDirectory.isDirectory())
		{
			final String prefix = currentVersion + ".";
			String[] listDirs = filesDirectory.list(new FilenameFilter()
			{
				public boolean accept (File dir, String name)
				{
					return new File(dir, name).isDirectory() && name.startsWith(prefix);
				}
			});
			if (listDirs != null && listDirs.length > 0)
			{
				for (String listDir : listDirs)
				{
					try
					{
						// For directories, everything after "<version>." is parsed, so for example
						// 006 gives 6.
						maxCurrentPartialUpgradeIndex = Math.max(maxCurrentPartialUpgradeIndex, Integer.parseInt(listDir.substring(prefix.length())));
					}
                    catch (final NumberFormatException e)
					{
                        LOGGER.error("For file [" + listDir + "]", e);
					}
				}
			}
		}
		return maxCurrentPartialUpgradeIndex + 1;
	}
	
	/**
	 * Takes the last entry that getJarAvailableBuildNumbersInDirectory lists for the current
	 * major.minor version in the partial upgrade folder. It returns null when that list is null or
	 * empty.
	 */
	private File getJarWaitingForNextPartialUpgrade ()
	{
		Vector<BackEndUpgradeServer.JarInfo> jars = BackEndUpgradeServer.getJarAvailableBuildNumbersInDirectory(thisLorratecApplication.getVersionMajorMinorNumber(), null, "localPartialUpgradePath");
		if (jars != null && !jars.isEmpty())
		{
			String jarName = jars.lastElement().jarName;
			return new File(thisLorratecApplication.getProperties("localPartialUpgradePath"), jarName);
		}
		return null;
	}
}
