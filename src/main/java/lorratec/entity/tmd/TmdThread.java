/*
 * Runs the capture workflow on one worker thread by driving an external capture application
 * through command lines read from application properties, and updates the TMDGUI only when a
 * command succeeds. Other threads call setCommand to queue integer-coded commands. run builds the
 * GUI and the import window, then polls the queue every 50 ms and hands each command to a handler.
 * instantiate must be called before start, because it creates the shared NONE sentinel, the
 * default modality, the manager and the commander that run relies on. newStudy records the current
 * worklist and study directory, and endStudy later uses that worklist to find the study's folder
 * for sending.
 */
package lorratec.entity.tmd;

import java.awt.Rectangle;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JFrame;

import lorratec.awt.ChangeDemographicsDialog;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.tmas;
import lorratec.generic.InstanceExistence;
import lorratec.generic.RebootThread;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.enums.DefaultDicomDestination;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.upgrade.PerformUpgrade;
import lorratec.util.ActiveSupport;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.worklist.WkObject;

import telvetro.video2.utils.VideoPlayingTools;

public class TmdThread extends Thread {

    /**
     * Created by startTheGUI at the start of run; every handler uses it, so commands only take
     * effect once run has begun.
     */
    private TMDGUI myGui = null;
    /**
     * The loop in run stops as soon as this equals COMMAND_EXIT; it starts as the sentinel set by
     * instantiate.
     */
    private TmdCommand lastCommand = null;
    /**
     * FIFO queue of TmdCommand objects, guarded by synchronizing on the Vector itself, shared
     * between setCommand callers and the run loop.
     */
    private Vector commands = new Vector();

    /**
     * Set by newStudy, even when the patient name is empty, and read by findFolderOfCurrentStudy
     * when endStudy sends the study.
     */
    private WkObject lastWorklist = null;
    /**
     * Built by newStudy as the fileDBPath property, a separator and the name from
     * getDirectoryNameFromWorklist, then substituted for {$directory$} in the start-study command.
     */
    private String lastDataDirectory = null;
    /**
     * Created once in run and reused by endStudy, manageStudies and the cleanup check, so its tree
     * must be refreshed with refreshDB before each showing.
     */
    private TmdImportRough importRough = null;
    private TMDManager manager = null;
    /**
     * Changed only through the package-level setter; while true, checkFilesToBeDeletedButNotSent
     * asks the user what to do before a send or a management window.
     */
    private boolean thereAreFilesToBeDeletedThatAreNotSent = false;
    /**
     * Starts as a default entry with modality OT and a null AE title; setTmdModality replaces it
     * and pushes its values into application properties.
     */
    private TmdModality tmdModality = null;
    private TMDExtParamsListener myTmdExtParamListener = null;
    private TMDCommander myTMDCommander = null;
    /**
     * Working directory for every callProcess launch; when null, Runtime.exec uses the JVM's
     * current directory.
     */
    private File toolsDirectory = null;

    /**
     * Command codes accepted by setCommand and dispatched by the switch in run; a code with no
     * case there is dequeued and logged but triggers no handler.
     */
    public static final int COMMAND_NONE = 0;
    public static final int COMMAND_NEW_STUDY = 1;
    public static final int COMMAND_EXIT = 2;
    public static final int COMMAND_START_VIDEO = 3;
    public static final int COMMAND_PAUSE_VIDEO = 4;
    public static final int COMMAND_RESUME_VIDEO = 5;
    public static final int COMMAND_END_VIDEO = 6;
    public static final int COMMAND_PHOTO = 7;
    public static final int COMMAND_BURN_CD = 8;
    public static final int COMMAND_NEW_CD = 9;
    public static final int COMMAND_CLOSE = 10;
    public static final int COMMAND_MINIMIZE = 11;
    public static final int COMMAND_MAXIMIZE = 12;
    public static final int COMMAND_PAPER_PRINT = 13;
    public static final int COMMAND_END_STUDY = 14;
    public static final int COMMAND_MANAGE_STUDIES = 15;
    public static final int COMMAND_START_VIDEO_NOTIFY = 16;
    public static final int COMMAND_PAUSE_VIDEO_NOTIFY = 17;
    public static final int COMMAND_PHOTO_NOTIFY = 18;
    public static final int COMMAND_RESTORE = 19;
    public static final int COMMAND_NEW_TMD_MODALITY = 20;
    public static final int COMMAND_OPEN_VIDEO_TMRHE = 21;

