/*
 * Boots the application. main delegates to start, which decodes the arguments, loads the
 * configuration (retrying once), installs AWT error hooks, logs build and host details on a
 * background thread, runs the startup extensions, and then instantiates and runs the entity class
 * named by the globalName property. Each fatal path shows a modal error dialog and returns its own
 * ExitCode. main hands whatever code start produced to ExitDoor.exit. The static initializer
 * installs the socket factory guard once, when the class is first loaded, before main runs.
 */
package lorratec.entity;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.swing.FocusManager;

import org.slf4j.Logger;

import lorratec.awt.LorratecAwtEventQueue;
import lorratec.awt.LorratecFocusManager;
import lorratec.db.Correspondancies;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.NamedSocketFactoryGuard;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.ActiveSupport;
import lorratec.util.Entity;
import lorratec.util.Language;
import lorratec.util.StringTokenizerWithQuotes;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;

public final class EntityLauncher {
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Performance milestones go to a separate logger category from the general startup log.
	 */
	private final static Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
	
	static {
		// install the NamedSocketFactoryGuard
		try {
			// An IOException is taken to mean a factory is already installed. Startup continues
			// without the guard.
			NamedSocketFactoryGuard.install();
		}
		catch (IOException e) {
			LOGGER.info("EntityLauncher: Socket Factory already set (cannot install the NamedSocketFactoryGuard)");
		}
	}
	
	public static void main(String[] args) {
		// If start throws, exitCode keeps this UNDEFINED value, and ExitDoor receives it together
		// with the exception.
		int exitCode = ExitCode.UNDEFINED.getExitCode();
		try {
			exitCode = EntityLauncher.start(args);
		}
		catch (Exception e) {
			ExitDoor.exit(exitCode, EntityLauncher.class.getName(), e, "Main is finished with error");
		}
		
		// End of main method, except if exit is canceled before
		ExitDoor.exit(exitCode, EntityLauncher.class.getName(), null, "Main finished normally");
	}
	
	// A single argument may hold all the arguments URL-encoded: decode it and
	// split it into separate arguments
	public static String[] decodeUrl(String[] ar) {
		// Every break leaves the labelled block and returns ar unchanged, so only an array of
		// exactly one element is decoded. For example, the single argument "-x%20y" decodes to "-x
		// y" and is split on spaces into "-x" and "y". Quote handling is left to
		// StringTokenizerWithQuotes.
		ctrl: {
			if (ar == null || ar.length == 0 || ar.length > 1) {
				break ctrl;
			}
			String decodedstring = URLDecoder.decode(ar[0]);
			if (decodedstring == null) {
				break ctrl;
			}
			
			StringTokenizerWithQuotes st = new StringTokenizerWithQuotes(decodedstring, " ");
			String item = st.nextToken();
			List<String> list = new ArrayList<>();
			// nextToken returns null once the input is exhausted, which ends the loop.
			while (item != null) {
				list.add(item);
				item = st.nextToken();
			}
			
			String[] result = new String[list.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = list.get(i);
			}
			
			return result;
		}
		
		return ar;
	}
	
