/*
 * Serves as the base class for the single application entity of a VM, which the constructor stores
 * in a static instance. start() drives the whole lifecycle. It restores the persisted logger
 * levels and sets the look and feel on non-backend instances. It shows a splash, rewrites
 * executable and native library extensions in the properties, starts thread monitoring, fires a
 * Start or Restart event, sets up the watchdog and calls the subclass's initialize(). It then
 * blocks on a mutex until stop() or restart() sets stopRequested, calls cleanup(), and turns
 * restartAfterStop and actionMadeByUser into an exit code. Static helpers classify entity names
 * and restore logger levels.
 */
package lorratec.entity;

import ch.qos.logback.classic.Level;

import com.lorratec.core.EntityIdentity;
import com.lorratec.core.EntityType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.log.util.LogBackUtils;
import com.lorratec.watchdog.client.WatchdogManager;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ILookAndFeel;
import lorratec.entity.tmr.ThreadMonitoring;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.ui.utils.LogLevelPersister;
import lorratec.net.NamedSocketFactory;
import lorratec.profile.entityProfile;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.runtime.ExitCode;
import lorratec.startup.SplashAndStartup;
import lorratec.util.ActiveSupport;
import lorratec.util.Entity;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;
import lorratec.util.memo;

public abstract class BasicEntity implements Entity {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Receives the "Entity is ready" milestone, logged once initialization has succeeded.
     */
    private final static Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    protected static final String INSTANCE_BASE_URI_PROPERTY = "registry.rdf.instancebaseuri";
    protected static final String DEFAULT_INSTANCE_BASE_URI = "http://vendor.example/data/";

    /** Used by start() and stop(). */
    private final Object mutex = new Object();

    /**
     * True from the start of the lifecycle until the finally block of start(). While it is set, a
     * second start() call returns an exit code at once, and stop() only acts while it is set.
     */
    private boolean started = false;
    /**
     * Read in the waitUntilStopped loop and also right after initialize(), so a stop requested
     * during initialization skips the wait entirely.
     */
    private boolean stopRequested = false;
    /**
     * Decides between the restart and stop exit codes that start() returns.
     */
    private boolean restartAfterStop = false;
    private String name = null;
    private memo splashScreen = null;
    private String splashApplicationName = null;
    /**
     * Set by the constructor, so isStarted() reports true as soon as an entity has been
     * constructed, whether or not start() has run.
     */
    private static BasicEntity instance = null;
    private String[] lastArgs = new String[0];
    private NamedSocketFactory namedSocketFactory = null;
    private static IEventProducer eventProducer;

    public static boolean isStarted() {
        return (instance != null);
    }

    public static BasicEntity getInstance() {
        // Throws until a subclass constructor has run.
        if (instance == null)
            throw new IllegalStateException(
                    "getInstance() can only be called once the entity has been created!");
        return instance;
    }

