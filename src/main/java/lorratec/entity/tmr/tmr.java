/*
 * Starts and stops the tmr entity, a BasicEntity subclass whose type field selects one of four
 * variants. initialize runs once at startup. It sets platform properties and, unless stand-alone,
 * runs a local upgrade check. It then purges temporary files, loads extensions, adjusts the screen
 * configuration and initializes the auditor. After that it follows one of two paths: in EPR mode
 * each launch command goes through startEPRLink and a TMRCommander; in normal mode a
 * single-instance check comes before building a BorneGUI or a DICOMDIR browser. Both paths end
 * with URI setup, a start audit, startup information and the auto-start preset, and stop releases
 * the same objects in a fixed order before delegating to BasicEntity.
 */
package lorratec.entity.tmr;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.annotation.semantics.InstanceBaseUriSingleton;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.slf4j.Logger;

import lorratec.audit.AuditClientConfigEntityHelper;
import lorratec.audit.AuditorBuilderHelper;
import lorratec.awt.MinimizedEntity;
import lorratec.awt.ScreenConfigurationGUI;
import lorratec.awt.ScreenInformation;
import lorratec.awt.ViewerManager;
import lorratec.db.TmRequest;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmrgp.opentdf.AppleEventListener;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.InstanceExistence;
import lorratec.generic.SearchPreset;
import lorratec.generic.SearchPresetAutoStart;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.notes.tmr.ClientMessageAddressBookManager;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;
import lorratec.om.pathology.ClientPathologyClassificationManager;
import lorratec.profile.entityProfile;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.upgrade.PerformUpgrade;
import lorratec.upgrade.Upgrade;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.couple;

import telvetro.entity.tmr.DicomDirBrowser;
import telvetro.entity.tmr.DicomDirBrowserStructure;
import telvetro.epr.basic.MyEPRClientExtension;

/**
 * Holds the managers and GUI created during initialize so that stop and cleanup can release them.
 * The static variant predicates read the type field of the singleton returned by getInstance, not
 * of the object they are called through.
 */
public class tmr extends BasicEntity
{

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Created in initialize only once a BorneGUI exists. It stays null on the DICOMDIR viewer
     * path, so stop checks it for null before calling checkCacheSpace and halt.
     */
    protected TMRManager tmrmgr = null;
    /**
     * Set by startEPRLink through reflection from the EPRClientExtension property. It stays null
     * when that property is empty or the class cannot be created, and closeEPRLink then does
     * nothing. In EPR mode each processed command replaces it with a fresh instance.
     */
    protected telvetro.epr.basic.EPRClientExtension myEPRClientExtension = null;
    /**
     * The main window. Normal mode builds it directly and EPR mode takes it from the TMRCommander.
     * It stays null on the DICOMDIR viewer path, so every later use checks it for null first.
     */
    protected BorneGUI borneGui = null;

    /**
     * Set once by the constructor and compared by isTmr, isTmrHE, isTmrLite and isTmrGP.
     * TYPE_UNDEFINED (0) matches none of them.
     */
    protected int type = TYPE_UNDEFINED;
    /**
     * Variant codes. The public constructor uses TYPE_TMR, and the protected constructor lets
     * subclasses pass one of the others.
     */
    protected static int TYPE_UNDEFINED = 0;
    protected static int TYPE_TMR = 1;
    protected static int TYPE_TMRL = 2;
    protected static int TYPE_TMRGP = 3;
    protected static int TYPE_TMRHE = 4;

    /**
     * Set to true only in normal mode, for the HE variant, when the screen configuration needs
     * attention and the user has chosen to skip the configuration dialog. It has package-private
     * access, so other classes in the package can read it.
     */
    static boolean skipScreenConfiguration = false;

    /**
     * Assigned only in EPR mode, once per command that gets past startEPRLink, so with several
     * commands it holds the last one built. It is null in normal mode; getTMRCommander then
     * returns null and the ready flag is never set.
     */
    private TMRCommander myTMRCommander = null;