	public static int start(String[] args) {
		// The decoded array is the one later passed to entity.start.
		args = decodeUrl(args); // comment this to use command line arguments
		// read the specific properties
		try {
			// reads all the configuration files
			new thisLorratecApplication();
			
		}
		catch (IOException e) {
			// try again
			try {
				// Exactly one retry is made. If it fails too, the user sees a fatal dialog and
				// start returns PRIORITY_FILE_NOT_FOUND before any AWT or extension setup.
				new thisLorratecApplication();
			}
			catch (IOException f) {
				LOGGER.error("A priority configuration file wasn't found", f);
				LorratecDialog td = new LorratecDialog(Language.translate("Fatal error"), Language.translate("A priority configuration file wasn't found") + "\n" + f.getMessage() + "\n" + Language.translate("The configuration file has either been deleted or moved"), null, true);
				td.setIcon(LorratecDialog.ICON_ERROR);
				td.setButton(Language.translate("Exit"));
				td.setVisible(true);
				return ExitCode.PRIORITY_FILE_NOT_FOUND.getExitCode();
			}
		}
		
		// AWT looks up the class named by this system property to handle exceptions thrown on the
		// event dispatch thread.
		System.setProperty("sun.awt.exception.handler", "lorratec.awt.SwingExceptionHandler");
		// Problems found here are only logged; startup never stops because of the class path.
		verifyClassPath();
		
		// setup interceptor for the AWT process to get errors from events
		// processing
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(new LorratecAwtEventQueue());
		// This property alone decides which entity class is loaded below. A null or empty value
		// leads to the STARTUPCLASS_MISSING path.
		String startupEntityName = thisLorratecApplication.getProperties("globalName");
		
		// getTmrMode can turn "tmrhe" into "tmr", and that value selects both the class to load
		// and the special exit handling further down.
		if ("tmrhe".equalsIgnoreCase(startupEntityName)) {
			// It checks the property xTmrMode in the priority files
			startupEntityName = getTmrMode();
		}
		
		LOGGER.info("---- STARTING ENTITY " + startupEntityName //$NON-NLS-1$
				+ " ----------------------------------------------------"); //$NON-NLS-1$
		PERF_LOGGER.info("Starting entity");
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				InetAddress localHost = null;
				try {
					// Any Throwable is caught, so a failed lookup only drops the machine-info log
					// line.
					localHost = InetAddress.getLocalHost();
				}
				catch (Throwable t) {
					LOGGER.error("Problem while trying to get localhost InetAddress", t);
				}
				LOGGER.info("   -----  Jar Info: Version " + thisLorratecApplication.getVersionNumber() + ", Jar Version " + thisLorratecApplication.getJarInfo().getVersionNumber()
						+ ", Micro release " + thisLorratecApplication.getJarInfo().getVersionMicro() + ", Patch number " + thisLorratecApplication.getJarInfo().getVersionPatch() + ", Build "
						+ thisLorratecApplication.getJarInfo().getBuildNumber() + ", Author " + thisLorratecApplication.getJarInfo().getBuildAuthor() + ", Date " + thisLorratecApplication.getJarInfo().getBuildDate()
						+ ", Branch " + thisLorratecApplication.getJarInfo().getBranch());
				if (localHost != null) {
					LOGGER.info("   -----  Machine Info: IP = " + localHost.getHostAddress() + ", Hostname = '" + localHost.getHostName() + "'");
				}
				LOGGER.info("   -----  Entity name: " + thisLorratecApplication.getProperties("lorratecName"));
			}
		};
		// The host lookup and logging run on their own thread, so a slow name lookup does not
		// delay startup. Their log lines may interleave with later ones.
		new Thread(r, "Display IP address/host name").start();
		
		try {
			// A mismatch is only logged as a warning. Startup continues either way.
			if (!checkVersionNumberCoherency(thisLorratecApplication.getVersionNumber(), thisLorratecApplication.getJarInfo().getVersionNumber())) {
				LOGGER.error("WARNING: the Jar version does not seem to match the entity version: " + thisLorratecApplication.getJarInfo().getVersionNumber() + " <> " + thisLorratecApplication.getVersionNumber() + " !!!!");
			}
		}
		catch (Exception e1) {
			LOGGER.error("Problem while formatting version number", e1);
		}
		
		// The database mapping is initialised only when SQLDatabase is empty. A failure is logged
		// and startup carries on.
		if (thisLorratecApplication.getProperties("SQLDatabase").isEmpty()) {
			try {// load the Database
				Correspondancies.initialize(null, true);
			}
			catch (LorratecDBException tdbe) {
				LOGGER.error("initializing Correspondancies ", tdbe);
			}
		}
		if (thisLorratecApplication.isReadOnlyFileSystem()) {
			// With a read-only file system, exports are redirected to the user's home directory.
			thisLorratecApplication.setProperty("exportPath", System.getProperty("user.home"));
		}
		
		if (thisLorratecApplication.isGraphical()) {
			FocusManager.setCurrentManager(new LorratecFocusManager());
		}
		
		LOGGER.info("Ready to load extensions");
		// Extensions must be loaded from the configuration before getExtension can return the
		// "startup" ones. Each of those is then executed, in list order, with the same fixed
		// command string.
		ExtensionManager.loadExtensionsFromConfigFile();
		
		List<Extension> ext = ExtensionManager.getExtension("startup");
		for (Extension anExt : ext) {
			anExt.execute("test execution"); //$NON-NLS-1$
		}
		LOGGER.info("Extensions loaded");
		
		if (startupEntityName != null && !startupEntityName.isEmpty()) {
			// The entity class is expected as lorratec.entity.name.name, for example
			// lorratec.entity.tmr.tmr.
			String startupClassName = "lorratec.entity." + startupEntityName + "." + startupEntityName;
			LOGGER.info("Ready to launch class [" + startupClassName + "]");
			Entity entity;
			try {
				// The named class needs an accessible no-argument constructor and must implement
				// Entity. Any Throwable here, whether a missing class, a failing constructor or a
				// failed cast, ends in the fatal dialog and INSTANTIATION_ENTITY_FAILED.
				entity = (Entity) Class.forName(startupClassName).newInstance();
				LOGGER.info("Entity class [" + startupClassName + "] is loaded");
			}
			catch (Throwable e) {
				LOGGER.error("EntityLauncher.start : impossible to instantiate entity, class [" + startupEntityName + "] not found", e);
				LorratecDialog td = new LorratecDialog(Language.translate("Fatal error"), Language.translate("A fatal error occured during the application startup") + "\n"
						+ Language.translate("Either the 'startupClass' is wrong or a part of the program is missing.") + "\n" + Language.translate("Impossible to start the application"), null,
						true);
				td.setIcon(LorratecDialog.ICON_ERROR);
				td.setButton(Language.translate("Exit"));
				td.setVisible(true);
				return ExitCode.INSTANTIATION_ENTITY_FAILED.getExitCode();
			}
			// Renaming the launching thread to the entity name tags its later log lines and thread
			// dumps.
			Thread.currentThread().setName(startupEntityName);
			
			int exitCode;
			try {
				LOGGER.info("Ready to start entity class");
				// args contains the startup parameters
				exitCode = entity.start(args);
				LOGGER.info("Entity class is closing with exit code = {} ", exitCode);
			}
			catch (Exception e) {
				e.printStackTrace();
				// An exception from the entity is treated as a normal stop, so it also triggers
				// the stop mail below.
				exitCode = ExitCode.ENTITY_EXIT_STOP.getExitCode();
			}
			
			try {
				// notify the active support that the software is quitting
				if (exitCode == ExitCode.ENTITY_EXIT_STOP.getExitCode()) {
					// send exit mail
					LOGGER.info("Sending Stop Entity Mail");
					// The mail goes out only for ENTITY_EXIT_STOP. Any failure is logged and never
					// changes the returned code.
					ActiveSupport.sendStopEntityMail();
				}
			}
			catch (Exception e) {
				LOGGER.error("Problem while sending message to active support", e);
			}
			
			if ("tmr".equalsIgnoreCase(startupEntityName)) {
				if (exitCode == ExitCode.ENTITY_EXIT_STOP.getExitCode()) {
					// For "tmr" only, a stop exits through ExitDoor here instead of returning to
					// main. The exit message gives the reason as avoiding multiple running
					// instances.
					ExitDoor.exit(ExitCode.ENTITY_EXIT_STOP.getExitCode(), EntityLauncher.class.getName(), null, "tmr(he) is stopping itself, avoiding multiple instances running in EPR");
				}
			}
			
			LOGGER.info("STOPPING ENTITY: exit code = " + exitCode);
			
			return exitCode;
		}
		
		// Reached when the globalName property, after any tmrhe mapping, is null or empty.
		LOGGER.error("The mandatory parameter 'startupClass' is missing from one of the configuration files.");
		LorratecDialog td = new LorratecDialog(Language.translate("Fatal error"), Language.translate("The mandatory parameter 'startupClass' is missing from one of the configuration files.") + "\n"
				+ Language.translate("Impossible to start the application"), null, true);
		td.setIcon(LorratecDialog.ICON_ERROR);
		td.setButton(Language.translate("Exit"));
		td.setVisible(true);
		
		return ExitCode.STARTUPCLASS_MISSING.getExitCode();
	}
	
	/**
	 * Compares only the first two dot-separated parts, after cutting anything from the first "-"
	 * out of the second part. For example, "5.2-beta.3" against "5.2.7" gives "5","2" on both
	 * sides and returns true. "5.2" against "5.3" returns false. A null input, or a version with
	 * fewer than two parts, also returns false.
	 */
	static boolean checkVersionNumberCoherency(String configVersion, String jarVersion) {
		if (configVersion == null || jarVersion == null) {
			return false;
		}
		String[] splitConfig = configVersion.split("\\.");
		String[] splitJar = jarVersion.split("\\.");
		// now the second element of splitConfig can contain a string like 1-beta,
		// so we need to remove "-beta"! And, same thing can happen with splitJar[1] element!
		if (splitConfig.length >= 2 && splitConfig[1].contains("-")) {
			splitConfig[1] = splitConfig[1].substring(0, splitConfig[1].indexOf("-"));
		}
		if (splitJar.length >= 2 && splitJar[1].contains("-")) {
			splitJar[1] = splitJar[1].substring(0, splitJar[1].indexOf("-"));
		}
		// only major and minor version should match
		if (splitConfig.length >= 2 && splitJar.length >= 2 && splitConfig[0] != null && splitConfig[1] != null && splitJar[0] != null && splitJar[1] != null && splitConfig[0].equals(splitJar[0])
				&& splitConfig[1].equals(splitJar[1].replace("-beta", ""))) {
			return true;
		}
		return false;
	}
	
	private static void verifyClassPath() {
		// Only a URLClassLoader exposes its entries. Any other kind of class loader is skipped
		// without a check.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl instanceof URLClassLoader) {
			URL[] pathUrls = ((URLClassLoader) cl).getURLs();
			for (URL url : pathUrls) {
				try {
					URI uri = url.toURI();
					// A missing entry is logged with its absolute path. It is neither removed nor
					// fatal.
					if (!new File(uri).exists())
						LOGGER.error("Invalid java class path element :" + url + "(" + new File(uri).getAbsolutePath() + ")");
					
				}
				catch (URISyntaxException ex) {
					LOGGER.error("Bad classpath URI: '" + url + "'", ex);
				}
			}
		}
	}
	
	/**
	 * @return tmr or tmrhe
	 */
	private static String getTmrMode() {
		// "tmrhe" is used when xTmrMode is unset. Only "tmr", in any case, yields "tmr". For
		// example, "TMR" gives "tmr", while "abc" gives "tmrhe".
		String tmrMode = thisLorratecApplication.getProperties("xTmrMode", "tmrhe");
		
		// check if it is a tmr(a)
		if ("tmr".equalsIgnoreCase(tmrMode)) {
			return "tmr";
		}
		
		// by default
		return "tmrhe";
	}
}