    /**
     * Default main method. It is possible that the thread who start this method
     * on your entity sub class will complete after this method completes. This
     * is NOT an indication that your entity has stopped.
     */
    public int start(String[] args) {

        // Restore the custom levels defined on the ui.
        loadCustomLoggerLevels();

        LOGGER.info("In BasicEntity class");
        // Kept so that getLastArgs() can return the arguments of the most recent start() call.
        lastArgs = args;


        // A re-entrant call does not run the lifecycle again. It returns the stopped-by-user code
        // when the user flag is set, and the plain stop code otherwise.
        if (started) {
            if (isActionMadeByUser()) {
                return ExitCode.ENTITY_EXIT_STOPPED_BY_USER.getExitCode();
            }
            return ExitCode.ENTITY_EXIT_STOP.getExitCode();
        }

        try {
            // Start look and feel manager
            if (!thisLorratecApplication.isCurrentInstanceABackend()) {
                LookAndFeelManager mgr = LookAndFeelManager.getInstance();
                ILookAndFeel defaultLaf = mgr.getDefault();
                mgr.setLookAndFeel(defaultLaf);
                LOGGER.info("BasicEntity: look and feel manager started");
            } else {
                LOGGER.info("BasicEntity: server application: skipping look and feel manager");
            }
        } catch (Throwable e) {
            LOGGER.error("Problem while starting", e);
        }

        // Show Splash screen
        showSplash(true);
        LOGGER.info("Splash shown");


        // Update native libraries names according to the OS architecture.
        updateNativeLibrariesNames();
        LOGGER.info("Native libraries updated");

        // Starts the monitoring
        ThreadMonitoring.start();
        LOGGER.info("Thread monitoring started");

        try {


            started = true;

            // "Start" is fired only when the previous exit code equals STOP_NOW. A missing
            // property or any other code fires "Restart". A non-numeric value makes parseInt
            // throw, and the catch below logs and rethrows it.
            if (System.getProperty("lorratec.previousExitCode") != null && (ExitCode.STOP_NOW.getExitCode() == Integer.parseInt(System.getProperty("lorratec.previousExitCode")))) {
                // The entity exiting STOP-NOW exit code is restarted immediately. It then comes from a START event.
                getEventProducer().fireEvent(new RecordedItemEvent("Start", getName()));
            } else {
                getEventProducer().fireEvent(new RecordedItemEvent("Restart", getName()));
            }


            // The watchdog setup is skipped whenever tmr.isTmrGP() returns true.
            if (!tmr.isTmrGP()) {
                initializeWatchdog();
            }


            // If initialize() returns false, or a stop was requested meanwhile, the wait is
            // skipped and cleanup() runs at once; the finally block still hides the splash.
            if (initialize(args) && !stopRequested) {
                LOGGER.info("Initialized. Turning splash off");

                // Hide splash screen
                showSplash(false);

                PERF_LOGGER.info("Entity is ready");

                initializeActiveSupport();

                // Wait until we exit
                waitUntilStopped();
            }


            // Reached after a normal stop and after a failed initialization, but not when an
            // exception escapes from the steps above.
            cleanup();

        } catch (Throwable t) {
            LOGGER.error("", t);

            // Rethrown after logging, so the caller sees the failure; the finally block still
            // hides the splash and clears started.
            throw t;
        } finally {
            showSplash(false);

            started = false;
            LOGGER.info((this.restartAfterStop) ? "Entity has exited and is restarting."
                    : "Entity has exited.");
        }

        // Four outcomes: a user action gives the restarted-by-user or stopped-by-user code, and
        // otherwise the plain restart or stop code, depending on restartAfterStop.
        if (isActionMadeByUser()) {
            return (this.restartAfterStop) ? ExitCode.ENTITY_EXIT_RESTARTED_BY_USER
                    .getExitCode() : ExitCode.ENTITY_EXIT_STOPPED_BY_USER.getExitCode();
        }

        return (this.restartAfterStop) ? ExitCode.ENTITY_EXIT_RESTART.getExitCode()
                : ExitCode.ENTITY_EXIT_STOP.getExitCode();
    }

    /**
     * Requests the entity to stop by waking up the thread waiting in
     * 'waitUntilStopped'.
     */
    public void stop() {
        LOGGER.info("Stopping entity " + this.name);
        try {
            // The one-second pause comes before the started check, so each call waits that long
            // even when the entity is not running and nothing else happens.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            LOGGER.error("Error while sleeping...", e);
        }
        if (!started)
            return;
        // The flag is set under the same lock the waiter holds, so the notify wakes
        // waitUntilStopped and its loop sees stopRequested as true.
        synchronized (mutex) {
            stopRequested = true;
            mutex.notify();
        }
    }

    /**
     * Stops the entity and flags it to be restarted.
     */
    public void restart() {

        // Set before stop() so that start(), once it wakes, returns a restart exit code.
        this.restartAfterStop = true;
        this.stop();
    }

    public String getName() {
        return this.name;
    }

    public EntityType getEntityType() {
        // Returns null when no profile is loaded or the profile is not an entityProfile.
        if ((thisLorratecApplication.getProfile(false) != null)
                && (thisLorratecApplication.getProfile() instanceof entityProfile)) {
            return EntityType
                    .fromId(((entityProfile)thisLorratecApplication.getProfile()).getType());
        } else {
            return null;
        }
    }

    public EntityIdentity getEntityId() {

        // Domain and entity name both come from the application name through entityProfile
        // helpers. Because getName() is called on the entity type, this requires a profile that
        // yields a non-null type.
        return new EntityIdentity(entityProfile.getDomainFromTmAddress(thisLorratecApplication
                .getLorratecName()), getEntityType().getName(),
                entityProfile.getEntityNameFromTmAddress(thisLorratecApplication.getLorratecName()));

    }

    /**
     * Initialize your entity (this method is called by the default start method
     * after the application context is setup.
     */
    protected abstract boolean initialize(String[] args);

