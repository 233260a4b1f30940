/*
 * Models one removable drive as a target for exporting documents and for a portable viewer
 * installed on it. The constructor derives three paths from the drive path: the viewer folder, its
 * documents folder and a marker file, using an app-bundle layout on Mac. export checks the marker
 * and the viewer's configured version and asks the user to confirm an install or upgrade. It then
 * copies MPID properties, runs format in a SwingWorker, and finally queues a SaveLocalCommand on
 * the browser DMManager; a successful command rebuilds the mobile cache. format reads a text list
 * of source;destination lines, checks free space, copies the files, then creates the marker.
 */
package lorratec.entity.tmr.mobile;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ProgressMonitor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.SwingWorker;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserCache;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.entity.tmr.CombinedProgressModel;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.SaveLocalCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.upgrade.Upgrade;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DriveInfo;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.FilteredChangeListenerProgressModel;
import lorratec.util.IDriveSpaceManager;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.TimeRemainingProgressModel;
import lorratec.util.properties.PropertiesObjects;

public class MobileDevice {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Carries the missing File so that the export flow can name it in the error dialog; format
	 * throws it for a missing list file, a missing wildcard folder or a missing required source.
	 */
	public static class MobileDeviceFileNotFoundException extends LorratecProperties.ConfigurationException {
		private final File file;

		public MobileDeviceFileNotFoundException(File file, String message) {
			super(message);
			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}

	/**
	 * Supplies the root path, the display name and the capacity/free-space figures used
	 * throughout; every other path is derived from its path.
	 */
	private DriveInfo driveInfo;
	/** < PATH > / TM-Mobile (TM-Mobile.app on Mac) */
	private File directory;
	/** < PATH > / TM-Mobile / documents */
	private File documentDirectory;
	/** < PATH > / TM-Mobile / data.txt */
	private File formatTestFile;

	/**
	 * For a drive path of E:\ this gives E:\TM-Mobile, E:\TM-Mobile\documents and
	 * E:\TM-Mobile\data.txt; on Mac the folder is TM-Mobile.app and both children sit under
	 * Contents/Resources.
	 */
	public MobileDevice(DriveInfo driveInfo) {
		this.driveInfo = driveInfo;
		File parent = new File(this.getPath());
		this.directory = new File(parent, "TM-Mobile");
		if (thisLorratecApplication.isMacOsX())
			this.directory = new File(parent, "TM-Mobile.app");
		if (thisLorratecApplication.isMacOsX()) {
			this.documentDirectory = new File(this.directory, "Contents/Resources/documents");
			this.formatTestFile = new File(this.directory, "Contents/Resources/data.txt");
		} else {
			this.documentDirectory = new File(directory, "documents");
			this.formatTestFile = new File(this.directory, "data.txt");
		}
	}

	public String getPath() {
		return driveInfo.getPath();
	}

	@Override
	public String toString() {
		return "#<MobileDevice" + getPath() + ">";
	}

	/** @return <code>true</code> if this device is actually connected,
	 * <code>false</code> otherwise. */
	public boolean isConnected() {
		// Tests only the drive root, so it turns false once the drive is removed, whatever state
		// the viewer folder was in.
		return (new File(this.getPath())).exists();
	}

	private File getDirectory() {
		return directory;
	}

	/** @return a {@link File directory} on the removable drive containing files used by
	 * {@link BorneGUI the application}. */
	public File getDocumentDirectory() {
		return documentDirectory;
	}

	/**
	 * The marker file is created by format only after copyDir returns, so a copy that throws
	 * part-way leaves the drive reported as not formatted.
	 */
	public boolean isFormated() {
		File directory = getDocumentDirectory();
		File viewer = getFormatedTestFile();
		return directory.exists() && directory.isDirectory() && viewer.exists();
	}

