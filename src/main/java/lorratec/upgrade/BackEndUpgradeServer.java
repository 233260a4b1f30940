/*
 * Serves upgrade jars to remote clients through two handlers registered with the shared
 * RemoteServiceServerManager. The check handler lists candidate jars in the directory named by the
 * "localBackEndUpgradePath" property. Candidates are names starting with "tm-pacs-" plus the
 * client version and ending in ".jar"; their build numbers are parsed from the name. If a newer
 * build exists, the handler names the highest one and adds the time window read from
 * upgradeScheduleTime.cfg. The download handler returns a requested jar's bytes with its CRC32 and
 * size, looking first in the top directory and then in a subdirectory named after the entity. The
 * schedule fields are refilled on each suggested upgrade and exposed through package-level
 * getters.
 */
package lorratec.upgrade;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.entity.tms.remoteService.RemoteServiceHandler;
import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.IpPortEntry;
import lorratec.profile.entityProfile;
import lorratec.util.ArrayUtilities;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;

public class BackEndUpgradeServer extends UnicastRemoteObject {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);

	private boolean registered = false;

	public boolean isRegistered() {
		return registered;
	}

	private IpPortEntry updateServer;

	/**
	 * Only the ip and port of the profile are kept. The RemoteException comes from the
	 * UnicastRemoteObject superclass constructor, which exports the object.
	 */
	public BackEndUpgradeServer(entityProfile updateServer) throws RemoteException {
		this.updateServer = new IpPortEntry(updateServer.getIp(), updateServer.getPort());
	}

	/**
	 * Returns false without registering anything if the port is zero or negative. Each message
	 * class is mapped to a handler that casts the message and delegates to the matching private
	 * method. Any Throwable during registration is logged and reported as false.
	 */
	public boolean registerRMIServer() {
		try {
			if (updateServer == null || updateServer.getPort() <= 0) {
				LOGGER.error("wrong server configuration (" + updateServer + ")");
				return false;
			}

			RemoteServiceServerManager manager = RemoteServiceServerManager.getInstance();

			manager.registerRemoteServiceHandler(BEUCheckIfUpgradeNeededMessage.class, new RemoteServiceHandler() {
				public Object handleMessage(RemoteServiceMessage message) throws Exception {
					return checkIfUpgradeNeeded((BEUCheckIfUpgradeNeededMessage) message);
				}
			});
			manager.registerRemoteServiceHandler(BEUDownloadNewJarMessage.class, new RemoteServiceHandler() {
				public Object handleMessage(RemoteServiceMessage message) throws Exception {
					return downloadNewJar((BEUDownloadNewJarMessage) message);
				}
			});

			LOGGER.info("BackEndUpgradeServer.registerRMIServer: server correctly started");
			return true;
		} catch (Throwable e) {
			LOGGER.error("Error in registry start", e);
			return false;
		}
	}

	public String toString() {
		return "Lorratec BackEndUpdate Server / Port listening : " + (updateServer == null ? "NOT CONFIGURED" : updateServer.getPort());
	}

	/**
	 * Orders jars by ascending build number: 12 against 15 gives -3, so build 12 sorts first.
	 */
	public static class JarInfoComparator implements Comparator<JarInfo> {
		public int compare(JarInfo object1, JarInfo object2) {
			return object1.buildNumber - object2.buildNumber;
		}
	}

	/**
	 * buildNumber stays -1 until it is parsed from the jar name.
	 */
	public static class JarInfo {
		public int buildNumber = -1;
		public String jarName;

		public String toString() {
			return "JarInfo: build Number = " + buildNumber + " (" + jarName + ")";
		}
	}

	/**
	 * These hold the last valid window read by loadUpgradeScheduleTime, or null after a value
	 * failed validation.
	 */
	private String upgradeSince;
	private String upgradeUntil;

	/**
	 * Re-reads the file on every call. upgradeSince is validated and stored before upgradeUntil is
	 * read, so an invalid since value leaves upgradeUntil as it was. Returns true only when both
	 * values pass DateUtilities.isValidTime.
	 */
	boolean loadUpgradeScheduleTime() {
		try {

			LorratecProperties p = new LorratecProperties();
			p.includeThisFile("upgradeScheduleTime.cfg", thisLorratecApplication.getProperties("localBackEndUpgradePath"), true, "=");

			String since = p.getProperty("upgradeSince");
			if (!DateUtilities.isValidTime(since)) {
				LOGGER.error("incorrect 'upgradeSince' value (" + since + ")");
				upgradeSince = null;
				return false;
			}
			upgradeSince = since;

			String until = p.getProperty("upgradeUntil");
			if (!DateUtilities.isValidTime(until)) {
				LOGGER.error("incorrect 'upgradeUntil' value (" + until + ")");
				upgradeUntil = null;
				return false;
			}
			upgradeUntil = until;
			return true;

		} catch (Throwable e) {
			// A missing file ends up here as well, and is logged at info level rather than as an
			// error.
			LOGGER.info("upgradeScheduleTime.cfg not found or corrupted in directory (" + thisLorratecApplication.getProperties("localBackEndUpgradePath") + ")", e);
			return false;
		}

	}

	/**
	 * Either the jar or an error message is returned; the caller gets no exception.
	 */
	private BEUMessage downloadNewJar(BEUDownloadNewJarMessage argument) {

		// A name with a path separator, or "." or "..", is refused before any file is opened, so
		// the lookup stays a direct entry of the upgrade directory.
		if (!isPlainFileName(argument.getJarName())) {
			return new BEUErrorMessage("Jar file [" + argument.getJarName() + "] not found");
		}
		File jarFile = new File(thisLorratecApplication.getProperties("localBackEndUpgradePath"), argument.getJarName());

		byte[] jar = getTheJar(jarFile);
		if(jar==null){ // Le jar n'existe pas dans le dossier local => on cherche dans un sous dossier correspondant au nom de l'entité
			// String.valueOf turns a null entity name into "null", which passes the check, so a
			// subdirectory literally called "null" is then searched.
			if (!isPlainFileName(String.valueOf(argument.getEntityName()))) {
				return new BEUErrorMessage("Jar file [" + argument.getJarName() + "] not found");
			}
			jarFile = new File(thisLorratecApplication.getProperties("localBackEndUpgradePath")+File.separator+argument.getEntityName(), argument.getJarName());
			jar = getTheJar(jarFile);	
			if(jar==null){ // on n'a pas trouvé dans le sous dossier non plus
				return new BEUErrorMessage("Jar file [" + argument.getJarName() + "] not found");
			}			
			
		}
		// The size is taken from the File, while the CRC32 is computed over the bytes actually
		// read.
		long jarSize = jarFile.length();
		CRC32 crc_object= new CRC32();
		crc_object.update(jar);
		long crc = crc_object.getValue();
		LOGGER.info("BEUServer.downloadNewJar: transfering jar [" + jarFile + "], size = " + jarSize + ", crc = " + crc);
		return new BEUDownloadNewJarAnswerMessage(jar, crc, jarSize);
	}

	/**
	 * new File(name).getName() drops any leading path, so "sub/a.jar" yields "a.jar" and is
	 * rejected, while "a.jar" is accepted.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..") && new File(name).getName().equals(name);
	}

	/**
	 * Reads the whole file into a buffer sized from File.length() with a single read call. Any
	 * exception, such as a missing file, is logged and gives null. If opening fails, fis is still
	 * null and the close in finally throws a NullPointerException that the empty catch absorbs.
	 */
	public static byte[] getTheJar(File jarFile) {
		FileInputStream fis = null;
		try {
			fis = new SentinelFileInputStream(jarFile);
			byte[] result = new byte[(int) jarFile.length()];
			fis.read(result);
			return result;
		} catch (Exception e) {
			LOGGER.error("reading [" + jarFile + "]", e);
			return null;
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * With the list in ascending build order, the loop keeps the last entry above the client's
	 * build, which is the highest one. For example, client build 15 with builds 12, 17 and 20
	 * suggests the jar of build 20. If no build is newer, the answer is built with no arguments
	 * and the schedule file is not read.
	 */
	private BEUMessage checkIfUpgradeNeeded(BEUCheckIfUpgradeNeededMessage argument) {

		int buildNumber = argument.getBuildNumber();
		// The entity type is passed as the name of the subdirectory to prefer.
		List<JarInfo> listOfBuildNumbers = getJarAvailableBuildNumbers(argument.getEntityVersion(), argument.getEntityType());
		String suggestedJar = null;

		for (JarInfo availableJar : listOfBuildNumbers) {
			if (availableJar.buildNumber > buildNumber) {
				suggestedJar = availableJar.jarName;
			}
		}
		if (suggestedJar == null) {
			return new BEUUpgradeNeededAnswerMessage();
		}
		if (!loadUpgradeScheduleTime()) {
			return new BEUErrorMessage("Error in the BackEnd Upgrade Server: impossible to load the upgrade schedule");
		}
		UPGRADE_LOGGER.info("UPGRADE NEEDED for client [" + argument.getEntityType() + ", " + argument.getEntityVersion() + ", " + argument.getJarName() + ", " + argument.getBuildNumber() + ", " + argument.getEntityName() + " @ " + argument.getIp()
				+ "]: new jar name \"" + suggestedJar + "\" sent to client with schedule [" + upgradeSince + " - " + upgradeUntil + "]");
		return new BEUUpgradeNeededAnswerMessage(suggestedJar, upgradeSince, upgradeUntil);
	}

	Vector<JarInfo> getJarAvailableBuildNumbers(String entityVersion, String entityName) {

		return getJarAvailableBuildNumbersInDirectory(entityVersion, entityName, "localBackEndUpgradePath");

	}

	/**
	 * Returns null when the property is undefined or when any Throwable occurs. Otherwise it
	 * returns the jars of the entity subdirectory if that directory exists, or else those of the
	 * top directory.
	 */
	public static Vector<JarInfo> getJarAvailableBuildNumbersInDirectory(String entityVersion, String entityName, String configVarName) {
		try {
			String s;
			try {
				s = thisLorratecApplication.getMandatoryProperty(configVarName);
			} catch (LorratecProperties.NoSuchPropertyException e) {
				LOGGER.error("property [" + configVarName + "] must be defined in static.lorratec.cfg");
				return null;
			}
			File directory = new File(s);
			// This only logs; listing a missing directory yields null, the parsing loop then
			// fails, and the outer catch returns null.
			if (directory == null || !directory.exists() || !directory.isDirectory()) {
				LOGGER.error("invalid value for property localPartialUpgradePath: [" + s + "]");
			}

			// For entityVersion "3.2", accepted names start with "tm-pacs-3.2" and end with
			// ".jar".
			String jarStartString = "tm-pacs-" + entityVersion;
			JarInfoComparator comparator = new JarInfoComparator();

			FilenameFilter fileNameFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// The file must also be accepted by FileUtilities.isFileWriteFinished.
					return name.startsWith(jarStartString) && name.endsWith(".jar") && FileUtilities.isFileWriteFinished(new File(dir, name));
				}
			};

			String[] list = directory.list(fileNameFilter);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.info("list of files in [" + directory + "] = " + ArrayUtilities.toString(directory.list(), ";"));
				LOGGER.info("list of potential jars = " + ArrayUtilities.toString(list, ";"));
			}

			Vector<JarInfo> listOfBuildNumbers = new Vector<BackEndUpgradeServer.JarInfo>();

			extractAndSortDataFromJarName(jarStartString, comparator, list, listOfBuildNumbers);

			// On tente de trouver un dossier particulier pour l'entité
			if (entityName != null && isPlainFileName(entityName)) {

				// An existing subdirectory replaces the top-level list rather than adding to it,
				// so an empty subdirectory yields an empty result.
				directory = new File(directory, entityName);
				if (directory.exists() && directory.isDirectory()) {
					// on vide la liste et on la remplace avec celle obtenue à partir de ce dossier

					list = directory.list(fileNameFilter);
					listOfBuildNumbers.removeAllElements();
					extractAndSortDataFromJarName(jarStartString, comparator, list, listOfBuildNumbers);
				}
			}

			return listOfBuildNumbers;

		} catch (Throwable t) {
			LOGGER.error("Impossible to get the list of jars from [" + thisLorratecApplication.getProperties("localBackEndUpgradePath") + "]", t);
		}
		return null;
	}

	/**
	 * A file whose build number does not parse is logged and skipped, and the scan goes on with
	 * the next name. Each parsed JarInfo is added through VectorUtilities.addInSortedVector with
	 * the build-number comparator.
	 */
	private static void extractAndSortDataFromJarName(String jarStartString, JarInfoComparator comparator, String[] list, List<JarInfo> listOfBuildNumbers) {
		for (String file : list) {
			try {
				JarInfo info = new JarInfo();

				// build number taken between the first two '-' after <jarStartString>,
				// otherwise everything after the first '-' (without ".jar")
				String buildNumberWithDecorator = file.substring(jarStartString.length(), file.length() - 4);
				// For "tm-pacs-3.2-1450-beta.jar" the decorated part is "-1450-beta", giving
				// "1450". For "tm-pacs-3.2-1450.jar" it is "-1450", which has no second "-", so
				// the fallback below also gives "1450".
				String buildNumber = StringUtils.substringBetween(buildNumberWithDecorator, "-","-");
				if (StringUtils.isBlank(buildNumber))
					buildNumber = StringUtils.substringAfter(buildNumberWithDecorator, "-");
				info.buildNumber = Integer.parseInt(buildNumber);
				info.jarName = file;
				VectorUtilities.addInSortedVector(listOfBuildNumbers, info, comparator);
			} catch (Exception e) {
				LOGGER.error("Impossible to extract the jar number from [" + file + "] in directory [" + thisLorratecApplication.getProperties("localBackEndUpgradePath") + "]");
				// pas de propagation de l'exception pour ne pas interdir l'analyse du prochain jar
			}
		}
	}

	/**
	 * Both getters return the window from the latest load, or null if none has been valid.
	 */
	String getUpgradeSince() {
		return upgradeSince;
	}

	String getUpgradeUntil() {
		return upgradeUntil;
	}

}