    /**
     * Pairs a command code with an optional string argument, which only the modality-change and
     * external-video commands read.
     */
    private static class TmdCommand {

        private int command = TmdThread.COMMAND_NONE;
        String argument = null;

        public TmdCommand(int command) {
            this.command = command;
        }

        public TmdCommand(int command, String argument) {
            this.command = command;
            this.argument = argument;
        }
        
        /**
         * An overload, not Object.equals: it compares the code alone and ignores the argument,
         * which is all the run loop needs.
         */
        public boolean equals(int commandToCompare) {
            return (this.command == commandToCompare);
        }

        public int getCommand() {
            return command;
        }

        public String getArgument() {
            return argument;
        }

        /**
         * Used only to make the log lines written when a command is dequeued or fails.
         */
        public String toString() {
            return "COMMAND " + command + (argument != null ? " (argument=[" + argument + "]" : "");
        }
    }

    /**
     * Static sentinel shared by all instances, so the loop can compare commands without null
     * checks; it stays null until instantiate runs.
     */
    private static TmdCommand TMD_COMMAND_NONE = null;

    /**
     * Returns false when the application must not go on: an upgrade was launched, the user
     * declined a second instance, or the parameter listener refused or failed on the arguments. A
     * failed upgrade check only shows an error dialog and startup continues.
     */
    public boolean instantiate(String[] args) {
        TMD_COMMAND_NONE = new TmdCommand(TmdThread.COMMAND_NONE);
        this.lastCommand = TMD_COMMAND_NONE;

        tmdModality = new TmdModality();
        tmdModality.setName("Default behaviour");
        tmdModality.setAetitle(null);
        tmdModality.setModality("OT");

        // The manager receives this thread and later performs the deletion asked for in
        // checkFilesToBeDeletedButNotSent and the shutdown in prepareForExiting.
        manager = new TMDManager(this);

        try {
            PerformUpgrade upgrade = new PerformUpgrade(thisLorratecApplication.getProperties());
            if (upgrade.checkLocalIfToUpgrade(null, false)) {
                // When doUpgrade returns true the upgraded program has been launched, so the
                // splash is hidden and false tells the caller to stop.
                if (upgrade.doUpgrade()) { // retour "true" veut dire que le programme a ete lance => on se quitte
                    thisLorratecApplication.setSodVisible(false);
                    return false;
                }
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError(e, "Exception in upgrade");
            LorratecDialog.dialog(Language.translate("Automatic upgrade"),
                    Language.translate("Impossible to perform the automatic upgrade")
                    + "\n" + Language.translate("Contact your local IT manager"),
                    Language.translate("OK"), null, null, LorratecDialog.ICON_ERROR);
        }

        // verifie si il n'y a pas d'autre instance qui tourne
        if (args == null || args.length == 0) {
            // The single-instance check runs only when there are no start arguments, and probes
            // this port through InstanceExistence.
            int defaultTMDportNumber = 4028;
            InstanceExistence instanceExist = new InstanceExistence(defaultTMDportNumber);
            // A false result means another instance answered; the user may still choose to start
            // anyway.
            if (!instanceExist.checkForAnotherInstance()) {
                if (!LorratecDialog.okCancelDialog(Language.translate("Already running"),
                        Language.translate("Another instance of TM-Dicomizer is already running on this computer")
                        + "\n" + Language.translate("Do you really want to start another instance ?"),
                        new JFrame(), LorratecDialog.ICON_QUESTION)) {
                    return false;
                }
            }
        }

        try {
            // The listener is given the raw arguments first; a false answer or any exception
            // aborts startup.
            myTmdExtParamListener = new TMDExtParamsListener();
            if (!myTmdExtParamListener.handleStartUpParameters(args)) {
                return false;
            }
        } catch (Exception e) {
            System_Out_Display.addSaveError(e, "Starting the TMDExtParamsListener");
            return false;
        }

        // The commander is connected to the listener, so commands arriving there reach this thread
        // through the commander.
        myTMDCommander = new TMDCommander(this);
        if (myTmdExtParamListener != null) {
            myTmdExtParamListener.setEntityCommander(myTMDCommander);
        }

        // Start arguments are executed before setEntityReady(true), so they act ahead of later
        // external commands.
        if (args != null && args.length > 0) {
            myTMDCommander.executeCommand(args);
        }
        if (myTMDCommander != null) {
            myTMDCommander.setEntityReady(true);
        }


        return true;
    }
    private PingPongProgressBar pingPongProgressBar = null;

    /**
     * Builds the GUI and the import window, then processes queued commands until an EXIT has been
     * handled; afterwards it starts a RebootThread, or exits the process directly if that fails.
     */
    public void run() {
        TmdCommand command = TMD_COMMAND_NONE;

        startTheGUI();
        if (importRough == null) {
            // Created only once, with its maximum database size taken from the manager and its
            // placement from the GUI bounds, because startTheGUI must already have run.
            importRough = new TmdImportRough(myGui, new Rectangle(100, 50, 700, 750),
                    new TMDTreeRoughInfoRenderer(), false);
            importRough.setMaxDBSize(TMDManager.getInstance().getDBSizeMax());
            importRough.setCallerGuiBounds(myGui.getGuiBounds());
            importRough.buildTheGUI();
        }

        try {
            // lastCommand is assigned only after the handler returns, so prepareForExiting always
            // runs before the loop ends; commands queued behind the EXIT are never executed.
            while (!lastCommand.equals(TmdThread.COMMAND_EXIT)) {
                // execute commands in the queue, one at a time
                synchronized (commands) {
                    // The lock is held only while taking the head of the queue, so setCommand
                    // callers are not blocked while a handler waits on an external process.
                    if (!commands.isEmpty()) {
                        command = (TmdCommand) commands.elementAt(0);
                        commands.removeElementAt(0);
                    } else {
                        command = TMD_COMMAND_NONE;
                    }
                }

                if (!command.equals(TmdThread.COMMAND_NONE)) {
                    if (this.getPingPongProgressBar() != null) {
                    }


                    System_Out_Display.addSaveMsg("TmdThread.run: executing command " + command);

                    // Each command has its own catch, so one failing handler is logged and the
                    // loop goes on with the next command.
                    try {
                    switch (command.getCommand()) {
                        case TmdThread.COMMAND_NEW_STUDY:
                            newStudy();
                            break;
                        case TmdThread.COMMAND_EXIT:
                            prepareForExiting();
                            break;
                        case TmdThread.COMMAND_START_VIDEO:
                            startVideo();
                            break;
                        case TmdThread.COMMAND_PAUSE_VIDEO:
                            pauseVideo();
                            break;
                        case TmdThread.COMMAND_RESUME_VIDEO:
                            resumeVideo();
                            break;
                        case TmdThread.COMMAND_END_VIDEO:
                            endVideo();
                            break;
                        case TmdThread.COMMAND_PHOTO:
                            takePhoto();
                            break;
                        case TmdThread.COMMAND_MINIMIZE:
                            minimizeCgui();
                            break;
                        case TmdThread.COMMAND_MAXIMIZE:
                            maximizeCgui();
                            break;
                        case TmdThread.COMMAND_END_STUDY:
                            endStudy();
                            break;
                        case TmdThread.COMMAND_MANAGE_STUDIES:
                            manageStudies();
                            break;
                        case TmdThread.COMMAND_START_VIDEO_NOTIFY:
                            notifyStartVideo();
                            break;
                        case TmdThread.COMMAND_PAUSE_VIDEO_NOTIFY:
                            notifyPauseVideo();
                            break;
                        case TmdThread.COMMAND_PHOTO_NOTIFY:
                            notifyTakePhoto();
                            break;
                        case TmdThread.COMMAND_RESTORE:
                            restoreGUI();
                            break;
                        case TmdThread.COMMAND_NEW_TMD_MODALITY:
                            // The argument is a modality name and goes to the String overload,
                            // which strips quotes and looks it up.
                            setTmdModality(command.getArgument());
                            break;
                        case TmdThread.COMMAND_OPEN_VIDEO_TMRHE:
                            // The argument is passed unchanged to the external video player,
                            // together with the commander's frame.
                            VideoPlayingTools.openExternalVideo(myTMDCommander.getTheFrame(), command.getArgument());
                            break;
                    }
                    } catch (Exception e) {
                        System_Out_Display.addSaveError(e, "TmdThread.run: executing command " + command);
                    }

                }

                // An empty queue sets this to NONE, so the EXIT test only succeeds right after an
                // EXIT has been handled.
                lastCommand = command;

                // Polling interval: a queued command waits up to about 50 ms plus the time of the
                // handler ahead of it. An interrupt lands in the outer catch and ends the loop.
                Thread.sleep(50);
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "");
        }

        try {
            // Leaving the loop for any reason, whether EXIT or an uncaught Throwable, leads to
            // this reboot step; if even starting it fails, a support mail is sent and the process
            // exits with a dedicated code.
            new RebootThread(false).start();
        } catch (Throwable t) {
            System_Out_Display.addSaveError("EntityGUI.button_exit_Pressed: error in stopping entity ==> suicide: " + t.toString());
            ActiveSupport.sendStopEntityMail();
            ExitDoor.exit(ExitCode.TMDTHREAD_ERROR_IN_STOPPING_ENTITY.getExitCode(), TmdThread.class.getName(),
                    null, "Error in stopping entity" );
        }
    }

    private void restoreGUI() {
        myGui.setExtendedState(JFrame.NORMAL);
    }

    public void setCommand(int command) {
        setCommand(command, null);
    }

    /**
     * Callable from any thread and returns at once; the handler runs later on this thread. Because
     * EXIT goes to the front, it overtakes pending commands, and a second EXIT overtakes the
     * first.
     */
    public void setCommand(int command, String argument) {
        TmdCommand tmdComm = new TmdCommand(command, argument);

        synchronized (commands) {

            // si command $exit, on l'insere à la 1st position, sinon = fin. 
            if (command == TmdThread.COMMAND_EXIT) {
                commands.insertElementAt(tmdComm, 0);
            } else {
                commands.addElement(tmdComm);
            }
        }
    }

    private void startTheGUI() {

        myGui = new TMDGUI(this.getApplicationName(), this);
        // The window is always created, but shown only when displayJavaGUI is true, which defaults
        // to false; the commander still receives it either way.
        if (thisLorratecApplication.getBooleanProperty("displayJavaGUI", false)) {
            myGui.setVisible(true);
        }

        myTMDCommander.setTheGui(myGui);
    }

    public String getApplicationName() {
        return BasicEntity.getInstance().getName();
    }

    /**
     * Replaces {$title$} with the title of the controlled application, launches the line in
     * toolsDirectory and blocks this thread until the process ends. True means it was launched and
     * has ended without an exception; its exit value is not read. All launch errors are logged and
     * give false.
     */
    private boolean callProcess(String line) {
        try {
            line = StringUtilities.replace(line, "{$title$}", myGui.getTitleOfCApplication());
            System_Out_Display.addSaveMsg("TmdThread.callProcess: launching [" + line + "]");
            Process p = Runtime.getRuntime().exec(line, null, toolsDirectory);
            p.waitFor();
            
            return true;
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "executing [" + line + "]");
        }
        return false;
    }