	/** @return <code>true</code> if the version of the viewer installed on the removable
	 *         drive is up to date by comparing with the version of the application. Assumes
	 *         that {@link #isFormated()} returns <code>true</code>. */
	public boolean isVersionUpToDate() {
		// The viewer's config is looked up at a platform-specific path; on Windows it is a
		// backslash-separated literal. A missing file or a missing "version" property returns
		// false, which export treats as an outdated viewer and answers with the upgrade prompt.
		File configFile;
		if (thisLorratecApplication.isMacOsX())
			configFile = new File(getDirectory(), "Contents/Resources/entity/tmrhe/cfg/tmrhe.lorratec.cfg");
		else
			configFile = new File(getDirectory(), "viewer\\telemis\\entity\\tmrhe\\cfg\\tmrhe.lorratec.cfg");
		if (configFile.exists() && configFile.isFile()) {
			LorratecProperties properties = ConfigurationFile.loadConfigurationFile(configFile);
			try {
				String mobileProperty = thisLorratecApplication.extractVersionNumber(properties.getMandatoryProperty("version"));
				String currentVersionString = thisLorratecApplication.getVersionNumber();
				return isVersionUpToDate(mobileProperty, currentVersionString);
			}

			catch (LorratecProperties.NoSuchPropertyException e) {
				System_Out_Display.addSaveMsg("No version found in file: " + configFile.getPath());
				return false;
			}
		}

		System_Out_Display.addSaveMsg("No configuration file found: " + configFile.getPath());
		return false;
	}

	/**
	 * Release is compared first, then version within the same release. If getRelease gives 5 for
	 * both and getVersionAsInt gives 3 for the device and 4 for the application, the result is 4
	 * <= 3, false (outdated). A device whose release is higher than the application's always
	 * counts as up to date.
	 */
	static boolean isVersionUpToDate(String mobileVersionString, String currentVersionString) {
		int mobileRelease = Upgrade.getRelease(mobileVersionString);
		int mobileVersion = Upgrade.getVersionAsInt(mobileVersionString);
		int currentRelease = Upgrade.getRelease(currentVersionString);
		int currentVersion = Upgrade.getVersionAsInt(currentVersionString);
		if (currentRelease > mobileRelease)
			return false;
		return (currentRelease != mobileRelease || currentVersion <= mobileVersion);
	}

	private File getFormatedTestFile() {
		return formatTestFile;
	}

