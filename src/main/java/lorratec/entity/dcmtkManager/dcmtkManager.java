/*
 * Starts the dcmtk manager entity: initialize first makes sure only one instance runs by checking
 * a port, then reads paths, executables and durations from the application properties into public
 * static fields, creates any missing DICOM directories and checks that the helper executables can
 * run. For each of the five port types whose executable passes checkProcess, initPorts parses a
 * ports configuration file into DcmtkHandler entries kept in a static DcmtkList. It then kills
 * running processes named "dcmtk…" that match no configured list, and opens the GUI with the five
 * lists when the application is graphical. The static helpers (killAllProcess,
 * isStillProcessActive, getPortLaunched, killUnknownLastProcess) read these lists, so they need
 * initialize to have created them first.
 */
package lorratec.entity.dcmtkManager;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.awt.MinimizedEntity;
import lorratec.entity.BasicEntity;
import lorratec.entity.dcmtkManager.gui.DcmtkManagerUI;
import lorratec.entity.tms.dailyactions.DailyActionContainer;
import lorratec.entity.tms.dailyactions.DailyActionManager;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.InstanceExistence;
import lorratec.generic.thisLorratecApplication;
import lorratec.synchronization.Synchronization;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilities;
import lorratec.util.ProcessGetter;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;

/**
 * Lorratec dcmtk manager class
 * This is the main class used to start the dcmtk-manager entity.
 */

public class dcmtkManager extends BasicEntity implements DailyActionContainer
{

    /**
     * One logger shared by the instance and static methods, so every message goes to the
     * application's default log.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    //default port for thisLorratecApplication instance for this application
    private int defaultTMRportNumber;

    /**
     * Set in initialize through FileUtilities.quotePath; unlike the executable paths, any quotes
     * are kept. initPorts turns the one matching the port type into the configuration file to
     * load.
     */
    public static String storePortsFile;
    public static String wklPortsFile;
    public static String qrPortsFile;
    public static String mppsPortsFile;
    public static String storageCommitPortsFile;

    /**
     * Base directories per port type, used by convertDrive. Each one stays null when its
     * configured string is one character or shorter after trimming, and convertDrive then leaves
     * relative paths unprefixed.
     */
    public static File dicomStorePath;
    public static File dicomWklPath;
    public static File dicomQRPath;
    public static File dicomMppsPath;
    public static File dicomStorageCommitPath;

    /**
     * Commands with double quotes removed. checkProcess tests the part before the end of the
     * program path, and killProcessByName builds "killerProcess name" from killerProcess.
     */
    public static String killerProcess;
    public static String consoleReaderExe;
    public static String openLogExe;
    public static String dicomEchoExe;
    public static String dicomStoreExe;
    public static String dicomWklExe;
    public static String dicomQRExe;
    public static String dicomMppsExe;
    public static String dicomStorageCommitExe;

    public static long intervalLogActivity;
    public static long timeAcceptedAsActivity;
    public static long intervalDicomEcho;
    public static long intervalBeforeFirstTest;
    /**
     * 21600000 ms equals 6 hours, the same as the "6 h" default passed to getDurationProperty in
     * initialize, so the value is the same whether or not initialize reads the property.
     */
    public static long maxDcmtkActivityInterval = 21600000L;
    public static long maxIntervalTest;
    public static long timeoutDicomEcho;
    public static long intervalStep;
    public static long numberOfFailedAccepted;
    public static long lastEchoTimeDisplay = 5000;
    public static String openCfgFileUtility;
    public static String absoluteLocalBasePath;

    /**
     * Snapshot of process names beginning with "dcmtk". scanProcess replaces the whole Vector
     * rather than editing it, and killUnknownLastProcess and isStillProcessActive read the latest
     * snapshot.
     */
    public static Vector<String> vProcessName = new Vector<>();

    //Temporary default import directory
    public static File tempImportDirectory;

    /**
     * the dcmtk store list
     */
    private static DcmtkList dcmtkStoreList;