    /**
     * Shows the demographics dialog and, unless it is cancelled, creates the study directory,
     * saves the worklist in it and launches the start-study command. The GUI marks the study as
     * started only when that command succeeds.
     */
    private void newStudy() {
        try {
            System_Out_Display.addSaveMsg("TmdThread.New study");
            boolean tmdGuiVisible = myGui.isVisible(); // on sauvegarde l'etat d'ou l'on vient
            // When the main window is hidden, the import window is hidden too so the dialog is not
            // covered.
            if (!tmdGuiVisible) {
                importRough.setVisible(false);
            }
            // Always-on-top is set only for the duration of the modal dialog, then cleared once it
            // returns.
            myGui.setAlwaysOnTop(true);
            ChangeDemographicsDialog dialog = new TmdChangeDemographicsDialog(myGui);
            // a new patient: identifiers of the local issuer, the patient ID typed in the dialog
            dialog.setPersonIdentifiers(new PersonIdentifiers(""));
            int[] addProperties = {7, 8, 9};
            dialog.setAdditionalDisplayedProperties(addProperties);
            // The study date defaults to the current date in DICOM string form.
            dialog.setStudydate(util_2.getDicomStringFromDateCalendar(Calendar.getInstance(), 0));
            // The current modality's code is preselected, with OT when the modality or its code is
            // missing.
            if (tmdModality != null && tmdModality.getModality() != null) {
                dialog.setModality(tmdModality.getModality());
            } else {
                dialog.setModality("OT");
            }
            
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            myGui.setAlwaysOnTop(false);
            
            if (dialog.isCancelResult()) {
                // A cancel runs only the cancel command; lastWorklist and lastDataDirectory keep
                // their previous values.
                callProcess(thisLorratecApplication.getProperties("interactionCommandCancelStartStudy"));
                return;
            }

            lastWorklist = dialog.getWorkListObject();
            // Every accepted study gets a fresh Study Instance UID, even for the same patient, and
            // the worklist is marked to overwrite DICOM values.
            lastWorklist.setOverwriteDicomValues(true);
            lastWorklist.setStudyUID(DicomUtilities.getNewStudyInstanceUID());

            // With a null or empty patient name, no directory is made and no start command runs,
            // yet lastWorklist has already been replaced.
            if (lastWorklist.getPatientName() != null) {
                if (!lastWorklist.getPatientName().isEmpty()) {
                    lastDataDirectory = thisLorratecApplication.getProperties("fileDBPath") + File.separator
                            + getDirectoryNameFromWorklist(lastWorklist);

                    lastDataDirectory = FileUtilities.convertAnyPathToFileSeparator(lastDataDirectory);

                    File f = new File(lastDataDirectory);
                    // mkdirs creates any missing parent folders; the worklist is then written to
                    // worklist.worklist inside the new directory.
                    f.mkdirs();

                    lastWorklist.dumpOnDisk(new File(lastDataDirectory, File.separator + "worklist.worklist"));

                if (callProcess(StringUtilities.replace(thisLorratecApplication.getProperties("interactionCommandStartStudy"),
                            "{$directory$}", lastDataDirectory))) {
                    myGui.doNewStudySuccessful(); // uniquement si commande successful
                }
            }
        }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.newStudy");
        }
    }