	/**
	 * The target path comes from the 'mobileCfg' property and is resolved as a relative File. The
	 * method fails if that property is empty or the file does not exist. Each name in
	 * tmr.mpidsProperties is then written there with the application's current value. The first
	 * IOException returns false, and properties already written stay written.
	 */
	public static boolean addMpidPropertiesToTmMobile() {
		String subPathToMobileCfg = thisLorratecApplication.getProperties("mobileCfg");
		if (StringUtils.isEmpty(subPathToMobileCfg)) {
			LOGGER.error("Relative path from property 'mobileCfg' is not defined");
			return false;
		}
		if (LOGGER.isTraceEnabled())
			LOGGER.trace("Relative path from property 'mobileCfg' is '{}'", subPathToMobileCfg);
		File entityConfigFile = new File(subPathToMobileCfg);
		try {
			if (!entityConfigFile.getCanonicalFile().exists()) {
				LOGGER.error("Unable to copy the MPID properties in the tm-mobile configuration file {}: File not found",
						entityConfigFile.getAbsolutePath());
				return false;
			}
		} catch (IOException e) {
			LOGGER.error("Unable to copy the MPID properties in the tm-mobile configuration file {}: {}",
					entityConfigFile.getAbsolutePath(), e.toString());
			return false;
		}
		// Copie des propriétés MPID
		for (String property : tmr.mpidsProperties) {

			try {
				thisLorratecApplication.saveThisParameter(entityConfigFile.getAbsolutePath(), property,
						thisLorratecApplication.getProperties(property), null);
			} catch (IOException e) {
				LOGGER.error("Error while copying the property : [" + property + "], in the tm-mobile configuration file",
						e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Exports the given document to the mobile device
	 * @param docMMs the documents to be exported
	 * @param progressModel progress
	 * @throws IllegalAccessException
	 */
	public void export(final List<DocMM> docMMs, final ProgressModel progressModel) throws IllegalAccessException {
		// An empty list returns before the busy flag is raised, so no reset is needed.
		if (docMMs.isEmpty())
			return;
		final DMManager dmm = DMManager.getBrowserDMManager();
		MobileDeviceManager.getInstance().setBusy(true);
		// Runs directly on the calling thread when the viewer is current, or from the format
		// worker after a successful install. It builds the save command but does not wait for the
		// copy to finish.
		final Runnable todo = new Runnable() {
			@Override
			public void run() {
				try {
					// Throws IllegalAccessException when the documents folder cannot be created;
					// the error is logged, and no command is queued.
					MobileDevice.this.createDocumentDirectory();
					final BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
					final ProgressMonitor progressMonitor = new ProgressMonitor(thisLorratecApplication.getReferenceFrame(),
							Language.translate("Save documents"), "", 0, 100);
					progressMonitor.setMillisToPopup(1000);
					// Les updates vont se faire dans le moniteur
					ProgressMonitorProgressModelAdaptor progressMonitorModel = new ProgressMonitorProgressModelAdaptor(progressMonitor);
					// The command reports to both the caller's model and the popup monitor, which
					// only appears if the work lasts past one second.
					SaveLocalCommand command = new SaveLocalCommand(docMMs, MobileDevice.this.getDocumentDirectory()
							.getAbsolutePath(),
							((MailboxDisplayer) referenceBrowser), new CombinedProgressModel(progressModel,
									progressMonitorModel));
					// Only a successful copy acts: this device becomes the default and devices are
					// rescanned. For a BorneGUI the mobile cache is then rebuilt and the exported
					// count appears on the info line.
					command.setListener(new DMManager.DMManagerCommandListener() {
						@Override
						public void onCommandEnded(DMManagerCommand command, boolean result) {
							// dès que la copie est terminée on met à jour le cache
							if (result) {
								new SwingWorker() {
									@Override
									public Object construct() {
										MobileDeviceManager manager = MobileDeviceManager.getInstance();
										manager.setDefaultMobileDevice(MobileDevice.this);
										manager.scanConnectedMobileDevice();
										if (referenceBrowser instanceof BorneGUI) {

											final BorneGUI borneGUI = ((BorneGUI) referenceBrowser);
											((BrowserCache.BrowserMobileCache) borneGUI.getCache().getCache(BrowserCache.CacheType.MOBILE_CACHE)).rebuild(
													borneGUI.getControlerProgressModel(), progressModel, true);
											borneGUI.setInfoLine(Language.translateMessage(
													"{0} document(s) exported on mobile device", docMMs.size()),
													1);
										}
										return null;
									}
								}.start();
							}
						}
					});
					// The command is only queued, so the finally block clears the busy flag before
					// the copy itself has run.
					dmm.setCommand(command, CommandPriority.PRIORITY_NORMAL);
				} catch (IllegalAccessException e) {
					System_Out_Display.addSaveError(e);
				} finally {
					MobileDeviceManager.getInstance().setBusy(false);
				}
			}
		};
		// Not formatted leads to the install prompt, while formatted but outdated leads to the
		// upgrade prompt; cancelling either one clears busy and aborts.
		BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
		boolean format = false;
		if (!isFormated()) {
			boolean cont = LorratecDialog.okCancelDialog(Language.translate("Install viewer on removable drive"), Language
					.translate("A viewer must be installed on the removable drive.")
					+ "\n" + Language.translate("This installation can take some time, but needs to be done only once."),
					((Frame) referenceBrowser), LorratecDialog.ICON_INFORMATION);
			if (!cont) {
				MobileDeviceManager.getInstance().setBusy(false);
				return;
			}
			format = true;
		} else if (!isVersionUpToDate()) {
			boolean cont = LorratecDialog
					.okCancelDialog(Language.translate("Update viewer on removable drive"), Language
							.translate("The viewer installed on the removable drive is outdated.")
							+ "\n"
							+ Language.translate("The viewer of the removable drive must be upgraded.")
							+ "\n"
							+ Language.translate("This installation can take some time, but needs to be done only once."),
							((Frame) referenceBrowser), LorratecDialog.ICON_INFORMATION);
			if (!cont) {
				MobileDeviceManager.getInstance().setBusy(false);
				return;
			}
			format = true;
		}

		// A second confirmation states that the installed viewer will run only on the current host
		// platform.
		if (format) {
			if (thisLorratecApplication.isMacOsX()) {
				boolean contMac = LorratecDialog.okCancelDialog(Language.translate("Install a Mac viewer version"), Language
						.translate("You're working on a Mac platform")
						+ "\n"
						+ Language.translate("The TM-Mobile installed will be only available on Mac") + ".",
						((Frame) referenceBrowser), LorratecDialog.ICON_INFORMATION);
				if (!contMac) {
					MobileDeviceManager.getInstance().setBusy(false);
					return;
				}
			} else {
				boolean contWin = LorratecDialog.okCancelDialog(Language.translate("Install a Windows viewer version"),
						Language.translate("You're using on a Windows platform") + "\n"
								+ Language.translate("The TM-Mobile installed will be only available on Windows") + ".",
						((Frame) referenceBrowser), LorratecDialog.ICON_INFORMATION);
				if (!contWin) {
					MobileDeviceManager.getInstance().setBusy(false);
					return;
				}
			}
			final SwingWorker worker = new SwingWorker() {
				@Override
				public Object construct() {
					ProgressModel formatProgressModel = new DefaultProgressModel();
					ProgressModel filteredProgressModel = new TimeRemainingProgressModel(new FilteredChangeListenerProgressModel(
							formatProgressModel));

					try {
						filteredProgressModel.setCancelable(true);
						// Ajoute une bulle de progression (si c'est un BorneGUI)
						if (referenceBrowser instanceof BorneGUI) {
							((BorneGUI) referenceBrowser).getProgressBalloonStack().addProgress(filteredProgressModel,
									Language.translate("Install mobile viewer"));
						}
						if (MobileDevice.this.format(filteredProgressModel)) {
							progressModel.setMessage(Language.translate("Viewer installed on mobile device"));
							todo.run();
						} else {
							progressModel.setMessage(Language.translate("No enough space for viewer on mobile device"));
							LorratecDialog.errorDialog(((Frame) referenceBrowser), Language
									.translate("Failed to install viewer on mobile device"), Language
									.translate("There is not enough disk space"));
							MobileDeviceManager.getInstance().setBusy(false);
						}
					} catch (InterruptedException e) {
						System_Out_Display.addSaveMsg("Viewer installation canceled by user");
						MobileDeviceManager.getInstance().setBusy(false);
					} catch (MobileDeviceFileNotFoundException e) {
						System_Out_Display.addSaveError(e);
						progressModel.setMessage(Language.translate("Failed to install viewer on mobile device"));
						MobileDeviceManager.getInstance().setBusy(false);
						LorratecDialog.okDialog(Language.translate("Error"), Language
								.translate("Failed to install viewer on mobile device")
								+ "\n" + Language.translateMessage("File ''{0}'' not found", e.getFile().getName()),
								((Frame) referenceBrowser), LorratecDialog.ICON_ERROR);
					} catch (Throwable e) {
						System_Out_Display.addSaveError(e);
						progressModel.setMessage(Language.translate("Failed to install viewer on mobile device"));
						MobileDeviceManager.getInstance().setBusy(false);
						LorratecDialog.errorDialog(Language.translate("Failed to install viewer on mobile device"),
								((Frame) referenceBrowser));
					} finally {
						// Stops the install progress whatever the outcome, so the balloon does not
						// stay open.
						formatProgressModel.stop();
					}
					return null;
				}
			};
			// MPID properties are copied on the calling thread before the worker starts; a failure
			// aborts before any viewer file is copied.
			if (!addMpidPropertiesToTmMobile()) {
				LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),
						Language.translateMessage("Export error"),
						Language.translate("Error while copying  properties in the tm-mobile configuration file"));
				MobileDeviceManager.getInstance().setBusy(false);
				return;
			}
			worker.start();
		} else {
			todo.run();
		}

	}

	/**
	 * A plain file at the documents path is deleted first so the folder can be created. The method
	 * throws if that file survives deletion or if mkdirs leaves no folder.
	 */
	private void createDocumentDirectory() throws IllegalAccessException {
		File directory = this.getDocumentDirectory();
		if (directory.exists() && !directory.isDirectory()) {
			directory.delete();
			if (directory.exists()) {
				throw new IllegalAccessException();
			}
		}
		if (!directory.exists()) {
			directory.mkdirs();
		}
		if (!directory.exists()) {
			throw new IllegalAccessException();
		}
	}

	/**
	 * @param header
	 *            a document.
	 * @return <code>true</code> if and only if the document was exported on this removable
	 *         drive.
	 */
	public boolean isDocumentSaved(basicElHeader header) {
		// A plain string prefix test on the stored URL; a header URL of
		// E:\TM-Mobile\documents\a.dcm matches a device whose documents folder is
		// E:\TM-Mobile\documents.
		return header.getUrl() != null && header.getUrl().startsWith(this.getDocumentDirectory().getPath());
	}

	/**
	 * Falls back to the raw path when the system gives no display name.
	 */
	public String getDescription() {
		if (driveInfo.getSystemDisplayName() != null)
			return (driveInfo.getSystemDisplayName() + " - " + driveInfo.getSystemTypeDescription());
		return this.getPath();
	}

	/**
	 * Copy viewer files into this mobile devices.
	 * @param progressModel
	 * @return <code>true</code> if success.
	 */
	public boolean format(ProgressModel progressModel) throws InterruptedException, LorratecProperties.ConfigurationException, IOException,
			LorratecProperties.NoSuchPropertyException {
		// Copies happen only after every line of the list has been parsed and every source
		// checked, so a configuration error copies nothing. fileSize adds up the megabytes to copy
		// for the free-space check.
		long fileSize = 0L;
		// On Mac the last four characters are replaced, so a list named viewer.txt becomes
		// viewerMac.txt.
		String viewerFiles = thisLorratecApplication.getMandatoryProperty("mobileViewerFiles");

		if (thisLorratecApplication.isMacOsX())
			viewerFiles = viewerFiles.substring(0, (viewerFiles.length() - 4)) + "Mac.txt";

		File file = new File(viewerFiles).getAbsoluteFile();
		if (!file.exists()) {
			throw new MobileDeviceFileNotFoundException(file, "Configuration error: '" + viewerFiles + "' does not exist");
		}

		// The local viewer config, if present, receives the currentDictionary parameter before the
		// copy, so the copied file carries that update.
		String mobileCfgFilePath = "data/mobileViewer/viewer/lorratec/entity/tmrhe/cfg/tmrhe.lorratec.cfg";
		File mobileCfgFile = new File(mobileCfgFilePath).getAbsoluteFile();
		if (mobileCfgFile.exists()) {
			String path = mobileCfgFile.getAbsolutePath();
			thisLorratecApplication.saveThisParameter(path, "currentDictionary");
		}
		// Pour chaque fichier à copier : associer la source à la destination
		Map<File, File> sourceToDestinationMap = new LinkedHashMap<File, File>();

		// Read the file lines
		List<String> lines = FileUtilities.getLinesDefaultLorratecEncoding(file);

		// The template context gets a "tm-pacs" entry holding the absolute path of any class-path
		// jar named tm-pacs*.jar. If several jars match, the last one wins. If none matches, a
		// line that is exactly {$tm-pacs$} fails to expand and is skipped.
		PropertiesObjects context = new PropertiesObjects();
		FileTemplate fileTemplate = new FileTemplate(context);

		ClassLoader classLoader = getClass().getClassLoader();
		if (classLoader instanceof URLClassLoader) {
			URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
			URL[] urLs = urlClassLoader.getURLs();
			for (URL url : urLs) {
				if (url.getProtocol() != null && "file".equalsIgnoreCase(url.getProtocol())) {
					try {
						URI uri = url.toURI();
						if (uri != null) {
							File urlFile = new File(uri);
							if (urlFile != null && urlFile.getName().startsWith("tm-pacs")
									&& urlFile.getName().endsWith(".jar")) {
								context.put("tm-pacs", urlFile.getAbsolutePath());
							}
						}
					} catch (URISyntaxException e) {
						System_Out_Display.addSaveError(e);
					}
				}

			}
		}

		// Blank lines and lines starting with # are ignored; others hold one or two ;-separated
		// tokens, with the destination defaulting to the first token.
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith("#") || line.isEmpty())
				continue;
			String[] tokens = StringUtilities.getTokens(line, ";", false);
			if (tokens.length < 1 || tokens.length > 2) {
				throw new LorratecProperties.ConfigurationException("In file '" + viewerFiles + "', each line must be of the form: <from>;<dest> (line: '"
						+ line + "'");
			}
			String from = tokens[0];
			String to = tokens.length > 1 ? tokens[1] : from;
			boolean isFileOptional = false;
			// Prefixes must come as "?" then "+": "?+lib/x.jar" is both optional and copied only
			// if absent, while "+?lib/x.jar" keeps the "?" in the path.
			if (from.startsWith("?")) {
				from = from.substring(1);
				isFileOptional = true;
			}
			boolean onlyIfNotPresent = false;
			if (from.startsWith("+")) {
				// Si le "from" est préfixé par un "+", ne copie que si la cible ne
				// contient rien
				from = from.substring(1);
				onlyIfNotPresent = true;
			}
			try {
				from = fileTemplate.generateFromString(from);
			} catch (FileTemplateException e) {
				if ("{$tm-pacs$}".equals(from)) {
					continue;
				}
				throw new LorratecProperties.ConfigurationException("In file '" + viewerFiles + "'" + from + "' is not valid", e);
			}

			// Calcul de la liste des fichiers à copier (zéros, un ou plusieurs) :
			List<File> fromFiles = new ArrayList<File>();
			// Only the last name segment is matched as a wildcard, inside a folder relative to the
			// list file. A missing folder throws unless the line is optional.
			if (from.contains("*")) { // cas d'un motif "*"
				final File fromFile = new File(file.getParentFile(), from);
				File parentFile = fromFile.getParentFile();
				String[] files = parentFile.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return StringUtilities.matchWildcardString(fromFile.getName(), name);
					}
				});
				if (files == null && !isFileOptional)
					throw new MobileDeviceFileNotFoundException(parentFile, "Missing mobile device files :"
							+ parentFile.getPath());
				if (files != null) {
					for (String fileName : files) {
						fromFiles.add(new File(parentFile, fileName));
					}
				}

			} else { // either absolute or relative path --> only one file to copy :
				// A plain path is used as given when absolute, otherwise resolved against the list
				// file's folder.
				File fromFile = new File(from);
				if (fromFile.isAbsolute()) {
					fromFiles.add(fromFile);
				} else {
					fromFiles.add(new File(file.getParentFile(), from));
				}
			}