    /**
     * Cleanups
     */
    protected abstract void cleanup();

    /**
     * Call the watchdog initialization methods
     */
    protected void initializeWatchdog() {
        try {
            // A blank or absent service setting leads to initializedDisabled instead of a real
            // watchdog setup.
            String watchDogService = thisLorratecApplication.getProperties("watchdog.service", null);


            if (StringUtils.isNotBlank(watchDogService)) {
                LOGGER.info("Setting up watchdog configuration");

                if (getEntityId() != null) {
                    // Retrieving the optional sending delay
                    Duration sendingDelay = Duration.ofSeconds(thisLorratecApplication
                            .getLongProperty("watchdog.sending.delay", 0L));

                    String entityId = getEntityId().toString();
                    String entityName = getEntityId().getEntityName();

                    WatchdogManager.getInstance().initialize(watchDogService, entityId, entityName,
                            thisLorratecApplication.getFullJarInfoVersionNumber(), sendingDelay);

                } else {
                    LOGGER.warn("EntityId cannot be null, no watchdog initialized");
                    WatchdogManager.getInstance().initializedDisabled();
                }
            } else {
                WatchdogManager.getInstance().initializedDisabled();
            }
        } catch (Throwable e) {
            LOGGER.error("A problem occurs during the initialization of the watchdog", e);
            WatchdogManager.getInstance().initializedDisabled();
        }

    }

    /**
     * Shortens a version number having more than three parts by keeping its first two
     * parts and its last part. For example : 3.4.0.2348 becomes 3.4.2348.
     *
     * @param fullJarInfoVersionNumber
     *            the version number to clean
     * @return the cleaned fullJarInfoVersionNumber
     */
    private String cleanFullJarInfoVersionNumber(String fullJarInfoVersionNumber) {

        // Example: "1.2.3.4.5" has four dots. The second dot is at index 3, giving "1.2", and the
        // last dot is at index 7, giving ".5", so the result is "1.2.5". Values with two dots or
        // fewer, and blank values, are returned unchanged.
        if (StringUtils.isNotBlank(fullJarInfoVersionNumber)) {
            if (StringUtils.countMatches(fullJarInfoVersionNumber, ".") > 2) {

                String start = StringUtils.substring(fullJarInfoVersionNumber, 0,
                        StringUtils.ordinalIndexOf(fullJarInfoVersionNumber, ".", 2));
                String end = StringUtils.substring(fullJarInfoVersionNumber,
                        StringUtils.lastIndexOf(fullJarInfoVersionNumber, "."));

                return start + end;
            }
        }

        return fullJarInfoVersionNumber;
    }

    /**
     * Initialize activeSupport
     */
    protected void initializeActiveSupport() {
        // Only TMS, TMP and TMAA entities create ActiveSupport; its getInstance call sets it up,
        // and any exception is only logged.
        if (this.getEntityType() == EntityType.TMS || this.getEntityType() == EntityType.TMP
                || this.getEntityType() == EntityType.TMAA) {

            try {
                ActiveSupport.getInstance();

            } catch (Exception e) {
                LOGGER.error("Active support error ", e);
            }

        }
    }

    private void waitUntilStopped() {
        synchronized (this.mutex) {
            try {
                // The loop returns at once if stop was already requested, and waits again after a
                // wake-up without the flag set. An interrupt ends the wait, and start() then
                // proceeds to cleanup.
                while (!this.stopRequested) {
                    this.mutex.wait();
                }
                LOGGER.info("End of 'waitUntilStopped'");
            } catch (InterruptedException exception) {
                LOGGER.error("Error while waiting", exception);
            }
        }
    }

    /**
     * Shows or hides the splash screen.
     */
    public void showSplash(boolean show) {
        if (show) {

            LOGGER.info("BasicEntity.showSplash(" + show + ", name = ["
                    + this.splashApplicationName + "]");
            // No splash appears unless enableSplash() was called, nor when SplashAndStartup has
            // already shown one.
            if (splashApplicationName != null) {
                // don't show splash if it was already created by SplashAndStartup

                if (!SplashAndStartup.isSplashStarted()) {
                    LOGGER.info("BasicEntity.showSplash: instantiating memo");
                    this.splashScreen = new memo(splashApplicationName, "Starting "
                            + splashApplicationName + "...", "Please wait.");

                    // avoid refresh of SplashScreen
                    this.splashScreen.setRefreshControl(false);

                    this.splashScreen.showCentered();
                    LOGGER.info("BasicEntity.showSplash: before toFront");
                    this.splashScreen.toFront();
                    LOGGER.info("BasicEntity.showSplash: splash is now toFront");
                }
            }
        } else {
            // Disposes the memo created here if there is one, and otherwise asks SplashAndStartup
            // to hide its own. After a successful initialization this runs twice, so the second
            // call goes to hideSplash().
            if (this.splashScreen != null) {
                this.splashScreen.dispose();
                this.splashScreen = null;
            } else {
                SplashAndStartup.hideSplash();
            }
        }
    }