    // Liste des propriétés pour les MPIDS
    public static final ArrayList<String> mpidsProperties = new ArrayList<String>() {{
        // The double-brace initializer adds these six issuer-related keys, in this order, when the
        // class is loaded.
        add("identification.patient.id.issuer.global.oid");
        add("persons.id.issuers");
        add("identification.patient.id.issuer.local.oid");
        add("identification.patient.id.issuer.temp.oid");
        add("identification.patient.otherpatientid.issuer.oid");
        add("identification.reject.deprecated.otherpatientid");
    }};

    /** Crée une instance de type TMR
      */
    public tmr()
    {
        // Delegates with TYPE_TMR and passes the same translated text as both the entity name and
        // the splash message, so the splash is enabled for this variant.
        this(TYPE_TMR, Language.translate("TM-Reception"), Language.translate("TM-Reception"));

    }

    /**
     * Constructeur permetant de préciser le type d'instance de TMR
     * et le nom et message du Splash
     */
    protected tmr(int type, String name, String splashName)
    {
        super(name);
        this.type = type;
        // A null splashName leaves the splash disabled, which subclasses can use to start without
        // one.
        if (splashName != null)
        {
            enableSplash(splashName);
        }
        // Calling getInstance here creates the address book singleton during construction, before
        // initialize runs.
        ClientMessageAddressBookManager.getInstance();
    }

    /**
     * Returns true when startup completed. Returns false when the application should not go on: a
     * local upgrade was applied, no EPR command built a TMRCommander, the user declined a second
     * instance, or the DICOMDIR viewer could not start. RuntimeExceptions are logged by the outer
     * catch and rethrown to the caller.
     */
    protected boolean initialize(String[] args)
    {
        try
        {
            // On the macOS platform, moves menus to the screen menu bar. These properties are set
            // before this method builds any window.
            if (thisLorratecApplication.isMacOsX())
            {
                System.setProperty("apple.laf.useScreenMenuBar", "true");
                System.setProperty("apple.awt.brushMetalLook", "true");
            }

            if (!isStandAlone())
            {
                // Socket factories are installed only for connected variants, before the upgrade
                // check and the server calls made further down.
                RemoteServiceServerManager.installSocketFactories();
            }

            if (!isStandAlone())
            {
                // Upgrade procedure
                boolean originalDebugMode = thisLorratecApplication.isDevModeEnabled();

                try
                {
                    thisLorratecApplication.setDevModeEnabled(true);
                    PerformUpgrade perfUpgrade = new PerformUpgrade(thisLorratecApplication.getProperties());
                    // When local upgrade files are pending but fail checkFiles, the user is told
                    // to connect to the server, and startup goes on with the current version.
                    if (perfUpgrade.checkLocalIfToUpgrade(null, false))
                    {
                        if (!perfUpgrade.checkFiles())
                        {
                            LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),
                                    Language.translate("Error in local upgrade files"),
                                    Language.translate("There are errors in the local upgrade files.") + "\n"
                                    + Language.translate("Connect to the server to continue the upgrade"));
                        }
                        else
                        {
                            Upgrade upgrade = new Upgrade(perfUpgrade);
                            // A JAR upgrade ends the process through ExitDoor with the
                            // IMPOSSIBLE_TO_PROPERLY_CLOSE_APPLICATION code. Otherwise, a
                            // successful doUpgrade hides the display controlled by setSodVisible
                            // and returns false so startup stops.
                            if (upgrade.launchExecuteUpgradeJar())
                            {
                                // The upgrade is done
                                ExitDoor.exit(ExitCode.IMPOSSIBLE_TO_PROPERLY_CLOSE_APPLICATION.getExitCode(), this.getClass().getName(), null,
                                        "Upgrade of the JAR is done");
                            }
                            else if (perfUpgrade.doUpgrade())
                            {
                                // Stop the application
                                thisLorratecApplication.setSodVisible(false);
                                return false;
                            }
                        }
                    }
                } catch (Exception e)
                {
                    // Any upgrade failure is shown to the user but does not stop startup.
                    LOGGER.error("Exception in upgrade = " + e.toString(), e);
                    LorratecDialog.dialog(Language.translate("Automatic upgrade"),
                            Language.translate("Impossible to perform the automatic upgrade") + "\n" + Language.translate("Contact your local IT manager"),
                            Language.translate("OK"), null, null, LorratecDialog.ICON_ERROR);
                } finally
                {
                    thisLorratecApplication.setDevModeEnabled(originalDebugMode);
                }
            }