    /**
     * Each part goes through convertStringToFileName, and the three parts are joined with "-" in
     * the order name, id, date; spaces become "_", so that the folder is one argument of the
     * start command line.
     */
    private String getDirectoryNameFromWorklist(WkObject worklist) {
        String result = null;

        // findFolderOfCurrentStudy rebuilds this same name to find the study in the local
        // database, so both must keep the same format.
        result = FileUtilities.convertStringToFileName(worklist.getPatientName()) + "-" +
                FileUtilities.convertStringToFileName(worklist.getPatientId()) + "-" +
                FileUtilities.convertStringToFileName(util_2.getDicomStringFromDateCalendar(worklist.getStudyDateAndTime(), 0));

        return (result.replaceAll(" ", "_"));
    }

    /**
     * Runs the start-recording command and updates the GUI only if it succeeds; the end, pause,
     * resume and photo handlers below follow the same pattern with their own property keys.
     */
    private void startVideo() {
        try {
            System_Out_Display.addSaveMsg("StartVideo");
            if (callProcess(thisLorratecApplication.getProperties("interactionCommandStartRecording"))) {
                myGui.doStartVideoSuccessful(); // uniquement si commande successful
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.startVideo");
        }
    }

    private void endVideo() {
        try {
            System_Out_Display.addSaveMsg("end video");
            if (callProcess(thisLorratecApplication.getProperties("interactionCommandEndRecording"))) {
                myGui.doStopVideoSuccessful(); // uniquement si commande successful
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.endVideo");
        }
    }

    private void pauseVideo() {
        try {
            System_Out_Display.addSaveMsg("pause video");
            if (callProcess(thisLorratecApplication.getProperties("interactionCommandPause"))) {
                // true marks the GUI as paused; resumeVideo passes false to the same method.
                myGui.doPauseResumeVideoSuccessFul(true); // uniquement si commande successful
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.pauseVideo");
        }
    }

    private void resumeVideo() {
        try {
            System_Out_Display.addSaveMsg("resume video");
            if (callProcess(thisLorratecApplication.getProperties("interactionCommandResume"))) {
                myGui.doPauseResumeVideoSuccessFul(false); // uniquement si commande successful
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.resumeVideo");
        }
    }

    private void takePhoto() {
        try {
            System_Out_Display.addSaveMsg("take photo");
            if (callProcess(thisLorratecApplication.getProperties("interactionCommandPhoto"))) {
                myGui.doTakePhotoSuccessful(); // uniquement si commande successful
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.takePhoto");
        }
    }

    /**
     * Notifications report an action already done in the controlled application, so no process is
     * launched; only the GUI state is updated.
     */
    private void notifyStartVideo() {
        try {
            System_Out_Display.addSaveMsg("NotifyStart/RestartVideo");

            // A start notification outside a study is logged and ignored.
            if (!myGui.isInAStudy()) { // il n'y a rien a faire !
                System_Out_Display.addSaveError("TmdThread.notifyStartVideo: not in a study ==> notification rejected");
                return;
            }


            // An already started recording means the notification is a resume after a pause, not a
            // new start.
            if (myGui.isVideoRecordingStarted()) { // enregistrement deja demarre => reprise
                myGui.doPauseResumeVideoSuccessFul(false);
            } else { // sinon => demarrage
                myGui.doStartVideoSuccessful();
            }
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.notifyStartVideo");
        }
    }

    /**
     * Unlike notifyStartVideo, this marks the GUI paused without checking whether a study is in
     * progress.
     */
    private void notifyPauseVideo() {
        try {
            System_Out_Display.addSaveMsg("Notify pause video");
            myGui.doPauseResumeVideoSuccessFul(true);
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.notifyPauseVideo");
        }
    }

    private void notifyTakePhoto() {
        try {
            System_Out_Display.addSaveMsg("Notify take photo");
            myGui.doTakePhotoSuccessful();
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.notifyTakePhoto");
        }
    }

    /**
     * Runs the end-study command, then always asks whether to send the study, even if that command
     * failed. Send now starts sending at once and closes the import window afterwards; Advanced
     * only opens that window; any other answer leaves the files on disk.
     */
    private void endStudy() {
        try {
            System_Out_Display.addSaveMsg("end study");
            if (callProcess(thisLorratecApplication.getProperties("interactionCommandEndStudy"))) {  // uniquement si commande successful
                myGui.doEndStudySuccessful();
            }

            myGui.setAlwaysOnTop(true);

            // envoi des donnees vers le serveur
            LorratecDialog dialog = new LorratecDialog(Language.translate("Conclude study"),
                    Language.translate("Do you want to send all the images and/or videos to the server ?"), myGui, true);
            Vector buttons = new Vector();
            buttons.addElement(Language.translate("Send now"));
            buttons.addElement(Language.translate("Advanced"));
            buttons.addElement(Language.translate("Send later"));
            dialog.setButtons(buttons);
            dialog.setOwnerBounds(myGui.getGuiBounds());
            dialog.setIcon(LorratecDialog.ICON_QUESTION);

            dialog.setVisible(true);
            myGui.setAlwaysOnTop(false);

            switch (dialog.getResult()) {
                case 0: // send now
                    // True only when the user chose Check now in the cleanup dialog; the import
                    // window is then left visible while sending instead of staying hidden.
                    boolean forceImportRoughVisible = checkFilesToBeDeletedButNotSent();
                    importRough.refreshDB();
                    importRough.expandTreeForFolderInfo(findFolderOfCurrentStudy());
                    importRough.setTitle(Language.translate("Send the current study"));
                    importRough.ensureThatThreadRuns();
                    importRough.setCloseAfterSend(true);
                    importRough.setVisible(forceImportRoughVisible);
                    importRough.handleDocument(true);
                    break;
                case 1: // advanced
                    checkFilesToBeDeletedButNotSent();
                    importRough.refreshDB();
                    importRough.expandTreeForFolderInfo(findFolderOfCurrentStudy());
                    importRough.setTitle(Language.translate("Send the current study"));
                    importRough.ensureThatThreadRuns();
                    importRough.setCloseAfterSend(true);
                    importRough.setVisible(true);
                    break;
                default:
                    break;
            }

        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.end study");
        }
    }

    /**
     * Looks up the local database folder whose name matches the directory built from lastWorklist
     * in newStudy; the lookup may return null when no such folder is found.
     */
    private Folder findFolderOfCurrentStudy() {
        String branchName = getDirectoryNameFromWorklist(lastWorklist);
        Folder f = tmas.getLocalDBServer().findFolder(branchName);

        return (f);
    }

    /**
     * Runs the close command for the controlled application, then stops the manager; errors are
     * logged and the run loop still ends, because lastCommand becomes EXIT.
     */
    private void prepareForExiting() {
        try {
            callProcess(thisLorratecApplication.getProperties("interactionCommandClose")); // execute la commande de fermeture
            manager.stop();
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.prepareForExiting");
        }
    }

    /**
     * Minimize and maximize ignore the command result and do not change the GUI state.
     */
    private void minimizeCgui() {
        try {
            callProcess(thisLorratecApplication.getProperties("interactionCommandMinimize"));
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.minimizeCgui");
        }
    }

    private void maximizeCgui() {
        try {
            callProcess(thisLorratecApplication.getProperties("interactionCommandMaximize"));
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.maximizeCgui");
        }
    }

    /**
     * Not wrapped in its own try, so any failure is caught and logged by run's per-command catch.
     * The worklist query AE title is set from the current modality before the window opens.
     */
    private void manageStudies() {
        checkFilesToBeDeletedButNotSent();
        importRough.refreshDB();
        importRough.setTitle(Language.translate("Manage studies available on disk"));
        importRough.ensureThatThreadRuns();
        if (tmdModality != null) {
            thisLorratecApplication.setProperty("queryWorklistAETitle", tmdModality.getAetitle());
        }
        importRough.setVisible(true);
    }

    void setThereAreFilesToBeDeletedThatAreNotSent(boolean v) {
        this.thereAreFilesToBeDeletedThatAreNotSent = v;
    }

    public boolean isThereAreFilesToBeDeletedThatAreNotSent() {
        return (thereAreFilesToBeDeletedThatAreNotSent);
    }

    /**
     * Returns true only when the user chose Check now, which opens the import window in folder
     * mode 2; every other path sets mode 1. Delete clears the flag after the manager removes the
     * files. Delay keeps it, so the question comes back next time. Any result other than 0 or 2
     * takes the Check now branch.
     */
    private boolean checkFilesToBeDeletedButNotSent() {
        if (thereAreFilesToBeDeletedThatAreNotSent == false) {
            myGui.setFolderShowMode(1);
            return (false);
        }

        LorratecDialog dialog = new LorratecDialog(Language.translate("Database cleanup problem"),
                Language.translate("There are files that should be deleted (old files and maximum storage space reached)"
                + " but they haven't been sent to the server") + "\n-" + Language.translate("Do you want to delete them anyway ?") + "\n-" + Language.translate("Do you want to check them and possibly send them ?")
                + "\n-" + Language.translate("Do you want to check this later and delay the storage cleanup (not recommended) ?"), myGui, true);
        Vector buttons = new Vector();
        buttons.addElement(Language.translate("Delete"));
        buttons.addElement(Language.translate("Check now"));
        buttons.addElement(Language.translate("Delay clean-up"));
        dialog.setButtons(buttons);
        dialog.setOwnerBounds(myGui.getGuiBounds());
        dialog.setIcon(LorratecDialog.ICON_QUESTION);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        int result = dialog.getResult();

        if (result == 2) {  // delay clean-up
            myGui.setFolderShowMode(1);
            return (false);
        }
        if (result == 0) {  // delete
            manager.deleteFilesEvenIfNotSent();
            setThereAreFilesToBeDeletedThatAreNotSent(false);
            myGui.setFolderShowMode(1);
            return (false);
        } else { // check now
            myGui.setFolderShowMode(2);
            importRough.refreshDB();
            importRough.ensureThatThreadRuns();
            importRough.setVisible(true);
            return (true);
        }
    }

    public TmdModality getTmdModality() {
        return (tmdModality);
    }
    
    /**
     * Stores the modality and copies its AE title, technicians and descriptions into application
     * properties. A non-empty DICOM send value is split on ";" into the image destination and the
     * video import destination. Otherwise both defaults are re-read from tmd.lorratec.cfg in the
     * localCfgPath folder. A null modality is stored but leaves the properties unchanged.
     */
    public void setTmdModality(TmdModality tmdm) {
        this.tmdModality = tmdm;
        try {
            if (this.tmdModality != null) {
                thisLorratecApplication.setProperty("queryWorklistAETitle", this.tmdModality.getAetitle());
                thisLorratecApplication.setProperty("selectionTechnicians", this.tmdModality.getTechnicians());
                thisLorratecApplication.setProperty("selectionSeriesDescription", this.tmdModality.getSeriesDescription());
                thisLorratecApplication.setProperty("selectionStudiesDescription", this.tmdModality.getStudiesDescription());
                thisLorratecApplication.setProperty("selectionManufacturersModel", this.tmdModality.getManufacturersModel());

                 if (this.tmdModality.getDicomSend()!=null && !this.tmdModality.getDicomSend().isEmpty()){           
                    // destinations "image;video" definies par la modalite
                    String dicomSend= this.tmdModality.getDicomSend();
                    String[] splitTemp =dicomSend.split(";");
                    thisLorratecApplication.setProperty("defaultDicomDestination", splitTemp[0]);
                    thisLorratecApplication.setProperty("defaultDicomVideoDestinationForImport", splitTemp[1]);
                }else{   
                    // sinon, destinations par defaut lues dans tmd.lorratec.cfg
                     LorratecProperties properties = new LorratecProperties();
                    thisLorratecApplication.includeThisFile("tmd.lorratec.cfg", thisLorratecApplication.getProperties("localCfgPath") , true, properties );

                    String defaultDicomDestination = properties.getProperty(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME.getValue());                    
                    String defaultDicomVideoDestinationForImport = properties.getProperty(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_VIDEO_IMPORT_PROPERTY_NAME
                            .getValue());
        
                    thisLorratecApplication.setProperty(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_PROPERTY_NAME.getValue(), defaultDicomDestination);
                    thisLorratecApplication.setProperty(DefaultDicomDestination.DEFAULT_DICOM_DESTINATION_FOR_VIDEO_IMPORT_PROPERTY_NAME.getValue(), 
                            defaultDicomVideoDestinationForImport);
                    
                }
                 
            }
            
        } catch (Throwable t) {
            System_Out_Display.addSaveError(t, "TmdThread.set tmdmodality");
        }
    }

    /**
     * Strips one leading and one trailing double quote, so "\"ENT\"" becomes ENT, then looks the
     * name up. An unknown name is only logged and the current modality stays in place.
     */
    public void setTmdModality(String name) {
        if (name.startsWith("\"")) {
            name = name.substring(1);
        }
        if (name.endsWith("\"")) {
            name = name.substring(0, name.length() - 1);
        }
        TmdModality tmdm = TmdModality.find(name);
        if (tmdm != null) {
            setTmdModality(tmdm);
        } else {
            System_Out_Display.addSaveMsg("WARNING: impossible to set the tmdModality [" + name + "]: not found in DB");

        }
    }

    public void setToolsDirectory(File dir) {
        this.toolsDirectory = dir;
    }

    /**
     * Returns -1 when no parameter listener exists.
     */
    public int getListeningPort() {
        if (myTmdExtParamListener != null) {
            return myTmdExtParamListener.getPort();
        }
        return -1;
    }

    public TMDGUI getGui() {
        return myGui;
    }

    private void setPingPongProgressBar(PingPongProgressBar pingPongProgressBar) {
        this.pingPongProgressBar = pingPongProgressBar;
    }

    private PingPongProgressBar getPingPongProgressBar() {
        return (pingPongProgressBar);
    }
}