    /**
     * Must be called by your entity if you want a splash screen to appear.
     */
    protected void enableSplash(String applicationName) {
        this.splashApplicationName = applicationName;
    }

    protected BasicEntity(String name) {
        // Enforces one entity per VM: a second construction throws, and the first entity remains
        // the static instance.
        if (instance != null) {
            throw new IllegalStateException("Trying to create a second entity in the same VM!");
        }
        instance = this;

        this.name = name;
    }

    /**
     * Defines the current thread's priority.
     * 
     * @param newPriority :
     *            the new priority, between Thread.MIN_PRIORITY and Thread.MAX_PRIORITY.
     * @return int - the old priority, if any
     */
    public int setThreadPriority(int newPriority) {
        // A negative or unchanged priority is left alone. A value that Thread rejects is caught
        // and logged. In every case the previous priority is returned.
        Thread t = Thread.currentThread();
        if (t != null) {
            int oldPriority = t.getPriority();
            if ((newPriority >= 0) && (newPriority != oldPriority)) {
                try {
                    t.setPriority(newPriority);
                } catch (Throwable e) {
                    LOGGER.error("thisLorratecApplication.setThreadPriority: could not set priority "
                            + newPriority, e);
                }
            }
            return oldPriority;
        }
        return -1;
    }

    /**
     * Checks if the entity is a client of the application acting as a server
     * 
     * @param entityName Name of the entity to verify
     * @return True if the entity is a client
     */
    public static boolean isAClientEntity(final String entityName) throws IllegalArgumentException {
        // A null or empty name throws; otherwise the name is compared case-insensitively with four
        // client names.
        if (entityName == null || entityName.isEmpty()) {
            throw new IllegalArgumentException("Entity [" + entityName
                    + "] is not a valid entity global name");
        }
        final String entity = entityName.toLowerCase();
        return ("tmrhe".equals(entity) || "tmr".equals(entity) || "tmaac".equals(entity) || "tmpc"
                .equals(entity));
    }

    /**
     * Checks if the current entity is a synchronizable entity
     *
     * @return True if the entity is synchronizable
     */
    public static boolean isASynchronizableEntity() {
        // The entity name comes from the globalName property, and a missing or empty value counts
        // as not synchronizable.
        String entityName = thisLorratecApplication.getProperties("globalName");
        if (entityName == null || entityName.isEmpty()) {
            return false;
        }
        final String entity = entityName.toLowerCase();
        return ("tms".equals(entity) || "tmaa".equals(entity) || "tmwkl".equals(entity) || "dcmtkmanager".equals(entity));
    }