            loadDriveInfoManager();

            // Purge des fichiers TM-r
            cleanTempDirectories(new String[]{"videoConversion"});
            // Deletes files whose names end in .vid from the em subfolder of localHeaderPath. The
            // regex matches clip01.vid but not clip01.vid.bak.
            lorratec.util.FileUtilities.deleteFilesWildcard(new File(thisLorratecApplication.getProperties("localHeaderPath"), "em"), "(.*)\\.vid$");

            // Charger l'extension d'ortho si besoin
            if(ExtensionManager.getExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory").isEmpty()){
                // The ortho window factory is registered with the mpr factory class only when
                // nothing is registered under that name yet, so an earlier registration is not
                // duplicated.
                ExtensionManager.loadExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory", "telvetro.om.image.mpr.MprImageWindowFactory");
            }

            // Test for configuration return for both thin multiple screen config and TMRLite
            ScreenConfigurationGUI screenConfigGUI = new ScreenConfigurationGUI(null);

            // applyBestConfig runs without asking the user in either of two cases: the first
            // application flag tested here is set, or there is one logical screen and the current
            // configuration is incompatible. With several screens, an incompatibility is left to
            // the dialog that normal mode may show for the HE variant.
            if (thisLorratecApplication.isCitrixEnabled()
                    || ((ScreenInformation.getInstance().getNumberOfLogicalScreens() == 1) && screenConfigGUI.isConfigIncompatible()))
            {
                screenConfigGUI.applyBestConfig();
            }

            // Initialisation de l'auditeur
            try
            {
                // If the audit configuration fails, the error is logged and startup continues. The
                // later start and stop audits each have their own try, so an audit failure cannot
                // interrupt startup or shutdown.
                Auditor.init(new AuditClientConfigEntityHelper().getAuditConfig());
            } catch (AuditException e)
            {
                LOGGER.error("Impossible to initialize the Audit Configuration. No actions will be audited", e);
            }