			// A wildcard matching nothing is an error unless the line is optional.
			if (fromFiles.isEmpty() && !isFileOptional)
				throw new MobileDeviceFileNotFoundException(new File(from), "In file '" + viewerFiles + "', files not found:'"
						+ from + "'");

			for (File fromFile : fromFiles) {
				if (!fromFile.exists()) {
					if (isFileOptional)
						continue;
					throw new MobileDeviceFileNotFoundException(fromFile, "In file '" + viewerFiles
							+ "', files not found:'" + fromFile.getAbsolutePath() + "'");
				}
				// Destinations are relative to the drive root, the parent of the viewer folder.
				// With "TM-Mobile/lib/" as destination, a source file a.jar goes to
				// <drive>/TM-Mobile/lib/a.jar.
				File toFile = new File(getDirectory().getParentFile(), to);
				// si le paramètre de destination se termine par "/", alors la copie d'un
				// fichier
				// s'effectue avec son nom.
				if (fromFile.isFile() && (to.endsWith("/") || to.endsWith("//"))) {
					toFile = new File(toFile, fromFile.getName());
				}
				// With "+", an existing target is neither copied nor counted in the size.
				if (!toFile.exists() || !onlyIfNotPresent) {
					// Integer division truncates each file separately: a 1.5 MB file adds 1 and
					// any file under 1 MB adds 0.
					fileSize += FileUtilities.sizeOf(fromFile) / 1024 / 1024;
					// The LinkedHashMap copies in list order; a source listed twice keeps its
					// first position but takes the later destination.
					sourceToDestinationMap.put(fromFile, toFile);
				}
			}

		}

		boolean returnValue = true;
		// No viewer space in use means a fresh install, which needs the listed total plus 200 MB
		// free; a list of 350 MB needs 550 MB. An upgrade only needs a flat 200 MB.
		if (this.getDiskUsage()[0] == 0L) {
			// calcul si l'espace disque disponible est suffisant si il l'on formate
			if (FileUtilities.computeDiskFreeSpace(getPath()) < fileSize + 200L) {
				LOGGER.error("No enough space for complete viewer on mobile device: expected {} MB    ", fileSize + 200);
				returnValue = false;
			} else {
				FileUtilities.copyDir(sourceToDestinationMap, progressModel);
				// The marker is written last, so isFormated turns true only after copyDir returns.
				this.getFormatedTestFile().createNewFile();
			}
		} else {
			// calcul si l'espace disque disponible est suffisant si il l'on met à jour la
			// version
			if (FileUtilities.computeDiskFreeSpace(getPath()) < 200L) {
				LOGGER.error("No enough space for updating the viewer on mobile device: expected 200 MB");
				returnValue = false;
			} else {
				FileUtilities.copyDir(sourceToDestinationMap, progressModel);
				this.getFormatedTestFile().createNewFile();
			}
		}
		return returnValue;
	}

	public DriveInfo getDriveInfo() {
		return driveInfo;
	}

	/**
	 * @return an array of long containing the space used by everything, by the documents
	 *         and the drive capacity and free space
	 */
	public long[] getDiskUsage() {
		// Viewer usage is the whole folder minus the documents, and missing folder info counts as
		// 0; a 500 viewer folder with 120 of documents gives 380 and 120. The array has four
		// entries only when the drive reports space information, otherwise two.
		FileUtilities.FolderInfo info = FileUtilities.computeFolderInfo(this.getDirectory());
		FileUtilities.FolderInfo documentInfo = FileUtilities.computeFolderInfo(this.getDocumentDirectory());
		long documentsSpaceUsed = documentInfo == null ? 0 : documentInfo.getSpaceUsed();
		long viewerSpaceUsed = info == null ? 0 : info.getSpaceUsed() - documentsSpaceUsed;
		IDriveSpaceManager.DriveSpaceInformation driveSpaceInformation = driveInfo.getDriveSpaceInformation();
		if (driveSpaceInformation != null) {
			return new long[] { viewerSpaceUsed, documentsSpaceUsed, driveSpaceInformation.getCapacity(),
					driveSpaceInformation.getFreeSpace() };
		}
		return new long[] { viewerSpaceUsed, documentsSpaceUsed };
	}

	/**
	 * Remove all files except documents. Assumes confirmation is made by the caller.
	 * @param frame
	 * @throws IOException
	 */
	public void removeLorratec(Frame frame, ProgressModel progressModel) throws IOException {
		FileUtilities.deleteDirectory(this.getDirectory(), progressModel, false);
	}

	/**
	 * Remove only documents. Assumes confirmation is made by the caller.
	 * @param frame
	 * @throws IOException
	 */
	public void removeDocuments(Frame frame, ProgressModel model) throws IOException {
		// Afterwards a BorneGUI rebuilds its mobile cache with no controller model, so its
		// document list follows the emptied folder.
		FileUtilities.deleteDirectory(this.getDocumentDirectory(), model, true);
		// Reconstruit le cache des documents
		BrowserInterface referenceBrowser = ViewerManager.getReferenceBrowser();
		if (referenceBrowser instanceof BorneGUI) {
			final BorneGUI borneGUI = ((BorneGUI) referenceBrowser);
			((BrowserCache.BrowserMobileCache) borneGUI.getCache().getCache(BrowserCache.CacheType.MOBILE_CACHE)).rebuild(null, model, true);
		}
	}
}