    private static void updateNativeLibrariesNames() {
        String exeExtension = null;
        String jniLibraryExtension = null;

        // On macOS ".exe" is removed and ".dll" becomes ".jnilib", or ".jnilib.ppc" on ppc. On
        // 64-bit Windows only ".dll" becomes ".W64.dll". On any other system both stay null and
        // properties are not touched.
        if (thisLorratecApplication.isMacOsX()) {
            exeExtension = "";
            jniLibraryExtension = ".jnilib";
            if ("ppc".equals(java.lang.System.getProperty("os.arch")))
                jniLibraryExtension = ".jnilib.ppc";
        } else if (thisLorratecApplication.isWindowsOs()) {
            String sunArchDataModel = java.lang.System.getProperty("sun.arch.data.model");
            if (sunArchDataModel != null && "64".equals(sunArchDataModel))
                jniLibraryExtension = ".W64.dll";
        }

        if (exeExtension != null || jniLibraryExtension != null) {
            // Property change events are delayed while the loop runs, and the finally block always
            // ends the delay, even after a failure.
            thisLorratecApplication.getProperties().startDelayEvents();
            try {
                Set<String> keys = thisLorratecApplication.getProperties().getAllPropertyNames();

                for (String key : keys) {
                    String initialValue = thisLorratecApplication.getProperties(key);

                    // Example on 64-bit Windows: "lib.dll" becomes "lib.dll ", then "lib.W64.dll
                    // ", and after the trailing space is removed "lib.W64.dll". The ".dll"
                    // patterns match only before a space, so a ".dll" followed by a quote is kept.
                    String newValue = initialValue;

                    if (newValue == null)
                        continue;

                    // Add a space to be sure the value to replace is taken in account, even if it is at the end of the property, or followed by a quotation mark.
                    // This will be removed just before setting the property.
                    newValue += " ";

                    if (exeExtension != null) {
                        newValue = StringUtilities.replace(newValue, ".exe ", exeExtension + " ");
                        newValue = StringUtilities.replace(newValue, ".EXE ", exeExtension + " ");
                        newValue = StringUtilities.replace(newValue, ".exe\"", exeExtension + "\"");
                        newValue = StringUtilities.replace(newValue, ".EXE\"", exeExtension + "\"");
                    }


                    if (jniLibraryExtension != null) {
                        newValue = StringUtilities.replace(newValue, ".dll ", jniLibraryExtension + " ");
                        newValue = StringUtilities.replace(newValue, ".DLL ", jniLibraryExtension + " ");
                    }

                    // The added space is removed.
                    newValue = newValue.substring(0, newValue.length() - 1);

                    // Only values that actually changed are written back and logged.
                    if (!newValue.equals(initialValue)) {
                        LOGGER.info("Update property " + key + " => " + newValue);
                        thisLorratecApplication.setProperty(key, newValue);
                    }

                }
            } catch (Throwable t) {
                LOGGER.error("Problem while trying to update properties", t);
            } finally {
                thisLorratecApplication.getProperties().stopDelayEvents();
            }
        }
    }

    public String[] getLastArgs() {
        return this.lastArgs;
    }

    public NamedSocketFactory getNamedSocketFactory() {
        return this.namedSocketFactory;
    }

    public boolean isStopRequested() {
        return this.stopRequested;
    }

    public static IEventProducer getEventProducer() {
        // Created on the first call and reused on every later call.
        if (eventProducer == null) {
            eventProducer = new DefaultEventProducer();
        }
        return eventProducer;
    }

    /**
     * Chooses the by-user variants of the exit codes returned by start().
     */
    private boolean actionMadeByUser = false;

    public boolean isActionMadeByUser() {
        return actionMadeByUser;
    }

    public void setActionMadeByUser(boolean actionMadeByUser) {
        this.actionMadeByUser = actionMadeByUser;
    }

    public boolean isRestartAfterStop() {
        return restartAfterStop;
    }

    public void setRestartAfterStop(boolean restartAfterStop) {
        this.restartAfterStop = restartAfterStop;
    }

    /**
     * Sets stopRequested to the given value.
     * 
     * @param stopRequested
     */
    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    /**
     * Restore the custom levels defined on the ui.
     */
    private static void loadCustomLoggerLevels() {
        // Reapplies the levels saved from the UI to each defined logger whose name is a key in the
        // saved properties. The cast requires logback loggers, and Level.toLevel turns an
        // unrecognized level name into DEBUG.
        List<org.slf4j.Logger> loggers = LogBackUtils.getDefinedLoggers();

        Properties properties = LogLevelPersister.getInstance().read();

        for (org.slf4j.Logger logger : loggers) {
            // Check if Logger has a custom level.
            if (properties.containsKey(logger.getName())) {
                ch.qos.logback.classic.Logger logbankLogger = (ch.qos.logback.classic.Logger)logger;
                logbankLogger.setLevel(Level.toLevel(properties.getProperty(logger.getName())));
            }
        }
    }

    /**
     * Will erase files iteratively of temporary store path
     * 
     * @param dir list of file to erase
     */
    protected void cleanTempDirectories(String[] dir) {
    	for (int i=0; i< dir.length; i++) {
        // Each name is resolved under the localTempPath property. A failure on one directory is
        // recorded through System_Out_Display, and the loop moves on to the next.
        final File currentDirectory = new java.io.File(thisLorratecApplication.getProperties("localTempPath"), dir[i]);
        try {
            FileUtilities.deleteDir(currentDirectory.getAbsolutePath(), true, true);
        } catch (Exception e) {
            System_Out_Display.addSaveError(e);
        }
    
    	}
    }
    
}