            // EPR mode splits the launch arguments into separate commands and handles them in
            // turn. A failing command does not stop the loop unless it is an ending command.
            if (TMRCommander.isEPRMode())
            {
                // EPR MODE
                LOGGER.info("Starting EPR mode begin");

                List<String[]> commands = LaunchArgumentsParsingTool.prepareArgsWithCommandSeparator(args);

                // Becomes true once any command has built its TMRCommander and initialized the
                // GUI. It is set before executeCommand, so a CLOSE command still counts. If no
                // command gets that far, initialize returns false.
                boolean newTMRCreated = false;
                for (String[] command : commands)
                {
                    // Passwords are masked before any command text is written to the log, here and
                    // in the per-argument logs below.
                    LOGGER.info("Process Command : " + StringUtilities.maskPasswordForLogging(LaunchArgumentsParsingTool.argsCommandToString(command)));
                    if (command != null && command.length > 0)
                    {
                        try
                        {
                            // Each command loads the EPR extension again. When the extension
                            // refuses the parameters, startEPRLink throws the Do not start
                            // exception; the catch below logs it and skips the rest of this
                            // command.
                            startEPRLink(command);

                            // Preloading des profiles
                            entityProfile.preloadProfiles(thisLorratecApplication.getProperties("defaultServer") + "," + thisLorratecApplication.getProperties("secondaryServers"));

                            // Check des upgrades à faire
                            Upgrade.checkServerIfNeededToUpgrade(true);

                            LOGGER.info("Starting EPR mode...." + command.length);//Debug
                            for (String arg : command)
                            {//Debug
                                LOGGER.info("Args : ..." + StringUtilities.maskPasswordForLogging(arg));
                            }//Debug

                            if (!isStandAlone())
                            {
                                // The pathology classification manager is initialized only for
                                // variants that are not stand-alone.
                                ClientPathologyClassificationManager.getInstance().initialize();
                            }

                            try
                            {
                                // Parsing de la commande envoyée par l'EPR
                                TMRCommand tmrCommand = new TMRCommand(command);

                                // Créationdu Commander du TMR
                                myTMRCommander = new TMRCommander(tmrCommand);
                                // The splash is hidden only when the commander's GUI is already
                                // showing.
                                if (myTMRCommander.getTheGUI() != null && myTMRCommander.getTheGUI().isVisible())
                                {
                                    showSplash(false);
                                }
                                // When startEPRLink created an extension, that extension is linked
                                // to this commander.
                                if (myEPRClientExtension != null)
                                {
                                    myEPRClientExtension.setEntityCommander(myTMRCommander);
                                }
                                if (myTMRCommander.getTheGUI() != null)
                                {
                                    tmrmgr = new TMRManager(myTMRCommander.getTheGUI());
                                }

                                // args is the whole launch array, not the current command, so this
                                // branch runs only when the application was started with no
                                // arguments at all. In that case the window is minimized if
                                // startMinimized says so; otherwise it is made visible.
                                if (args.length == 0)
                                {
                                    if (TMRCommander.startMinimized())
                                    {
                                        if (MinimizedEntity.getInstance() != null)
                                        {
                                            MinimizedEntity.getInstance().setMinimized(true);
                                        }
                                    }
                                    else
                                    {
                                        if (myTMRCommander.getTheFrame().isVisible() == false)
                                        {
                                            myTMRCommander.getTheFrame().setVisible(true);
                                        }
                                        LOGGER.info("Starting EPR link but no command to treat");
                                    }
                                }
                                else
                                {
                                    for (String arg : command)
                                    {
                                        LOGGER.info("Args..." + StringUtilities.maskPasswordForLogging(arg));//Debug
                                    }
                                    // When launch arguments were given, minimizing also requires
                                    // the commander to allow it.
                                    if (TMRCommander.startMinimized() &&
                                            myTMRCommander.isStartMinimizedAllowed() &&
                                            MinimizedEntity.getInstance() != null)
                                    {
                                        MinimizedEntity.getInstance().setMinimized(true);
                                    }
                                }
                                // borneGui takes the GUI of the commander built for this command.
                                // With several commands it ends up holding the last one, and its
                                // local database is opened with the document paths.
                                borneGui = myTMRCommander.getTheGUI();
                                if (borneGui != null)
                                    borneGui.initLocalDatabase(thisLorratecApplication.getMyDocPaths());

                                newTMRCreated = true;

                                // Exécution de la commande envoyée par l'EPR
                                myTMRCommander.executeCommand(tmrCommand);
                            } catch (TMRCommander.EPRCloseCommandException e)
                            {
                                LOGGER.info("EPR got a CLOSE command --> application will not be started", e);
                            }

                        } catch (Exception e)
                        {
                            // command[0] exists here because of the length check above. A failing
                            // ending command stops the remaining commands. A Do not start message
                            // means the parameters went to another listening instance and is
                            // logged as information. Any other error is logged, and the next
                            // command is tried.
                            if (command[0] != null && MyEPRClientExtension.isEndingCommand(command[0]))
                            {
                                break;
                            }
                            else if (e.getMessage() != null && e.getMessage().indexOf("Do not start") > -1)
                            {
                                LOGGER.info("Another TMRHE is listening ==> parameters transfered ==> Do not start");
                            }
                            else
                            {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    }
                }
                if (!newTMRCreated)
                {
                    return false;
                }
            }
            else
            {
                // In normal mode, InstanceExistence is built on port 4019. When
                // checkForAnotherInstance returns false and multipleInstances is not true, the
                // user is asked. A result of 1, the second button given to setButtons, ends
                // startup.
                int defaultTMRportNumber = 4019;
                InstanceExistence instanceExist = new InstanceExistence(defaultTMRportNumber);
                if (!instanceExist.checkForAnotherInstance() && !thisLorratecApplication.getBooleanProperty("multipleInstances", false))
                {
                    LorratecDialog td = new LorratecDialog(
                            Language.translate("Already running"),
                            Language.translate("Another instance of TM-Reception is already running on this computer") + "\n" + Language.translate("Do you really want to start another instance ?"),
                            null, true);
                    td.setButtons(Language.translate("Yes"), Language.translate("No"));
                    td.setIcon(LorratecDialog.ICON_QUESTION);
                    td.setVisible(true);
                    if (td.getResult() == 1)
                    {
                        return false;
                    }
                }

                // Normal Operation of Reception
                boolean useDicomDirViewer = thisLorratecApplication.getBooleanProperty("autoStartDicomDirViewer", false);

                // The autoStartDicomDirViewer property chooses between the main BorneGUI and a
                // DICOMDIR browser. It defaults to the BorneGUI.
                if (!useDicomDirViewer)
                {
                    //start tmr gui
                    try
                    {

                        // Unlike EPR mode, the pathology manager is also skipped here when isTmr
                        // reports TYPE_TMR.
                        if (!isStandAlone() && !isTmr())
                        {
                            ClientPathologyClassificationManager.getInstance().initialize();
                        }
                        // For the HE variant, the configuration dialog opens when the layout is
                        // incompatible or the screens have changed. If the user has already chosen
                        // to skip it, only the skip flag is recorded.
                        if (isTmrHE() && (screenConfigGUI.isConfigIncompatible() || ScreenInformation.getInstance().checkConfigurationChange(null)))
                        {
                            if (!screenConfigGUI.skipped())
                            {
                                screenConfigGUI.setVisible(true);
                            }
                            else
                            {
                                skipScreenConfiguration = true;
                            }
                        }

                        borneGui = new BorneGUI();

                        // start the extension
                        List<Extension> ext = ExtensionManager.getExtension("TMRStartup");
                        // Every extension registered under TMRStartup receives a couple holding
                        // the new GUI and the raw launch arguments, before the window is shown.
                        for (Extension anExt : ext)
                        {
                            anExt.execute(new couple<Object, Object>(borneGui, args));
                        }

                        borneGui.setVisible(true);

                        // The TMRManager is bound to the GUI only after setVisible has been called
                        // on it.
                        tmrmgr = new TMRManager(borneGui);
                    } catch (RuntimeException t)
                    {
                        // GUI startup errors are recorded, shown in a generic dialog and rethrown.
                        // The outer catch then logs them and rethrows again.
                        System_Out_Display.addSaveError(t);
                        LorratecDialog.errorDialog(Language.translate("Startup"), null);
                        throw t;
                    }
                }
                else
                {
                    // start Dicomdir viewer
                    try
                    {
                        // dicomDirPath must be configured. The browser's display becomes both the
                        // reference frame and ViewerManager's reference browser, and cleanup later
                        // resets both.
                        String path = thisLorratecApplication.getMandatoryProperty("dicomDirPath");
                        DicomDirBrowser browser = new DicomDirBrowser(path, null, false);
                        JFrame f = (JFrame) browser.getDisplay();
                        thisLorratecApplication.setReferenceFrame(f);
                        ViewerManager.setReferenceBrowser(browser);
                        boolean seriesOpened = false;
                        // Only the lite variant reads the lorratec.dicomviewer.open.dir system
                        // property. A missing or empty value, or openSeries returning false, falls
                        // back to packing and showing the browser frame.
                        if(isTmrLite()) {
                            // try to open series in the specified directory
                            String dirToOpen = System.getProperty("lorratec.dicomviewer.open.dir");
                            if((dirToOpen != null) && (dirToOpen.isEmpty() == false)) {
                                LOGGER.info("DicomDirViewer: opening series in " + dirToOpen);
                                seriesOpened = browser.openSeries(new File(dirToOpen));
                            }
                        }
                        if(seriesOpened == false) {
                            f.pack();
                            f.setVisible(true); // just display if no series were opened
                        }
                    } catch (DicomDirBrowserStructure.DicomDirFileNotFound e)
                    {
                        LOGGER.error(e.getMessage(), e);
                        LorratecDialog.dialog(Language.translate("Error"), Language.translate("No DICOM images found"),
                                Language.translate("OK"), null, null, LorratecDialog.ICON_ERROR);
                        return false;
                    } catch (Exception e)
                    {
                        LOGGER.error(e.getMessage(), e);
                        LorratecDialog.dialog(Language.translate("Error"),
                                Language.translate("Failed to start the Dicom viewer"),
                                Language.translate("OK"), null, null, LorratecDialog.ICON_ERROR);
                        return false;
                    }
                }

                if (borneGui != null)
                {
                    // Polls every 10 ms on the calling thread until the GUI reports visible, then
                    // opens its local database. The loop has no upper bound, so it ends only when
                    // isVisible returns true.
                    while ((!borneGui.isVisible()))
                    {
                        try
                        {
                            Thread.sleep(10);
                        } catch (Exception e)
                        {
                            LOGGER.error("Exception in sleeping", e);
                        }
                    }

                    borneGui.initLocalDatabase(thisLorratecApplication.getMyDocPaths());
                }

                // Preloading des profiles
                entityProfile.preloadProfiles(thisLorratecApplication.getProperties("defaultServer") + "," + thisLorratecApplication.getProperties("secondaryServers"));

                // Check des upgrades à faire
                try
                {
                    // The server upgrade check gets false here, where EPR mode passes true. Any
                    // Throwable, errors included, is logged so that startup goes on.
                    Upgrade.checkServerIfNeededToUpgrade(false);
                } catch (Throwable t)
                {
                    //mis dans un try catch Throwable pour éviter que quelque soit
                    //le problème l'appli ne puisse ne pas démarrer
                    LOGGER.error("Impossible to check for upgrades : ", t);
                }
            }
            // Initialisation de l'URI
            String instanceBaseUri = thisLorratecApplication.getProperties("registry.rdf.instancebaseuri", "http://vendor.example/data/");
            // The instance base URI comes from registry.rdf.instancebaseuri, with a built-in
            // default. URI.create throws IllegalArgumentException on a malformed value, which
            // reaches the outer catch and is rethrown.
            InstanceBaseUriSingleton.getInstance().init(URI.create(instanceBaseUri));

            // Audit du démarrage
            try
            {
                // The start is audited through the server-side builder. A failure is only logged.
                AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
                        .withAuditorEventType(AuditorEventType.AUDIT_APPLICATION_START);
                Auditor.audit(auditorBuilder);
            } catch (Exception e)
            {
                LOGGER.error("Impossible to audit the start of the application", e);
            }

            if (!isStandAlone())
            {
                try
                {
                    // Connected variants wait half a second before startup information is shown.
                    Thread.sleep(500);
                } catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            if (borneGui != null)
            {
                borneGui.showStartupInformation();
            }

            // The propagation hub instance is not stored here; it is constructed only for what its
            // constructor does.
            new DisplayedParamApplicationPropagationHub();

            if (myTMRCommander != null)
            {
                // The commander is marked ready near the end, after the GUI, the start audit and
                // the propagation hub are set up.
                myTMRCommander.setEntityReady(true);
            }

            if (borneGui != null && BorneGUI.isDemoTmr())
            {
                // In demo mode, a search with no answer limit, report status 0 and the ALL_TIMES
                // period fills the GUI at startup, with the GUI itself passed as the last
                // argument.
                TmRequest request = new TmRequest();
                request.setLimitNumberOfAnswers(false);
                request.setReportStatus(0);
                request.setSearchPeriod(SearchPeriodFactory.ALL_TIMES);
                borneGui.performSearch(request, 1, null, borneGui);
            }

            applyAutoStartPreset();

            if (borneGui != null && thisLorratecApplication.isMacOsX() && isTmrGP())
            {
                // Registers the macOS event handlers only for the GP variant, and only when a GUI
                // exists.
                new AppleEventListener(); // Add handlers to Apple-specific listener
            }

            return true;
        } catch (RuntimeException e)
        {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Application du preset de démarrage s'il existe et que l'interface n'est pas en mode esclave
     */
    protected void applyAutoStartPreset()
    {
        // Skipped when there is no GUI, as on the DICOMDIR viewer path, or when the GUI is in
        // slave mode. A null preset means none is configured.
        if (borneGui != null && !borneGui.isSlaveMode())
        {
            SearchPreset preset = SearchPresetAutoStart.getAutoStartPreset();
            if (preset != null)
            {
                borneGui.getSearchGui().applyPreset(preset, null);
            }
        }
    }

    protected void cleanup()
    {
        // Clears the globals set on the DICOMDIR path, then disposes the GUI. Setting borneGui to
        // null makes the later null checks, including those in stop, skip it.
        ViewerManager.setReferenceBrowser(null);
        thisLorratecApplication.setReferenceFrame(null);
        if (borneGui != null)
        {
            borneGui.setVisible(false);
            borneGui.dispose();
            borneGui = null;
        }
        thisLorratecApplication.setSodVisible(false);
    }

    /**
     * Shutdown order is: manager cache check and halt, stop audit, EPR link close, open documents,
     * database connection, and finally BasicEntity.stop. Each step checks its own object for null,
     * so stop can follow any startup path.
     */
    public void stop()
    {
        if (tmrmgr != null)
        {
            tmrmgr.checkCacheSpace();
            tmrmgr.halt();
        }

        //Audit du stop
        try
        {
            AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
                    .withAuditorEventType(AuditorEventType.AUDIT_APPLICATION_STOP);
            Auditor.audit(auditorBuilder);
        } catch (Exception e)
        {
            LOGGER.error("Impossible to audit the stop of the application", e);
        }

        closeEPRLink();
        ViewerManager.closeAllDocuments(false);

        if (borneGui != null && borneGui.getDMManager() != null)
        {
            borneGui.getDMManager().closeConnection();
        }

        super.stop();
    }

    /**
     * Creates the class named by EPRClientExtension through its no-argument constructor and hands
     * it the arguments. It returns quietly when the property is empty, the class cannot be
     * created, or handleStartUpParameters throws. It throws the Do not start exception only when
     * that method returns false.
     */
    public void startEPRLink(String args[])
            throws java.lang.Exception
    {
        String procedureName = thisLorratecApplication.getProperties("EPRClientExtension");
        if (procedureName.compareTo("") == 0)
        {
            return;
        }
        try
        {
            myEPRClientExtension = (telvetro.epr.basic.EPRClientExtension) Class.forName(procedureName).newInstance();
        } catch (Exception e)
        {
            LOGGER.error("Impossible to start EPR link" + procedureName + " " + e.toString(), e);
            return;
        }

        boolean res = false;
        if (myEPRClientExtension != null)
        {
            try
            {
                String[] transformedArgs;
                if (args == null)
                {
                    transformedArgs = args;
                }
                else if (args.length == 0)
                {
                    transformedArgs = args;
                }
                else if ("OPENDICOMFOLDER".equals(args[0].toUpperCase()))
                {
                    transformedArgs = new String[args.length];
                    transformedArgs[0] = args[0];
                    for (int i = 1; i < args.length; i++)
                    {
                        transformedArgs[i] = new java.io.File(new File(args[i]).getAbsolutePath()).getCanonicalPath();
                    }
                }
                else
                {
                    transformedArgs = args;
                }
                res = myEPRClientExtension.handleStartUpParameters(transformedArgs);
            } catch (Exception e)
            {
                // An exception from the extension ends the method without the Do not start signal,
                // so initialize still goes on to build the commander for this command.
                return;
            }
            if (res == false)
            {
                throw new Exception("Do not start");
            }
        }
    }

    public void closeEPRLink()
    {
        if (myEPRClientExtension == null)
        {
            return;
        }
        try
        {
            myEPRClientExtension.close();
        } catch (java.lang.Exception e)
        {
            LOGGER.error(" exception in sleeping:" + e.getMessage(), e);
        }
    }

    /**
     * @return true si la version en cours est TMR
     */
    public static boolean isTmr()
    {
        // Each variant predicate is false when isStarted reports false or when the singleton is
        // not a tmr. Calls made during construction or initialize therefore depend on what
        // isStarted returns at that moment.
        return isStarted() &&
                getInstance() != null &&
                getInstance() instanceof tmr &&
                ((tmr) getInstance()).type == TYPE_TMR;
    }

    /**
     * @return true si la version en cours est TMR-HE
     */
    public static boolean isTmrHE()
    {
        return isStarted() &&
                getInstance() != null &&
                getInstance() instanceof tmr &&
                ((tmr) getInstance()).type == TYPE_TMRHE;
    }

    /**
     * @return true si la version en cours est le TMR-lite
     */
    public static boolean isTmrLite()
    {
        return isStarted() &&
                getInstance() != null &&
                getInstance() instanceof tmr &&
                ((tmr) getInstance()).type == TYPE_TMRL;
    }

    /**
     * @return true si la version en cours est le 'green pack'
     */
    public static boolean isTmrGP()
    {
        return isStarted() &&
                getInstance() != null &&
                getInstance() instanceof tmr &&
                ((tmr) getInstance()).type == TYPE_TMRGP;
    }

    /**
     * @return true is the client is configured to run as a stand alone. Note that in this
     * context a stand alone is localy installed and has no connection with a server.
     */
    public static boolean isStandAlone()
    {
        // The lite and GP variants always count as stand-alone. The other variants do so only when
        // the standAlone property is true.
        return isTmrLite() ||
                isTmrGP() ||
                thisLorratecApplication.getBooleanProperty("standAlone", false);
    }

    /**
     * We disable the modification of the priority in case of a faster load
     */
    public int setThreadPriority(int newPriority)
    {
        // When the speed property read here is true, returns -1 and leaves the priority unchanged.
        // Otherwise BasicEntity sets it.
        if (thisLorratecApplication.getBooleanProperty("optimizeSpeed ", false))
        {
            return -1;
        }
        return super.setThreadPriority(newPriority);
    }

    /**
     * Loads the first drive manager extension that can be loaded
     */
    private static void loadDriveInfoManager()
    {
        // Tried in array order. The loop stops at the first loadExtension call that returns true,
        // so this method registers at most one IDriveManager implementation.
        String[] availableExtensions = {
                "telvetro.util.drive_manager.WindowsBasicDriveManager",
                "telvetro.util.drive_manager.UnixBasicDriveManager",
                "telvetro.util.drive_manager.DefaultDriveManager"};

        for (String ext : availableExtensions)
        {
            if (ExtensionManager.loadExtension("lorratec.util.IDriveManager", ext))
            {
                break;
            }
        }
    }

    /**
     *
     * @return the ip of the tmr client and the TMRHE port
     */
    public static String getIpAndPort() {
        String ip = null;
        try
        {
            // Joins the local host address and the EPRInstanceManager port with a colon, in the
            // form host-address:port. Returns null when the local host cannot be resolved.
            ip = InetAddress.getLocalHost().getHostAddress() + ":" + EPRInstanceManager.getInstance().getPort();
        } catch (UnknownHostException e)
        {
            LOGGER.error("Cannot retrieve the ip of the client",e);
        }

        return ip;
    }

    /**
     * @return the myTMRCommander
     */
    public TMRCommander getTMRCommander()
    {
        return myTMRCommander;
    }
}