    /**
     * the dcmtk worklist list
     */
    private static DcmtkList dcmtkWklList;

    //QR Query request modality
    private static DcmtkList dcmtkQRList;
    //MPPS manager
    private static DcmtkList dcmtkMppsList;

    /**
     * The five lists are created in initialize just before initPorts fills them. The static
     * methods below dereference them without a null check, so they depend on initialize having
     * reached that point.
     */
    private static DcmtkList dcmtkStorageCommitList;

    /**
     * The manager's gui
     */
    private static DcmtkManagerUI gui;
    /**
     * Returned by getDailyActionsManager for DailyActionContainer. It is only created after the
     * single-instance check passes, so it stays null when initialize returns false.
     */
    private DailyActionManager dailyActionsManager;

    /**
     * All real setup is deferred to initialize; the constructor only names the entity and enables
     * a splash with the same name.
     */
    public dcmtkManager()
    {
        super("Dcmtk-Manager");
        enableSplash("Dcmtk-Manager");
    }


    /**
     * Reads the configuration, loads the configured ports and starts the gui.
     *
     * @param args command line arguments
     * @return false if another instance is already running
     */
    @Override
    protected boolean initialize(String[] args)
    {
        // If defaultInstancePort does not parse as an int, port 2301 is used instead, so a bad
        // property never stops startup.
        try
        {
            defaultTMRportNumber = Integer.parseInt(thisLorratecApplication.getProperties("defaultInstancePort"));
        }
        catch (NumberFormatException e)
        {
            defaultTMRportNumber = 2301;
        }
        LOGGER.info("Port used for unique instance set as " + defaultTMRportNumber);

        // checkForAnotherInstance returning false means the port is already held. The entity then
        // shows a timed dialog, logs, stops and returns false before any configuration is read.
        InstanceExistence instanceExist = new InstanceExistence(defaultTMRportNumber);
        if (!instanceExist.checkForAnotherInstance())
        {
            LorratecDialog.timeOutDialog(thisLorratecApplication.getApplicationName() + ": Another instance is already running.");
            LOGGER.error(thisLorratecApplication.getApplicationName() + ": Another instance is already running.");
            stop();
            return false;
        }

        // Start the daily action scheduler
        dailyActionsManager = new DailyActionManager(true);
        // The scheduler is started before the configuration is read, so it runs even if reading
        // properties fails later.
        dailyActionsManager.start();

        // A missing mandatory property or a bad number ends this block at that point and leaves
        // the later fields at their earlier values. Execution still goes on to checkProcess and
        // port loading below.
        try
        {
            LOGGER.info("Read all needed configuration variables");
            //read the variable from configfile
            storePortsFile = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomStorePortsFile"));
            wklPortsFile = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomWklPortsFile"));
            qrPortsFile = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomQRPortsFile"));
            mppsPortsFile = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomMppsPortsFile"));
            storageCommitPortsFile = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomStorageCommitPortsFile"));

            // Quotes added by quotePath are removed again, so File.canExecute and the exec command
            // line see the bare path.
            consoleReaderExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("consoleReaderExe")).replaceAll("\"", "");
            openLogExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("openLogExe")).replaceAll("\"", "");

            intervalBeforeFirstTest = thisLorratecApplication.getDurationProperty("intervalBeforeFirstTest");
            intervalLogActivity = thisLorratecApplication.getDurationProperty("intervalLogActivity");
            intervalDicomEcho = thisLorratecApplication.getDurationProperty("intervalDicomEcho");
            maxIntervalTest = thisLorratecApplication.getDurationProperty("maxIntervalTest");
            intervalStep = thisLorratecApplication.getDurationProperty("intervalStep");
            // Only maxDcmtkActivityInterval has a fallback ("6 h"); the other durations are read
            // with no default.
            maxDcmtkActivityInterval = thisLorratecApplication.getDurationProperty("maxDcmtkActivityInterval", "6 h");

            dicomEchoExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomEchoExe")).replaceAll("\"", "");
            killerProcess = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("killerProcess")).replaceAll("\"", "");
            openCfgFileUtility = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("openCfgFileUtility")).replaceAll("\"", "");

            dicomStoreExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomStoreExe")).replaceAll("\"", "");
            dicomWklExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomWklExe")).replaceAll("\"", "");
            dicomQRExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomQRExe")).replaceAll("\"", "");
            dicomMppsExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomMppsExe")).replaceAll("\"", "");
            dicomStorageCommitExe = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomStorageCommitExe")).replaceAll("\"", "");

            absoluteLocalBasePath = thisLorratecApplication.getAbsolutePathProperty("localBasePath");

            // The strings are trimmed so that stray spaces in the property do not count toward the
            // length test or end up in the File paths below.
            String dicomStorePathString = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomStorePath")).trim();
            String dicomWklPathString = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomWklPath")).trim();
            String dicomQRPathString = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomQRPath")).trim();
            String dicomMppsPathString = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomMppsPath")).trim();
            String dicomStorageCommitPathString = FileUtilities.quotePath(thisLorratecApplication.getMandatoryProperty("dicomStorageCommitPath")).trim();

            // Only the first character is upper-cased, for example "d:/dicom/store" becomes
            // "D:/dicom/store". A string of length 0 or 1 leaves the field null and the directory
            // checks below skip it.
            if (dicomStorePathString.length() > 1) dicomStorePath = new File(dicomStorePathString.substring(0, 1).toUpperCase() + dicomStorePathString.substring(1));
            if (dicomWklPathString.length() > 1) dicomWklPath = new File(dicomWklPathString.substring(0, 1).toUpperCase() + dicomWklPathString.substring(1));
            if (dicomQRPathString.length() > 1) dicomQRPath = new File(dicomQRPathString.substring(0, 1).toUpperCase() + dicomQRPathString.substring(1));
            if (dicomMppsPathString.length() > 1) dicomMppsPath = new File(dicomMppsPathString.substring(0, 1).toUpperCase() + dicomMppsPathString.substring(1));
            if (dicomStorageCommitPathString.length() > 1) dicomStorageCommitPath = new File(dicomStorageCommitPathString.substring(0, 1).toUpperCase() + dicomStorageCommitPathString.substring(1));

            //Check if all storage path exist and create it if missing
            if (dicomStorePath != null && !dicomStorePath.exists())
            {
                // mkdirs also creates missing parent directories. A failure is only logged and
                // initialization goes on; the same pattern repeats for each of the five
                // directories.
                LOGGER.info("Initialization: dicomStorePath directory doesn't exist: " + dicomStorePath);
                if (!dicomStorePath.mkdirs())
                    LOGGER.error("Initialization: unable to create dicomStorePath directory: " + dicomStorePath);
                else
                    LOGGER.info("Initialization: creation of dicomStorePath succeeded: " + dicomStorePath);
            }
            if (dicomWklPath != null && !dicomWklPath.exists())
            {
                LOGGER.info("Initialization: dicomWklPath directory doesn't exist: " + dicomWklPath);
                if (!dicomWklPath.mkdirs())
                    LOGGER.error("Initialization: unable to create dicomWklPath directory: " + dicomWklPath);
                else
                    LOGGER.info("Initialization: creation of dicomWklPath succeeded: " + dicomWklPath);
            }
            if (dicomQRPath != null && !dicomQRPath.exists())
            {
                LOGGER.info("Initialization: dicomQRPath directory doesn't exist: " + dicomQRPath);
                if (!dicomQRPath.mkdirs())
                    LOGGER.error("Initialization: unable to create dicomQRPath directory: " + dicomQRPath);
                else
                    LOGGER.info("Initialization: creation of dicomQRPath succeeded: " + dicomQRPath);
            }
            if (dicomMppsPath != null && !dicomMppsPath.exists())
            {
                LOGGER.info("Initialization: dicomMppsPath directory doesn't exist: " + dicomMppsPath);
                if (!dicomMppsPath.mkdirs())
                    LOGGER.error("Initialization: unable to create dicomMppsPath directory: " + dicomMppsPath);
                else
                    LOGGER.info("Initialization: creation of dicomMppsPath succeeded: " + dicomMppsPath);
            }
            if (dicomStorageCommitPath != null && !dicomStorageCommitPath.exists())
            {
                LOGGER.info("Initialization: dicomStorageCommitPath directory doesn't exist: " + dicomStorageCommitPath);
                if (!dicomStorageCommitPath.mkdirs())
                    LOGGER.error("Initialization: unable to create dicomStorageCommitPath directory: " + dicomStorageCommitPath);
                else
                    LOGGER.info("Initialization: creation of dicomStorageCommitPath succeeded: " + dicomStorageCommitPath);
            }

        }
        catch (NumberFormatException e)
        {
            LOGGER.error("NumberFormatException during reading configuration file", e);
        }
        catch (LorratecProperties.NoSuchPropertyException e)
        {
            LOGGER.error("NoSuchPropertyException during reading configuration file", e);
        }

        // The results for these helper tools are ignored. A failure is only reported, to the
        // watchdog when it is enabled, otherwise as an emergency display message.
        checkProcess(consoleReaderExe); //check if exe can be executed
        checkProcess(openLogExe);
        checkProcess(openCfgFileUtility);
        checkProcess(dicomEchoExe);
        checkProcess(killerProcess);

        // The scan comes before the lists are filled. killUnknownLastProcess later compares this
        // snapshot against the loaded ports.
        scanProcess();

        // New lists are created on every initialize call, which drops any earlier entries.
        dcmtkStoreList = new DcmtkList();
        dcmtkWklList = new DcmtkList();
        dcmtkQRList = new DcmtkList();
        dcmtkMppsList = new DcmtkList();
        dcmtkStorageCommitList = new DcmtkList();

        // Ports of a type are loaded only when that type's executable passes checkProcess.
        // Otherwise its list stays empty, and the GUI and killUnknownLastProcess see no entries
        // for that type.
        if (checkProcess(dicomStoreExe))
        {
            LOGGER.info("Initialize store ports");
            initPorts(DcmtkHandler.PortType.Store);
        }
        if (checkProcess(dicomWklExe))
        {
            LOGGER.info("Initialize worklist ports");
            initPorts(DcmtkHandler.PortType.Worklist);
        }
        if (checkProcess(dicomQRExe))
        {
            LOGGER.info("Initialize qr ports");
            initPorts(DcmtkHandler.PortType.QR);
        }
        if (checkProcess(dicomMppsExe))
        {
            LOGGER.info("Initialize mpps ports");
            initPorts(DcmtkHandler.PortType.Mpps);
        }

        if (checkProcess(dicomStorageCommitExe))
        {
            LOGGER.info("Initialize storage commit ports");
            initPorts(DcmtkHandler.PortType.StorageCommit);
        }


        //before using server check if there was none active process
        killUnknownLastProcess();


        //Initialise synchronization objects
        new Synchronization();


        //Start the gui of dcmtk manager
        LOGGER.info("Start the gui");
        // The GUI is started last, so it gets lists that are already filled.
        startTheGui();

        return true;
    }

    /**
     * Starts dcmtkManagerUI
     */
    protected void startTheGui()
    {
        // When the application is not graphical, gui stays null and nothing is shown.
        if (thisLorratecApplication.isGraphical())
        {
            gui = new DcmtkManagerUI(600, 400, 400, 150, dcmtkStoreList, dcmtkWklList, dcmtkQRList, dcmtkMppsList, dcmtkStorageCommitList);
            // The frame is packed before being shown. If a MinimizedEntity instance exists, the
            // entity is minimized and the frame is never made visible here.
            gui.pack();

            //if applet enable, set minimized
            if (MinimizedEntity.getInstance() != null)
                MinimizedEntity.getInstance().setMinimized(true);
            else
                gui.setVisible(true);
        }
    }

    /**
     * ProcessGetter gives a new Vector, and the field is reassigned to point at it.
     */
    public static void scanProcess()
    {
        LOGGER.info("Scan process list begining with 'dcmtk'");
        vProcessName = new ProcessGetter().getProcessNameStartWith("dcmtk");
    }

    /**
     * When the watchdog is enabled, every result, success or failure, is reported in the
     * "system_check" group under "check-process-" plus the trimmed path. Without the watchdog,
     * only a failure is reported, through System_Out_Display.
     */
    private boolean checkProcess(String process)
    {
        // Cuts the command after the first ".exe" (or, without ".exe", at the first space) so that
        // trailing arguments are ignored. Example: "C:/bin/tool.exe -v" gives "C:/bin/tool.exe".
        process = process.substring(0, getExeEnd(process)).trim();
        File fProcess = new File(process);
        // canExecute is also false when the file does not exist, so a wrong path and a missing
        // permission are reported the same way.
        if (!fProcess.canExecute())
        {
            String error = "Process [" + process + "] cannot be executed on " + thisLorratecApplication.getApplicationName();
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(error);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "system_check", "check-process-" + process, error);
            }
            else
                System_Out_Display.addEmergency(error);
            return false;
        }
        if (WatchdogManager.getInstance().isEnabled())
            WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "system_check", "check-process-" + process, "Checl process oK");
        return true;
    }

    /**
     * A process is killed only if isDcmtkProcess accepts its name and none of the five lists
     * contains that name. Success is logged only when the kill command could be launched.
     */
    public static void killUnknownLastProcess()
    {
        LOGGER.info("Kill unknown process begining with dcmtk");
        for (String aVProcessName : vProcessName)
        {
            if (isDcmtkProcess(aVProcessName))
            {
                if (!dcmtkStoreList.containsProcessName(aVProcessName) && !dcmtkWklList.containsProcessName(aVProcessName) &&
                        !dcmtkQRList.containsProcessName(aVProcessName) && !dcmtkMppsList.containsProcessName(aVProcessName) && !dcmtkStorageCommitList.containsProcessName(aVProcessName))
                {
                    boolean killResult = killProcessByName(aVProcessName);
                    if (killResult) LOGGER.info("Process : " + aVProcessName + " killed");
                }
            }
        }
    }

    /**
     * For example, "dcmtkW12.exe" becomes "W12.exe" and then "12", which parses, so it returns
     * true. "dcmtkS1a.exe" gives "1a" and returns false, and "dcmtkX12.exe" fails the prefix
     * check.
     */
    private static boolean isDcmtkProcess(String name)
    {
        if (!name.startsWith("dcmtk")) return false;
        // Strips the five characters of "dcmtk" so that the type letter comes first.
        name = name.substring(5, name.length());
        if (!name.startsWith("S") &&
                !name.startsWith("W") &&
                !name.startsWith("Q") &&
                !name.startsWith("M") &&
                !name.startsWith("SC")) return false;
        // Takes the text between the type prefix ("SC", "QR" or one letter) and the first dot and
        // requires it to parse as an int, so "dcmtkS104.exe", "dcmtkSC104.exe" and
        // "dcmtkQR104.exe" all pass. A name with no dot makes indexOf return -1 and substring throw.
        name = name.substring(name.startsWith("SC") || name.startsWith("QR") ? 2 : 1, name.indexOf("."));
        try
        {
            Integer.parseInt(name);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Calls setOff on every handler, in the order store, worklist, QR, Mpps, storage commit. The
     * indexed loops need all five lists to be non-null.
     */
    public static void killAllProcess()
    {
        for (int i = 0; i < dcmtkStoreList.size(); i++)
            dcmtkStoreList.get(i).setOff();
        for (int i = 0; i < dcmtkWklList.size(); i++)
            dcmtkWklList.get(i).setOff();
        for (int i = 0; i < dcmtkQRList.size(); i++)
            dcmtkQRList.get(i).setOff();
        for (int i = 0; i < dcmtkMppsList.size(); i++)
            dcmtkMppsList.get(i).setOff();
        for (int i = 0; i < dcmtkStorageCommitList.size(); i++)
            dcmtkStorageCommitList.get(i).setOff();
    }

    /**
     * Chooses the ports file for the type. The listener then builds one DcmtkHandler per property
     * definition and appends it to the list for that same type.
     */
    private void initPorts(final DcmtkHandler.PortType type)
    {
        try
        {
            // This placeholder is replaced in each of the five branches below, one for each
            // PortType value tested.
            ConfigurationFile file = new ConfigurationFile(new File(""));
            if (type == DcmtkHandler.PortType.Store)
                file = new ConfigurationFile(new File(storePortsFile));
            else if (type == DcmtkHandler.PortType.Worklist)
                file = new ConfigurationFile(new File(wklPortsFile));
            else if (type == DcmtkHandler.PortType.QR)
                file = new ConfigurationFile(new File(qrPortsFile));
            else if (type == DcmtkHandler.PortType.Mpps)
                file = new ConfigurationFile(new File(mppsPortsFile));
            else if (type == DcmtkHandler.PortType.StorageCommit)
                file = new ConfigurationFile(new File(storageCommitPortsFile));


            // load calls the listener once for each property definition found in the file.
            file.load(new ConfigurationFileCommon.IConfigurationFileListener()
            {
                @Override
                public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property)
                        throws ConfigurationFileCommon.ParsingException
                {
                    // each entry: port = modality;brand;room;options;...;dicomPath
                    int port = Integer.parseInt(property.getName());
                    // The property's comment becomes the handler's description, and its name is
                    // the port number.
                    String description = property.getComment();
                    String value = property.getValue();
                    // The -1 limit keeps empty trailing fields. For example, "104 =
                    // CT;Acme;R1;;D:/in" gives port 104, modality CT, brand Acme, room R1, empty
                    // options and dicomPath D:/in.
                    String[] values = value.split(";", -1);
                    String modality = values[0];
                    String brand = values[1];
                    String room = values[2];
                    String options = values[3];
                    // dicomPath is taken after the last ';', whatever the field count. With
                    // exactly four fields, for example "CT;Acme;R1;-v", it equals the options
                    // value "-v".
                    String dicomPath = value.substring(value.lastIndexOf(";") + 1, value.length());

                    DcmtkHandler dcmtk = new DcmtkHandler(type, port, options, brand, description, modality, room, dicomPath);
                    if (type == DcmtkHandler.PortType.Store)
                        dcmtkStoreList.add(dcmtk);
                    else if (type == DcmtkHandler.PortType.Worklist)
                        dcmtkWklList.add(dcmtk);
                    else if (type == DcmtkHandler.PortType.QR)
                        dcmtkQRList.add(dcmtk);
                    else if (type == DcmtkHandler.PortType.Mpps)
                        dcmtkMppsList.add(dcmtk);
                    else if (type == DcmtkHandler.PortType.StorageCommit)
                        dcmtkStorageCommitList.add(dcmtk);
                    return true;
                }
            });
        }
        catch (IOException e)
        {
            // Errors are only logged. Entries added before the failure stay in the list for that
            // type.
            LOGGER.error("IO exception during file reading", e);
        }
        catch (ConfigurationFileCommon.ParsingException e)
        {
            LOGGER.error("IO exception during file parsing", e);
        }
        catch (NullPointerException e)
        {
            LOGGER.error("IO exception during file opening", e);
        }
        catch (NoSuchElementException e)
        {
            LOGGER.error("Exception during reading configuration file : missing value maybe", e);
        }

    }


    /**
     * Before BasicEntity's stop, asks killerProcess to end "tail.exe". This is also reached from
     * initialize's duplicate-instance branch, before the properties are read.
     */
    @Override
    public void stop()
    {
        LOGGER.info("Kill all tail.exe process");
        killProcessByName("tail.exe");
        super.stop();
    }

    @Override
    protected void cleanup()
    {

    }

    /**
     * Rescans first, so the result reflects the current processes. It is true if any "dcmtk"
     * process is running, known or not, or if any list reports an active process.
     */
    public static boolean isStillProcessActive()
    {
        scanProcess();
        return !vProcessName.isEmpty() || dcmtkMppsList.isStillActiveProcess() || dcmtkQRList.isStillActiveProcess() ||
                dcmtkStorageCommitList.isStillActiveProcess() || dcmtkStoreList.isStillActiveProcess() || dcmtkWklList.isStillActiveProcess();
    }

    /**
     * Counts the handler entries loaded by initPorts across the five lists, whatever state they
     * are in.
     */
    public static int getPortLaunched()
    {
        return dcmtkMppsList.size() + dcmtkQRList.size() + dcmtkStorageCommitList.size() + dcmtkStoreList.size() + dcmtkWklList.size();
    }


    /**
     * Return a converted path :
     * an absolute path (D:/ style, or of the platform) is simply returned,
     * otherwise the path is placed under the dicom directory of the given port type, if configured.
     *
     * @param path the path to convert
     * @param type the port type whose dicom directory is used
     * @return the converted path
     */
    public static String convertDrive(String path, DcmtkHandler.PortType type)
    {
        // D:/ , C:/   ->   win32 paths! (and absolute paths of the platform)
        if (FileUtilities.isWindowsAbsolutePath(path) || new File(path).isAbsolute()) return path;

        // For example, with Store, dicomStorePath "D:/dicom/store" and path "in/ct" on Windows,
        // the result is "D:\dicom\store\in\ct", because File prints with the platform separator.
        if (type == DcmtkHandler.PortType.Store && dicomStorePath != null)
            return dicomStorePath + File.separator + path.replace('/', File.separatorChar);
        else if (type == DcmtkHandler.PortType.Worklist && dicomWklPath != null)
            return dicomWklPath + File.separator + path.replace('/', File.separatorChar);
        else if (type == DcmtkHandler.PortType.QR && dicomQRPath != null)
            return dicomQRPath + File.separator + path.replace('/', File.separatorChar);
        else if (type == DcmtkHandler.PortType.Mpps && dicomMppsPath != null)
            return dicomMppsPath + File.separator + path.replace('/', File.separatorChar);
        else if (type == DcmtkHandler.PortType.StorageCommit && dicomStorageCommitPath != null)
            return dicomStorageCommitPath + File.separator + path.replace('/', File.separatorChar);

        // When the type has no configured base directory, only '/' is converted to the platform
        // separator.
        return path.replace('/', File.separatorChar);
    }

    /**
     * @return the end of the program path in a command line: just after its ".exe", else at the
     *         first space (or the end)
     */
    public static int getExeEnd(String command)
    {
        // For example, "C:/a/tool.exe -v" finds ".exe" at 9 and returns 13. Without ".exe",
        // indexOf gives -1, so index is 3 and the first space is used: "tail -f" gives 4, and
        // "tail" also gives 4 thanks to the appended space. The match is case-sensitive, so ".EXE"
        // is not found.
        int index = command.indexOf(".exe") + 4;
        return index < 4 ? (command + " ").indexOf(' ') : index;
    }

    /**
     * Util method : Kill a process by name. Return true if the kill command could be launched
     *
     * @param processName name of the process to kill
     * @return false if the kill command could not be launched
     */
    public static boolean killProcessByName(String processName)
    {
        try
        {
            // Runtime.exec(String) splits the command on whitespace. The method returns true as
            // soon as the command starts, without waiting for it or checking its exit status.
            Runtime.getRuntime().exec(killerProcess + " " + processName);
        }
        catch (IOException e)
        {
            LOGGER.error("Problem while killing processLO", e);
            return false;
        }
        return true;
    }

    /**
     * Null when initialize returned false because another instance was running.
     */
    @Override
    public DailyActionManager getDailyActionsManager()
    {
        return dailyActionsManager;
    }
}
