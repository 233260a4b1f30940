/*
 * Turns external commands, each a TMRCommand holding an integer code and string arguments, into
 * actions on either a document browser or a DICOM folder viewer; the constructor picks one from a
 * property. executeCommand switches on the code. Search and load handlers mostly queue commands on
 * the browser's DMManager with a TMRCommanderMailboxDisplayer. EPR searches first pass
 * mayEPRProcessImmediately, which cancels or waits out a running search and shows a self-closing
 * dialog when it gives up. checkLogin swaps the server session before searches, and the
 * borneGUIrefreshing flag, cleared by a search-finished event, lets getHeaders wait for a refresh.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.awt.MinimizedEntity;
import lorratec.awt.ScreenConfigurationGUI;
import lorratec.awt.ScreenInformation;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.awt.search.SearchGUI;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.entity.BasicEntity;
import lorratec.entity.IEntityCommander;
import lorratec.entity.tma.ImportRough;
import lorratec.entity.tmr.camera.FileImportDialog;
import lorratec.entity.tmr.commands.CompareDocumentsCommand;
import lorratec.entity.tmr.commands.DeleteDocumentCommand;
import lorratec.entity.tmr.commands.HeaderDownloadCommand;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.LoadDocumentCommand;
import lorratec.entity.tmr.commands.MailboxSummaryCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmrhe.QrChooser;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.QueryRetrieve;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.RebootThread;
import lorratec.generic.SearchCriteriaDefinition;
import lorratec.generic.SearchCriteriaDictionary;
import lorratec.generic.SearchEngine;
import lorratec.generic.SearchFieldValue;
import lorratec.generic.SearchModel;
import lorratec.generic.SearchPreset;
import lorratec.generic.searchperiod.SearchPeriod;
import lorratec.generic.searchperiod.SearchPeriodFactory;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.om.DocumentDescriptor;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.enums.DicomDestinationType;
import lorratec.util.ArrayUtilities;
import lorratec.util.AssignmentTokenizer;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecDialogCommon;
import lorratec.util.Unzip;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.memo;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.scanner.gui.OrderScanningUI;

import telvetro.entity.tmr.DicomDirBrowser;
import telvetro.entity.tmr.DicomDirBrowserStructure;
import telvetro.video2.utils.VideoPlayingTools;

/**
 * Registered through WeakEventListener with both the client session manager and the browser GUI,
 * so eventReceived sees momo open and close events and search-finished events from either
 * producer.
 */
public class TMRCommander implements IEntityCommander, IEventListener {
   private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

   /**
    * Command codes matched against TMRCommand.getCommand() in executeCommand. FILE has no case
    * there and falls to the default, which returns true without doing anything.
    */
   static final int NONE = 0;
   static final int FILE = 1;
   static final int OPEN = 2;
   static final int DESCRIPTOR = 3;
   static final int CLOSE = 4;
   static final int SEARCH = 5;
   static final int CLOSE_ALLDOCS = 6;
   static final int MINIMIZE = 7;
   static final int EXTENSION = 8;
   static final int DOCUMENT_STARTED = 9;
   static final int DOCUMENT_FINISHED = 10;
   static final int DOCUMENT_CANCELLED = 11;
   static final int EXAM = 12;
   static final int PATIENT = 13;
   static final int OPEN_DICOM_FOLDER = 14;
   static final int COMMAND_FILE = 15;
   static final int IMPORT_ROUGH = 16;
   static final int CONNECT = 17;
   static final int FINGERPRINT = 18;
   static final int READ_DICOM_CD = 19;
   static final int IMPORT_IMAGES = 20;
   static final int ADVANCED_SEARCH = 21;
   static final int QUERY_RETRIEVE = 22;
   static final int SCAN = 23;
   static final int LOAD_TDF = 24;
   static final int FUSION = 25;
   static final int LOCAL_COMPARE = 26;
   static final int OPEN_EXTERNAL_VIDEO = 27;
   static final int SLEEP = 28;
   static final int DICOM_SEND = 29;

   /**
    * Created only in the constructor, and only when autoStartDicomDirViewer is false; in viewer
    * mode it stays null and dicomDirBrowser is used instead. Most handlers below dereference it
    * directly, so they assume browser mode.
    */
   private TMRCommanderGUI bg = null;
   /**
    * Set only by createDicomDirViewer in viewer mode. openDicomFolder refuses to run without it,
    * and getTheFrame returns its window in preference to the browser.
    */
   private DicomDirBrowser dicomDirBrowser = null;
   // indicates in which mode (oldschool by command line
   // or dicomdirviewer is used.
   private boolean useDicomDirViewer;

   /**
    * Raised by getMailbox, by the reconnect in checkLogin and by fingerPrintStartup; lowered only
    * in eventReceived on a SearchEngine.SearchFinishedEvent. getHeaders(true) polls it, so a
    * refresh that never ends its search keeps that caller waiting.
    */
   boolean borneGUIrefreshing = false;
   /**
    * Only stored and returned through setEntityReady and isEntityReady; nothing else in this class
    * reads it.
    */
   private boolean tmrReady = false;
   /**
    * Defaults to true and is only exposed through its getter and setter here; no method of this
    * class consults it.
    */
   private boolean isStartMinimizedAllowed = true;

    /*
     * this variable is refering to the delay tmr recieved parameters through the socket.
     * This is specific when TMR is started.
     */
   private boolean haveIReceivedTheParametersViaSocket = false;

   /**
    * A LorratecDialog paired with a one-shot timer that closes it. start builds, shows and arms
    * it; close and the timer both go through closeDialog, which nulls dialogWindow, so a null
    * dialogWindow means the dialog has already been closed by someone. One instance serves one
    * dialog.
    */
   public static class EprSearchResultDialogWindow {
      private Frame parentFrame = null;
      /**
       * Used both in the title's countdown text and as the timer delay, so setTimeout must be
       * called before start for the two to agree.
       */
      private int timeoutInSecondToAutoClose = 10;
      private LorratecDialog dialogWindow = null;
      /**
       * Passed to the LorratecDialog constructor in start, so setModal only has an effect when
       * called before start.
       */
      private boolean modalDialog = true;

      private String eprInfo = "";
      /**
       * Set after setVisible returns, from getResult() being 0; read only by the timer's trace
       * message to report whether the user or a new EPR search closed the dialog first.
       */
      private boolean wasUserClosed = false;
      /**
       * A label derived from the icon in start and used only in log messages.
       */
      private String notificationType = null;

      public EprSearchResultDialogWindow(Frame frame, String info) {
         this.parentFrame = frame;
         this.eprInfo = info;
      }

      /**
       * Called when a new EPR search arrives, through forceClosingDisplayMessageNoDocumentsFound.
       * When the dialog is already gone (closed by the user or the timer) this does nothing, so a
       * repeated call is a no-op.
       */
      public void close(String requestingEprInfo) {
         if (dialogWindow != null) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("EPR search PROCESSING ({}) Closing {} notification dialog. (automatic) NEW INCOMING EPR search ({})", eprInfo, notificationType, requestingEprInfo);
            }
            closeDialog("new incoming EPR search (" + requestingEprInfo + ")");
         }
      }

      /**
       * Builds the dialog, schedules its automatic close, then shows it. The title gets five
       * spaces and, in parentheses, the translated countdown text, so the title "Information" with
       * a 10 second timeout carries the countdown for 10 seconds after it.
       */
      public void start(String dialogTitle, String message, int icon) {
         if (icon == LorratecDialogCommon.ICON_WARNING) {
            notificationType = "warning";
         } else if (icon == LorratecDialogCommon.ICON_INFORMATION) {
            notificationType = "information";
         } else if (icon == 64) {
            notificationType = "error";
         } else {
            // Icons other than the three checked leave an empty label in the log lines.
            notificationType = "";
         }

         String title = dialogTitle + "     (" + Language.translateMessage("Exiting within {0} seconds.", timeoutInSecondToAutoClose) + ")";
         dialogWindow = new LorratecDialog(title, message, parentFrame, modalDialog);
         dialogWindow.setIcon(icon);
         dialogWindow.setButton(Language.translate("OK"));
         dialogWindow.setAlwaysOnTop(true);

         // A new single-thread scheduler is created for every start; its task runs once,
         // timeoutInSecondToAutoClose seconds after scheduling, on the scheduler's thread rather
         // than the Swing thread.
         ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor();
         s.schedule(new Runnable() {
            // These fields are copied when the task is created, so the "discarded" trace reports
            // the info and timeout that were in force for this dialog.
            String eprInfoBackup = eprInfo;
            int timeoutInSecondToAutoCloseBackup = timeoutInSecondToAutoClose;

            public void run() {

               // When the timer fires and dialogWindow is still set, nobody has closed it yet, so
               // the timer closes it; when it is null, the user or a new EPR search got there
               // first and only a trace is written.
               if (dialogWindow != null) {
                  if (LOGGER.isTraceEnabled()) {
                     LOGGER.trace("EPR search PROCESSING ({}) Closing {} notification. (automatic) Timeout {}s EXPIRED", eprInfo, notificationType, timeoutInSecondToAutoClose);
                  }
                  closeDialog("timer");
               } else {
                  if (LOGGER.isTraceEnabled()) {
                     LOGGER.trace("EPR search PROCESSING ({}) Closing {} notification dialog. (automatic) Timeout {}s DISCARDED (already closed by {})", eprInfoBackup, notificationType, timeoutInSecondToAutoCloseBackup, wasUserClosed ? "user" : "new incoming EPR search");
                  }
               }
            }
         }, timeoutInSecondToAutoClose, TimeUnit.SECONDS);

         // Re-checked because the scheduled task may already have closed and nulled the dialog,
         // for instance with a timeout of 0, before this point is reached.
         if (dialogWindow != null) {
            if (LOGGER.isTraceEnabled()) {
               LOGGER.trace("EPR search PROCESSING ({}) Closing {} notification dialog. (automatic) Timeout {}s STARTED", eprInfo, notificationType, timeoutInSecondToAutoClose);
            }
            dialogWindow.setVisible(true);

            if (dialogWindow != null) {
               // A result of 0 is taken as the user pressing the single OK button; closeDialog
               // then disposes and nulls the dialog, so the later timer only logs that it was
               // discarded.
               wasUserClosed = dialogWindow.getResult() == 0;
               if (wasUserClosed) {
                  if (LOGGER.isTraceEnabled()) {
                     LOGGER.trace("EPR search PROCESSING ({}) Closing {} notification dialog. (manual) User closing", eprInfo, notificationType);
                  }
                  closeDialog("user");
               }
            }
         }
      }

      /**
       * Hides and disposes the dialog, clears the reference, and toggles the parent frame's
       * always-on-top state on and off, which raises the parent without leaving it pinned above
       * other windows. Callers check dialogWindow for null first, and parentFrame must be
       * non-null.
       */
      private void closeDialog(String closedBy) {

         if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("EPR search PROCESSING ({}) Notification dialog closed by {}", eprInfo, closedBy);
         }

         dialogWindow.setVisible(false);
         dialogWindow.dispose();
         dialogWindow = null;

         parentFrame.setAlwaysOnTop(true);
         parentFrame.setAlwaysOnTop(false);
      }

      public void setModal(boolean modal) {
         modalDialog = modal;
      }

      public void setTimeout(int timeout) {
         timeoutInSecondToAutoClose = timeout;
      }
   }

   /**
    * Holds the last abort notice shown by displayMessageAbortEPR;
    * forceClosingDisplayMessageNoDocumentsFound closes and clears it when the next EPR search is
    * accepted for processing.
    */
   EprSearchResultDialogWindow eprSearchResultDialogWindow = null;

   /**
    * A CLOSE command starts shutdown and then throws, so no usable commander is built for it. For
    * any other command the autoStartDicomDirViewer property decides between the browser GUI with
    * its listeners and the DICOM folder viewer.
    */
   public TMRCommander(TMRCommand tmrCommand) throws EPRCloseCommandException {

      // The exception tells the caller that the program is exiting and that this constructor
      // produced nothing.
      if (tmrCommand.getCommand() == CLOSE) {
         exitProgram();
         throw new EPRCloseCommandException();
      }

      // Read once; the mode cannot change for the life of this commander.
      useDicomDirViewer = thisLorratecApplication.getBooleanProperty("autoStartDicomDirViewer", false);

      if (!useDicomDirViewer) {
         // For TmrHE, the screen configuration dialog is shown when the configuration is
         // incompatible or has changed, unless it was skipped; the braceless if governs the whole
         // inner if/else, so the skip flag is set only when one of those two conditions held.
         if (tmr.isTmrHE()) {
            ScreenConfigurationGUI screenConfigGUI = new ScreenConfigurationGUI(null);
            if (screenConfigGUI.isConfigIncompatible() || ScreenInformation.getInstance().checkConfigurationChange(null))
               if (!screenConfigGUI.skipped()) {
                  screenConfigGUI.setVisible(true);
               } else {
                  tmr.skipScreenConfiguration = true;
               }
         }

         boolean slaveMode = tmrCommand.isSlaveMode();
         bg = new TMRCommanderGUI(slaveMode);

         //Limits the find right to the slave right, and the EPRSearchGUIallowed sepcial property
         bg.setFindAllowed(!slaveMode || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false));

         // listen for Momo errors, when an error occurs the find button must be blocked.
         ClientSessionManager.getEventProducer().addEventListener(new WeakEventListener(this));
         // and for the end of the browser's searches, which ends the wait of getHeaders(true)
         bg.getEventProducer().addEventListener(new WeakEventListener(this));

         // The browser is shown at once unless checkForEPRLink is exactly "yes"; with that value
         // it stays hidden until a command shows it.
         if (!"yes".equals(thisLorratecApplication.getProperties("checkForEPRLink"))) {
            bg.setVisible(true);
         }
      } else {
         // createDicomDirViewer already sets the reference frame on success; the next line sets it
         // again to the viewer window.
         createDicomDirViewer();
         thisLorratecApplication.setReferenceFrame((JFrame) dicomDirBrowser.getDisplay());
      }
   }

   /**
    * Momo open and close events can disable or re-enable find. The rule is re-evaluated on the EDT
    * because the event may come from a network thread. The end of a search of the browser clears
    * borneGUIrefreshing.
    */
   public void eventReceived(final Event event) {
      if (event instanceof SearchEngine.SearchFinishedEvent)
         borneGUIrefreshing = false;
      if (event instanceof momo.MomoOpenEvent || event instanceof momo.MomoCloseEvent) {
         // we may not be running on the correct thread so it must be done in an invokeLater
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               // Example: in slave mode with EPRSearchGUIallowed false, find is disabled; outside
               // slave mode it is enabled whatever the property says.
               bg.setFindAllowed(!bg.isSlaveMode() || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false));
            }
         });
      }
   }

   /**
    * Opens the folder given by the dicomDirPath property in a new DicomDirBrowser and makes its
    * window the application's reference frame and its browser the viewer manager's reference
    * browser. Any exception shows an error dialog and stops the entity.
    */
   private void createDicomDirViewer() {
      try {
         String path = thisLorratecApplication.getMandatoryProperty("dicomDirPath");

         dicomDirBrowser = new telvetro.entity.tmr.DicomDirBrowser(path,
               null,
               false);

         JFrame f = (JFrame) dicomDirBrowser.getDisplay();
         thisLorratecApplication.setReferenceFrame(f);

         ViewerManager.setReferenceBrowser(dicomDirBrowser);

      } catch (Exception e) {
         System_Out_Display.addSaveError(e, e.getMessage());

         LorratecDialog.dialog(Language.translate("Error"), Language.translate("Failed to start the Dicom viewer"),
               Language.translate("OK"), null, null, LorratecDialog.ICON_ERROR);
         BasicEntity.getInstance().stop();
      }
   }

   /**
    * Returns null in viewer mode, since the browser GUI is never created there.
    */
   public BorneGUI getTheGUI() {
      return bg;
   }

   /**
    * Prefers the viewer's window when it exists, so dialogs opened from here attach to whichever
    * window is in use.
    */
   public JFrame getTheFrame() {
      if (dicomDirBrowser != null)
         return (JFrame) dicomDirBrowser.getDisplay();
      return bg;
   }

   /**
    * Parses raw arguments into a TMRCommand before dispatching; parseADescriptor and parseCommands
    * re-enter here with arguments they build themselves.
    */
   public boolean executeCommand(String[] argsP) {
      TMRCommand tmrCommand = new TMRCommand(argsP);
      return executeCommand(tmrCommand);
   }

   /**
    * Records the command on the browser first, so getNoResultMessage and getForcedDisplayLayouts
    * describe the command now running, logs it, then dispatches on its code. The return value is
    * the handler's result; codes without a case return true.
    */
   public boolean executeCommand(TMRCommand tmrCommand) {
      if (bg != null) {
         bg.setLastTmrCommand(tmrCommand);
         if (bg.getDMManager() != null)
            System_Out_Display.addSaveMsg(bg.getDMManager().toString());
      }

      System_Out_Display.addSaveMsg("TMRCommander: executeCommand " + tmrCommand.getCommand() + " " + StringUtilities.concatenateStrings(VectorUtilities.toVector(tmrCommand.getArgs()), ","));

      // Slave mode is only ever switched on here; a later command without it does not switch it
      // back off.
      if (bg != null && tmrCommand.isSlaveMode()) bg.setSlaveMode(true);

      switch (tmrCommand.getCommand()) {
         case NONE:
            return classicalStartup();
         case OPEN:
            return openDocument(tmrCommand);
         case DESCRIPTOR:
            return parseADescriptor(tmrCommand);
         case CLOSE:
            return exitProgram();
         case SEARCH:
            return searchADocument(tmrCommand, false);
         case CLOSE_ALLDOCS:
            return closeAllDocuments();
         case MINIMIZE:
            // Unlike minimizeBrowser, this does not check showSmallEPRWindows before minimizing.
            if (MinimizedEntity.getInstance() != null)
               MinimizedEntity.getInstance().setMinimized(true);
            return true;
         case OPEN_DICOM_FOLDER:
            return openDicomFolder(tmrCommand);
         case EXTENSION:
            return runExtention(tmrCommand);
         case DOCUMENT_STARTED:
            // Notifies the report-link extensions with args[1] first, then searches with
            // optimizedForSpeed true, so the exam id goes to the search as a single criterion;
            // args[1] must exist.
            newDocument(tmrCommand.getArgs()[1]);
            return searchADocument(tmrCommand, true);
         case DOCUMENT_FINISHED:
            // The optional third argument is the comment specification that finishDocument
            // resolves through getComment.
            return finishDocument(tmrCommand.getArgs()[1], tmrCommand.getArgs().length > 2 ? tmrCommand.getArgs()[2] : null);
         case DOCUMENT_CANCELLED:
            return cancelDocument(tmrCommand.getArgs()[1]);
         case EXAM:
            return searchAnExam(tmrCommand);
         case PATIENT:
            return searchAPatient(tmrCommand);
         case COMMAND_FILE:
            return parseCommands(tmrCommand);
         case IMPORT_ROUGH:
            return importRough(tmrCommand);
         case CONNECT:
            return connect(tmrCommand);
         case FINGERPRINT:
            return fingerPrintStartup(tmrCommand);
         case READ_DICOM_CD:
            return readDicomCD(tmrCommand);
         case IMPORT_IMAGES:
            return importImages(tmrCommand);
         case ADVANCED_SEARCH:
            return searchWithMultipleFields(tmrCommand);
         case QUERY_RETRIEVE:
            return queryRetrieve(tmrCommand);
         case SCAN:
            return scan(tmrCommand);
         case LOAD_TDF:
            return loadTdfFile(tmrCommand, tmrCommand.getArgs()[1]);
         case FUSION:
            return fusionDocuments(tmrCommand);
         case LOCAL_COMPARE:
            return localCompareDocuments(tmrCommand);
         case OPEN_EXTERNAL_VIDEO:
            return openExternalVideo(tmrCommand);
         case SLEEP:
            return doSleep(tmrCommand);
         case DICOM_SEND:
            return dicomSend(tmrCommand);
         default:
            return true;
      }
   }

   /**
    * Expects two document ids in args[1] and args[2]. It rebuilds the local database, clears the
    * list, searches locally for both ids and queues a comparison of every document the local
    * search left in the list, whose count depends on what the search found.
    */
   private boolean localCompareDocuments(TMRCommand tmrCommand) {
      // the first argument is the command itself
      if (tmrCommand.getArgs() == null || tmrCommand.getArgs().length < 3) {
         System_Out_Display.addSaveError("TMRCommander.compareDocument: at least two parameters are mandatory");
         return false;
      }

      // recreate the database to be sure we are updated
      bg.doRebuildLocalDatabase(bg.getCache().getCache(BrowserCache.CacheType.LOCAL_CACHE), true, bg.getControlerProgressModel(), false);

      // create a dmm to run the local search
      Vector<String> elIds = new Vector<String>();
      // args[0] holds the command itself, so the ids start at index 1.
      elIds.add(tmrCommand.getArgs()[1]);
      elIds.add(tmrCommand.getArgs()[2]);

      // clear the list
      bg.clearModel();
      bg.performLocalSearch(elIds);

      List<DocMM> docs = bg.getAllDocuments();
      Vector<DocMM> docMMs = new Vector<DocMM>();
      // The comparison command takes a Vector, so the list is copied element by element.
      for (DocMM doc : docs) docMMs.add(doc);

      bg.getDMManager().setCommand(
            new CompareDocumentsCommand(docMMs, new TMRCommanderMailboxDisplayer(this, bg, tmrCommand)),
            CommandPriority.PRIORITY_NORMAL);

      return true;
   }

   /**
    * Hides the browser unless the parameters came through the socket, forces a login with find
    * enabled, then opens a query/retrieve window. A preset argument selects it directly; without
    * one, or with an unknown preset, the preset chooser is shown. Every path returns true.
    */
   private boolean queryRetrieve(TMRCommand tmrCommand) {
      // already handle by the socket monitoring thread
      if (!haveIReceivedTheParametersViaSocket) {
         bg.setVisible(false);
      }

      connect(tmrCommand);

      String preset = null;
      // is there any preset that is supposed to be used ?
      for (int argIndex = 1; argIndex < tmrCommand.getArgs().length; argIndex++)
         if (tmrCommand.getArgs()[argIndex] != null
               && tmrCommand.getArgs()[argIndex].toLowerCase().startsWith("preset=")) {
            // Example: preset="CT" ends with a quote, so substring(8, length-1) gives CT;
            // preset=CT gives substring(7), also CT. The prefix match ignores case but the value
            // keeps it, and the last preset argument wins.
            if (tmrCommand.getArgs()[argIndex].endsWith("\""))
               preset = tmrCommand.getArgs()[argIndex].substring(8, tmrCommand.getArgs()[argIndex].length() - 1);
            else
               preset = tmrCommand.getArgs()[argIndex].substring(7);
         }


      // the browser that EPR mode keeps hidden owns no dialog
      JFrame owner = bg.isShowing() ? bg : null;
      // With no preset argument, the user picks one in the chooser, which receives this commander.
      if (preset == null) { // queryRetrieve displays only a selection of preset
         try {
            QrChooser qr = new QrChooser(owner);
            qr.setCommander(this);
            qr.show();
         } catch (Throwable e) {
            System_Out_Display.addSaveError("TMRCommander.queryRetrieve: " + e.toString());
         }
      } else {
         QrInfo ci = (QrInfo) qrPresetManager.getPresetManager().getPreset(preset);
         // An unknown preset name shows an error and falls back to the chooser, still returning
         // true.
         if (ci == null) {
            LorratecDialog.dialog(Language.translate("Error"), Language.translate("Impossible to do the query/retrieve.") + "\n" + Language.translate("Please select first a preset."),
                  Language.translate("OK"), null, owner, LorratecDialog.ICON_ERROR);
            try {
               QrChooser qr = new QrChooser(owner);
               qr.setCommander(this);
               qr.show();
            } catch (Throwable e) {
               System_Out_Display.addSaveError("TMRCommander.queryRetrieve: " + e.toString());
            }
            return true;
         }

         // A known preset opens the query/retrieve window for it directly.
         QueryRetrieve qr = new QueryRetrieve(ci);
         qr.setCommander(this);
         qr.setVisible(true);
      }
      return true;
   }

   /**
    * Closes the minimized window if one exists, then stops the entity for TmrLite or starts a
    * RebootThread otherwise. The catch repeats the same shutdown so a failure in closeApplication
    * does not prevent it; both paths return true.
    */
   public boolean exitProgram() {
      try {
         if (MinimizedEntity.getInstance() != null)
            MinimizedEntity.getInstance().closeApplication();
      } catch (Throwable e) {
         if (tmr.isTmrLite())
            BasicEntity.getInstance().stop();
         else
            new RebootThread(false).start();
         return true;
      }

      if (tmr.isTmrLite())
         BasicEntity.getInstance().stop();
      else
         new RebootThread(false).start();
      return true;
   }

   /**
    * The NONE command only initialises the local database from the configured document paths; in
    * viewer mode there is no browser and nothing happens.
    */
   private boolean classicalStartup() {
      if (bg != null)
         bg.initLocalDatabase(thisLorratecApplication.getMyDocPaths());

      return true;
   }

   /**
    * args[1] is the document identifier. An examindex= argument from args[2] onward adds an exam
    * id, carried in a descriptor and passed to the load command; the last such argument wins.
    */
   private boolean openDocument(TMRCommand tmrCommand) {
      // the first argument is the command itself
      if (tmrCommand.getArgs() == null || tmrCommand.getArgs().length < 2) {
         System_Out_Display.addSaveError("TMRCommander.openDocument: at least one parameter is mandatory");
         return false;
      }

      String examIndex = null;

      // is it a request to search one exam on the basis of the exam number and not on the basis of the id !
      for (int argIndex = 2; argIndex < tmrCommand.getArgs().length; argIndex++)
         if (tmrCommand.getArgs()[argIndex] != null
               && tmrCommand.getArgs()[argIndex].toLowerCase().startsWith("examindex=")) {
            String delimiter = null;

            // "examindex=" is 10 characters, so the character at index 10 is the first of the
            // value; a bare examindex= leaves the delimiter null and the value empty.
            if (tmrCommand.getArgs()[argIndex].length() > 10)
               delimiter = tmrCommand.getArgs()[argIndex].substring(10, 11);

            // Example: examindex='1234' has a quote at index 10, so substring(11, length-1) yields
            // 1234; examindex=1234 yields substring(10), also 1234.
            if ("'".equals(delimiter) || "\"".equals(delimiter))
               examIndex = tmrCommand.getArgs()[argIndex].substring(11, tmrCommand.getArgs()[argIndex].length() - 1);
            else
               examIndex = tmrCommand.getArgs()[argIndex].substring(10);
         }

      DocumentDescriptor descr = null;
      if (examIndex != null) {
         descr = new DocumentDescriptor();
         descr.setExamId(examIndex);
      }

      return findADocument(tmrCommand, VectorUtilities.newVector(tmrCommand.getArgs()[1]), false, descr);
   }

   /**
    * Needs two ids in args[1] and args[2]; findADocument sees the FUSION code and queues a header
    * download for both instead of loading one document.
    */
   private boolean fusionDocuments(TMRCommand tmrCommand) {
      // the first argument is the command itself
      if (tmrCommand.getArgs() == null || tmrCommand.getArgs().length < 3) {
         System_Out_Display.addSaveError("TMRCommander.fusionDocument: at least two parameters are mandatory");
         return false;
      }

      Vector<String> docIds = new Vector<String>();
      docIds.add(tmrCommand.getArgs()[1]);
      docIds.add(tmrCommand.getArgs()[2]);

      return findADocument(tmrCommand, docIds, false, null);
   }

   /**
    * The flag is raised before the header search starts, so a following getHeaders(true) waits
    * until that search ends.
    */
   public boolean getMailbox() {
      borneGUIrefreshing = true;
      bg.searchHeaders();
      return true;
   }

   /**
    * Busy-waits in 20 ms steps while a refresh is flagged. It returns only after something clears
    * borneGUIrefreshing (the end of the browser's search, see eventReceived). Interrupts are
    * swallowed and the wait continues.
    */
   public Vector getHeaders(boolean waitCurrentRefreshToComplete) {
      if (waitCurrentRefreshToComplete) {
         while (borneGUIrefreshing)
            try {
               Thread.sleep(20);
            } catch (InterruptedException e) {
            }
      }
      // With waitCurrentRefreshToComplete false this returns the browser's current remote headers
      // at once, even mid-refresh.
      return bg.getRemoteHeaders();
   }

   /**
    * Logs in first, unless the login was given as an empty string; checkLogin failures are logged
    * and the search goes on. Given identifiers, it queues a load or, for FUSION and LOCAL_COMPARE,
    * a two-document header download, and returns true. Without them it clears the list and
    * delegates to loadEPRMailbox, returning false when there is no descriptor.
    */
   private boolean findADocument(TMRCommand tmrCommand, Vector<String> identifiers, boolean optimizedForSpeed, DocumentDescriptor documentToFind) {
      System_Out_Display.addSaveMsg("TMRCommander.checkLogin... ");
      try {
         if (tmrCommand.getSpecifiedLogin() == null || !tmrCommand.getSpecifiedLogin().isEmpty()) // if the login is explicitly the empty string, no check
            checkLogin(tmrCommand);
      } catch (Exception | Error e) {
         System_Out_Display.addSaveError("TMRCommander.exception in checkLogin " + e.toString());
      }

      if (identifiers != null && !identifiers.isEmpty()) {
         String identifier = identifiers.get(0);

         if (!identifier.isEmpty()) {
            // Ordinary commands load only the first identifier; the two comparison codes need
            // exactly two identifiers and a non-empty second one, otherwise nothing is queued.
            if (tmrCommand.getCommand() != FUSION && tmrCommand.getCommand() != LOCAL_COMPARE) {
               System_Out_Display.addSaveMsg("TMRCommander.findADocument... " + identifier);
               bg.getDMManager().setCommand(
                     new LoadDocumentCommand(new TMRCommanderMailboxDisplayer(this, bg, tmrCommand), identifier,
                           documentToFind != null ? documentToFind.getExamId() : null),
                     CommandPriority.PRIORITY_NORMAL);
            } else if (identifiers.size() == 2) {
               String identifier2 = identifiers.get(1);

               if (!identifier2.isEmpty())
                  bg.getDMManager().setCommand(
                        new HeaderDownloadCommand(identifiers, null, new TMRCommanderMailboxDisplayer(this, bg, tmrCommand)),
                        CommandPriority.PRIORITY_NORMAL);
            }
         }

         // True whenever identifiers were given, even if an empty first identifier meant nothing
         // was queued.
         return true;
      }

      bg.clearModel();
      // A DOCUMENT_STARTED search leaves the browser where it is instead of raising it.
      if (tmrCommand.getCommand() != DOCUMENT_STARTED)
         bg.toFront();

      if (documentToFind == null)
         return false;

      return loadEPRMailbox(documentToFind, bg.getDMManager(), new TMRCommanderMailboxDisplayer(this, bg, tmrCommand), optimizedForSpeed);
   }

   /**
    * Builds a server-targeted search model with one field per criteria key, in the HashMap's
    * iteration order, wraps it in an automatic preset and applies that preset in the search GUI of
    * the reference frame. The preset is applied only when the reference frame is a BorneGUI with a
    * search GUI.
    */
   private TmrSearchModel updateSearchModel(Map<Integer, SearchFieldValue[]> criterias, SearchPeriod searchPeriod, TMRCommanderMailboxDisplayer md) {
      TmrSearchModel searchModel = new TmrSearchModel(null);
      searchModel.setNbFields(criterias.size());
      int i = 0;
      for (Integer type : criterias.keySet()) {
         searchModel.setField(i, SearchCriteriaDictionary.getInstance().getCriteriaDefinition(type));
         searchModel.setFieldValues(i, criterias.get(type));
         i++;
      }

      searchModel.setSearchPeriod(searchPeriod);
      searchModel.setSearchTarget(SearchModel.SearchTarget.TARGET_SERVER);
      searchModel.setReportStatus(0);

      SearchPreset preset = new SearchPreset(searchModel);
      preset.setAutomaticSearch(true);

      if (thisLorratecApplication.getReferenceFrame() != null && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
         BorneGUI borneGUI = (BorneGUI) thisLorratecApplication.getReferenceFrame();
         SearchGUI searchGUI = borneGUI.getSearchGui();
         if (searchGUI != null)
            searchGUI.applyPreset(preset, md);
      }

      return searchModel;
   }

   /**
    * Returns false when both the exam id and patient id are null or empty. Otherwise the ids
    * become numbered criteria: more than one criterion goes to the server as a match-any request,
    * a single one goes through the search GUI. Example: exam A1 with optimizedForSpeed false gives
    * keys 5 and 2, so a request; with optimizedForSpeed true only key 5, so the search GUI.
    */
   public boolean loadEPRMailbox(DocumentDescriptor documentToFind, DMManager dmm, TMRCommanderMailboxDisplayer md, boolean optimizedForSpeed) {
      System_Out_Display.addSaveMsg("TMRCommander.loadEPRMailbox: loading patientId [" + documentToFind.getPatientId() + "] and examIndex [" + documentToFind.getExamId() + "]");
      if (!((documentToFind.getExamId() == null || documentToFind.getExamId().isEmpty()) &&
            (documentToFind.getPatientId() == null || documentToFind.getPatientId().isEmpty()))) {
         Map<Integer, SearchFieldValue[]> criterias = new HashMap<Integer, SearchFieldValue[]>();
         if (documentToFind.getExamId() != null) {
            criterias.put(5,
                  new SearchFieldValue[]{new SearchFieldValue(documentToFind.getExamId())});

            if (!optimizedForSpeed)
               criterias.put(2,
                     new SearchFieldValue[]{new SearchFieldValue(documentToFind.getExamId())});

         }

         // A patient id replaces the exam id that may already sit under key 2, so exam A1 with
         // patient P9 gives key 5 = A1 and key 2 = P9.
         if (documentToFind.getPatientId() != null)
            criterias.put(2,
                  new SearchFieldValue[]{new SearchFieldValue(documentToFind.getPatientId())});

         SearchPeriod searchPeriod;
         // With EPRLinkRadioOptimized the search covers only the last week; otherwise it covers
         // all times.
         if (thisLorratecApplication.getBooleanProperty("EPRLinkRadioOptimized", false))
            searchPeriod = SearchPeriodFactory.LAST_WEEK;
         else
            searchPeriod = SearchPeriodFactory.ALL_TIMES;

         // Each criterion is added to the request with only its first value; the request matches
         // documents meeting any of them.
         if (criterias.size() > 1) { // search with the highest level
            TmRequest request = new TmRequest();
            for (Integer index : criterias.keySet()) {
               SearchFieldValue[] values = criterias.get(index);
               SearchFieldValue value = values[0]; // currently we always use only the first value

               request.addCriteria(index, false, null, value.getText(), null);
            }

            request.setMatchingAny(true);
            request.setSearchPeriod(searchPeriod);

            request.setSortCriterion(1);
            request.setSortDirection(1);

            request.setResultType(0);

            // The summary command runs on the DMManager queue, so this method returns true before
            // any result arrives.
            dmm.setCommand(new MailboxSummaryCommand(request, true, false, md), CommandPriority.PRIORITY_NORMAL);
         } else { // old soft search
            updateSearchModel(criterias, searchPeriod, md);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Queues deletion of the single document and returns true without waiting for the deletion to
    * run.
    */
   public boolean deleteDocument(DocMM doc) {
      bg.getDMManager().setCommand(
            new DeleteDocumentCommand(VectorUtilities.newVector(doc), false, false),
            CommandPriority.PRIORITY_NORMAL);
      return true;
   }

   /**
    * Loads a descriptor from the file named in args[1] and re-dispatches a two-argument command:
    * the descriptor's command, then the first non-empty of its identification, exam id and patient
    * id. Example: identification empty and exam id E7 give {command, E7}. A null descriptor or any
    * exception gives false.
    */
   private boolean parseADescriptor(TMRCommand tmrCommand) {
      String[] newArgs;
      try {
         DocumentDescriptor dd = DocumentDescriptor.loadFromFile(tmrCommand.getArgs()[1]);

         if (dd == null)
            return false;

         newArgs = new String[2];
         newArgs[0] = dd.getCommand();
         newArgs[1] = dd.getIdentification();
         if (newArgs[1] == null || newArgs[1].isEmpty())
            newArgs[1] = dd.getExamId();
         if (newArgs[1] == null || newArgs[1].isEmpty())
            newArgs[1] = dd.getPatientId();
         System_Out_Display.addMsg("TMCommand : convert cmd " + tmrCommand.getCommand() + " " + tmrCommand.getArgs()[1]);
         return executeCommand(newArgs);
      } catch (Exception e) {
         System_Out_Display.addSaveError("TMRCommander.parseDescriptor: exception in parsingADescriptor " + e.toString());
         return false;
      }
   }

   /**
    * Runs each non-empty line of the file named in args[1] as its own command, split on the
    * EPRCommandFileSeparator property or a space when that is unset. The result is true only if
    * every line succeeded; a read error gives false, and the reader is closed in every case.
    */
   private boolean parseCommands(TMRCommand tmrCommand) {
      String separator = thisLorratecApplication.getProperties("EPRCommandFileSeparator");
      if (separator == null || separator.isEmpty())
         separator = " ";

      BufferedReader inFile = null;
      try {
         inFile = new BufferedReader(new FileReader(tmrCommand.getArgs()[1]));

         String line = null;

         boolean result = true;
         while ((line = inFile.readLine()) != null) {
            if (!line.isEmpty()) {
               String[] tokens = StringUtilities.getTokensHE(line, separator);

               // &= does not short-circuit, so a failing line does not stop the following lines
               // from running.
               result &= executeCommand(tokens);
            }
         }

         return result;
      } catch (Throwable e) {
         System_Out_Display.addSaveError("TMRCommander.parseCommands: " + e.toString());
      } finally {
         if (inFile != null)
            try {
               inFile.close();
            } catch (IOException e) {
            }
      }
      return false;
   }

   /**
    * Looks up the extensions registered under the name in args[1] and, for each, calls execute
    * three times in this order: with this commander, with the command, then RUN with no object. An
    * empty name gives false; an empty list logs an error and returns true; any throwable gives
    * false.
    */
   private boolean runExtention(TMRCommand tmrCommand) {
      try {
         System_Out_Display.addSaveMsg("TMRCommander.runExtention(" + tmrCommand.getArgs()[1] + ")");
         if (tmrCommand.getArgs()[1] == null || tmrCommand.getArgs()[1].isEmpty()) {
            System_Out_Display.addSaveError("TMRCommander.runExtension: EXTENSION parameter must be followed by the extension name");
            return false;
         }

         List<Extension> ext = ExtensionManager.getExtension(tmrCommand.getArgs()[1]);

         if (ext == null || ext.isEmpty())
            System_Out_Display.addSaveError("TMRCommander.runExtension: impossible to load extension [" + tmrCommand.getArgs()[1] + "]");

         // The same one-element array is passed to all three calls, with its element overwritten
         // before each call.
         String[] cmd = new String[1];

         for (Extension anExt: ext) {
            cmd[0] = "TMRCommander";
            anExt.execute(new couple<Object, String[]>(this, cmd));

            cmd[0] = "TMRCommand";
            anExt.execute(new couple<Object, String[]>(tmrCommand, cmd));

            cmd[0] = "RUN";
            anExt.execute(new couple<Object, String[]>(null, cmd));
         }
         return true;
      } catch (Throwable t) {
         System_Out_Display.addSaveError(t, "");
         return false;
      } // catch
   }// runExtension

   /**
    * Works only in viewer mode. An optional args[2] names a DICOM folder to reload first; a
    * failure there shows an error and stops the entity, yet the series in args[1] is still opened.
    * The result is whether a series was opened.
    */
   private boolean openDicomFolder(TMRCommand tmrCommand) {
      if (dicomDirBrowser == null) {
         System_Out_Display.addSaveMsg(
               "TMR Manager: cannot execute command OPENDICOMFOLDER " +
                     "because no dicomDirBrowser is instantiated");
         return false;
      }
      boolean seriesOpened = false;
      // if we have a tmr dicom folder path
      if (tmrCommand.getArgs().length > 2) {
         String dicomDirPath = tmrCommand.getArgs()[2];
         try {
            // Turns a relative or dotted path into one absolute canonical path before it reaches
            // reloadIfNeeded.
            String dicomDir = new File(new File(dicomDirPath).getAbsolutePath()).getCanonicalPath();
            dicomDirBrowser.reloadIfNeeded(new File(dicomDir));
         } catch (Exception e) {
            System_Out_Display.addSaveError(e, e.getMessage());

            LorratecDialog.dialog(Language.translate("Error"), Language.translate("Failed to start the Dicom viewer"),
                  Language.translate("OK"), null, (Frame) dicomDirBrowser.getDisplay(), LorratecDialog.ICON_ERROR);
            BasicEntity.getInstance().stop();
         }
      }

      String dirToOpen = tmrCommand.getArgs()[1];

      if (dirToOpen != null && !"".equals(dirToOpen)) {
         System_Out_Display.addSaveMsg("DicomDirViewer: opening series in " + dirToOpen);
         seriesOpened = dicomDirBrowser.openSeries(new File(dirToOpen));
      }
      return seriesOpened;
   }

   /**
    * Logs every argument, then opens the video named in args[1] with whichever frame is active as
    * parent; returns true without checking the result.
    */
   private boolean openExternalVideo(TMRCommand tmrCommand) {
      System_Out_Display.addSaveMsg(TMRCommander.class.getName() + " Tmrhe.exe called with : ");

      for (String arg : tmrCommand.getArgs())
         System_Out_Display.addSaveMsg(arg);

      VideoPlayingTools.openExternalVideo(getTheFrame(), tmrCommand.getArgs()[1]);

      return true;
   }

   /**
    * Sleeps for the number of milliseconds in args[1]. A value that is not an integer, or an
    * interrupt during the sleep, gives false.
    */
   private boolean doSleep(TMRCommand tmrCommand) {
      // the first argument is the command itself
      if (tmrCommand.getArgs() == null || tmrCommand.getArgs().length < 2) {
         System_Out_Display.addSaveError("TMRCommander.sleep: at least one parameters are mandatory");
         return false;
      }

      try {
         Thread.sleep(Integer.parseInt(tmrCommand.getArgs()[1]));

         return true;
      } catch (NumberFormatException e) {
         System_Out_Display.addSaveError("TMRCommander.sleep: parameters must be an integer");
      } catch (InterruptedException e) {
         System_Out_Display.addSaveError("TMRCommander.sleep: Sleep problem in thread");
      }
      return false;
   }

   /**
    * Each argument is wrapped in single spaces, so {"DICOMSEND", "D:\img"} gives the prefix
    * followed by " DICOMSEND  D:\img ".
    */
   private String getCommandLog(TMRCommand tmrCommand) {
      String result = "Tmrhe.exe called with : ";
      for (String arg : tmrCommand.getArgs())
         result += " " + arg + " ";
      return result;
   }

   /**
    * Asks for a destination among the default CD-type destinations before checking the arguments,
    * then sends every entry listed directly in the directory in args[1] through a started
    * DicomStore. A missing argument, a path that is not a directory or any other exception is
    * logged and gives false.
    */
   private boolean dicomSend(TMRCommand tmrCommand) {

      LOGGER.info(getCommandLog(tmrCommand));

      try {
         DicomSendPresetManager dicomSendPresetManager = DicomSendPresetManager.getPresetManager();

         List<DicomSendPresetManager.DicomDestinationDescription> defaultDicomDestinationsForImport =
               dicomSendPresetManager.getDefaultDicomDestinationsForImport(DicomDestinationType.CD);

         DicomSendInfo dicomSendInfo = dicomSendPresetManager.askDefaultDicomDestination(defaultDicomDestinationsForImport);

         if (tmrCommand.getArgs().length < 2)
            throw new IllegalArgumentException("TMRHE.exe DICOMSEND: parameter 'directory' is missing");

         File directory = new File(tmrCommand.getArgs()[1]);

         if (!(directory.exists() && directory.isDirectory()))
            throw new IllegalArgumentException("TMRHE.exe DICOMSEND: parameter directory ["
                  + directory + "] must be a valid directory path");

         // listFiles returns only the directory's immediate entries, and null when it cannot list
         // them, which is turned into the same error as an invalid path.
         File[] files = directory.listFiles();

         if (files == null) {
            throw new IllegalArgumentException("TMRHE.exe DICOMSEND: parameter directory ["
                  + directory + "] must be a valid directory path. " +
                  "Impossible to get the list of files contained in it");
         }

         DicomStore ds = new DicomStore(Arrays.asList(files), dicomSendInfo, null);

         ds.start();

         return true;
      } catch (Exception e) {
         LOGGER.error("Impossible to Dicom send the images", e);
      }

      return false;
   }

   /**
    * args[1] is an accession number, adjusted for sub keys and the radio optimisation before it
    * becomes the exam id of the descriptor. Example: with separator _ and A1 it becomes A1_*\A1,
    * and with EPRLinkRadioOptimized *A1_*\A1. Returns false only when there is no args[1]; an
    * empty one still returns true after findADocument finds nothing to search.
    */
   private boolean searchADocument(TMRCommand tmrCommand, boolean optimizedForSpeed) {
      System_Out_Display.addMsg("TMRC.searchADoc " + tmrCommand.getArgs().length);
      if (tmrCommand.getArgs().length < 2)
         return false;

      DocumentDescriptor documentToFind = null;

      // simple search on a specific document based on its unique ID
      if (tmrCommand.getArgs()[1] != null && !tmrCommand.getArgs()[1].isEmpty()) {
         // As in findADocument, an explicitly empty login skips the check, and failures are logged
         // without stopping the search.
         try {
            if (tmrCommand.getSpecifiedLogin() == null || !tmrCommand.getSpecifiedLogin().isEmpty()) // if the login is explicitly the empty string, no check
               checkLogin(tmrCommand);
         } catch (Exception | Error e) {
            System_Out_Display.addSaveError("TMRCommander.exception in checkLogin " + e.toString());
         }

         String examId = tmrCommand.getArgs()[1];
         documentToFind = new DocumentDescriptor();

         if (!StringUtils.isEmpty(ElMM.StudyIdentifier.getSubKeySeparator())) {
            // with a study sub key separator, also match the accession number followed by any sub key
            examId = examId + ElMM.StudyIdentifier.getSubKeySeparator() + "*\\" + examId;
            if (LOGGER.isDebugEnabled())
               LOGGER.debug("Transforming the accession number to search for to {} because study sub key separator", examId);
         }


         if (thisLorratecApplication.getBooleanProperty("EPRLinkRadioOptimized", false)) {
            // widen the accession number search with a leading wildcard
            examId = "*" + examId;
            if (LOGGER.isDebugEnabled())
               LOGGER.debug("Transforming the accession number to search for to {} because EPRLinkRadioOptimized", examId);
         }

         documentToFind.setExamId(examId);
      }

      // No identifiers are passed, so findADocument goes through loadEPRMailbox with this
      // descriptor; its result is ignored.
      findADocument(tmrCommand, null, optimizedForSpeed, documentToFind);
      return true;
   }

   /**
    * Logs in unconditionally, then turns key=value arguments into an EPR search preset applied on
    * the Swing thread. It returns false without arguments, when the EPR queue refuses the call or
    * when the template yields nothing, and true once a preset string exists, even if no search GUI
    * was there to apply it.
    */
   private boolean searchWithMultipleFields(TMRCommand tmrCommand) {
      System_Out_Display.addSaveMsg("TMRCommander.checkLogin... ");
      try {
         checkLogin(tmrCommand);
      } catch (Exception | Error e) {
         System_Out_Display.addSaveError("TMRCommander.exception in checkLogin " + e.toString());
      }

      System_Out_Display.addSaveMsg("TMRCommander.searchWithMultipleFields... ");

      // args[0] is the command itself, so the remaining arguments are shifted down by one.
      String[] searchArguments = new String[tmrCommand.getArgs().length - 1];
      for (int i = 1; i < tmrCommand.getArgs().length; i++)
         searchArguments[i - 1] = tmrCommand.getArgs()[i];

      if (searchArguments.length > 0) {
         if (!mayEPRProcessImmediately(tmrCommand))
            return false;

         if (bg != null)
            bg.toFront();

         TmrSearchModel searchModel = new TmrSearchModel(null);
         Vector<SearchCriteriaDefinition> possibleFields = searchModel.getPossibleFields();

         // Every possible search field starts empty, with _start and _end variants for fields
         // whose name contains "date", so the template gets a value for each of them even when the
         // call sets none.
         PropertiesObjects fields = new PropertiesObjects();
         for (SearchCriteriaDefinition possibleField : possibleFields) {
            String parameterName = possibleField.getDefaultParameterName().replace(".", "_");
            fields.put(parameterName, "");
            if (parameterName.toLowerCase().contains("date")) {
               fields.put(parameterName + "_start", "");
               fields.put(parameterName + "_end", "");
            }
         }

         // Defaults for the preset's general settings; an argument with the same key replaces them
         // in the loop below.
         fields.put("period", "all");
         fields.put("target", "s");
         fields.put("status", "all");
         fields.put("limit", "yes");
         fields.put("any", "no");
         fields.put("auto", "yes");
         fields.put("tab", "-1"); // remove automatic tab switching
         fields.put("remote", "0");

         AssignmentTokenizer assignments = new AssignmentTokenizer(searchArguments, "=", "");
         HashMap<String, String> map = assignments.getMap();
         Iterator<String> iterator = map.keySet().iterator();

         System_Out_Display.addSaveMsg("TMRCommander.searchWithMultipleFields... " + map.size() + " fields found");

         while (iterator.hasNext()) {
            String next = iterator.next();
            // Dots in keys become underscores to match the field names above. Example:
            // study.patient.id=AB.12 gives the key study_patient_id.
            String criterion = next.replace(".", "_");
            // Dots in values become "?", so AB.12 from the example above is stored as AB?12.
            String value = map.get(next).replace(".", "?");

            // Once issuers are initialised, another-patient-id values get an issuer namespace and
            // "::" prefix. The other-patient-id issuer is used when those ids are not rejected and
            // the secondary issuer differs from it; otherwise the global issuer is used when the
            // secondary one differs from it. Example: namespace NS and value 123 give NS::123.
            if (criterion.equalsIgnoreCase("study_patient_otherpatientid") && IssuerManager.getInstance().initialisationDone) {
               Issuer issuer = IssuerManager.getSecondaryIssuer();
               if (!IssuerManager.getInstance().isRejectOtherPatientId() && issuer != IssuerManager.getInstance().getOtherPatientIdIssuer()) {
                  value = IssuerManager.getInstance().getOtherPatientIdIssuer().namespace + "::" + value;
               } else if (issuer != IssuerManager.getInstance().getGlobal()) {
                  value = IssuerManager.getInstance().getGlobal().namespace + "::" + value;
               }
            } else if (criterion.equalsIgnoreCase("study_patient_id_global") && IssuerManager.getInstance().initialisationDone) {
               // A global patient id is searched as an other patient id, prefixed with the global
               // namespace unless the secondary issuer is the global one. Before issuer
               // initialisation the key is left unchanged.
               Issuer issuer = IssuerManager.getSecondaryIssuer();
               if (issuer != IssuerManager.getInstance().getGlobal()) {
                  value = IssuerManager.getInstance().getGlobal().namespace + "::" + value;
               }
               criterion = "study_patient_otherpatientid";
            }

            fields.put(criterion, value);

            System_Out_Display.addSaveMsg("TMRCommander.searchWithMultipleFields... [" + next + "]=" + "\"" + map.get(next) + "\"");
         }

         // The EPR template is filled from the fields map; if generation fails, the empty output
         // string makes the method return false.
         String inputPresetString = SearchPreset.getTemplateForEPR();
         String outputPresetString = "";

         try {
            FileTemplate fileTemplate = new FileTemplate(fields);
            outputPresetString = fileTemplate.generateFromString(inputPresetString);
         } catch (FileTemplateException e) {
            System_Out_Display.addSaveError("TMRCommander.exception in searchWithMultipleFields (generating search preset from arguments) : " + e.toString());
         }

         if (outputPresetString != null && !outputPresetString.isEmpty()) {
            final SearchPreset searchPreset = new SearchPreset("EPR", outputPresetString);
            // The check is on the reference frame, but the preset goes to this commander's own
            // browser's search GUI, on the Swing thread.
            if (thisLorratecApplication.getReferenceFrame() != null && thisLorratecApplication.getReferenceFrame() instanceof BorneGUI) {
               final SearchGUI searchGUI = bg.getSearchGui();
               if (searchGUI != null) {
                  SwingUtilities.invokeLater(new Runnable() {
                     public void run() {
                        searchGUI.applyPreset(searchPreset, new TMRCommanderMailboxDisplayer(TMRCommander.this, bg, tmrCommand));
                     }
                  });
               }
            }

            return true;
         } else
            return false;
      } else {
         return false;
      }
   }


   /**
    * Closes every open document through ViewerManager and reports it in the browser's info line
    * with progress at 100; it needs the browser GUI.
    */
   public boolean closeAllDocuments() {
      ViewerManager.closeAllDocuments();
      bg.setInfoLine("All documents removed", 1);
      bg.setProgressState(100, 1);
      return true;
   }

   /**
    * A BorneGUI that remembers the command being executed, so that its no-result message and its
    * forced display layouts follow the current EPR call.
    */
   public static class TMRCommanderGUI extends BorneGUI {
      /**
       * Set by executeCommand before each command is dispatched; null until the first command.
       */
      private TMRCommand lastTmrCommand = null;

      TMRCommanderGUI(boolean slaveMode) {
         super(slaveMode);
      }

      void setLastTmrCommand(TMRCommand lastTmrCommand) {
         this.lastTmrCommand = lastTmrCommand;
      }

      /**
       * With a command recorded, the message names the EPR call. Example: an EXAM call for ACC9
       * with unique id 42 ends with "#42 - (" plus the translated study text and "ACC9" in quotes.
       */
      String getNoResultMessage() {
         String message;

         if (lastTmrCommand != null) {
            message = Language.translate("No corresponding document found for the EPR call");
            message += ":\n" + buildEPRUserUnderstandableMessage(lastTmrCommand);
         } else {
            message = Language.translate("No corresponding document found");
         }

         return message;
      }

      /**
       * Null before any command, otherwise the layouts the last command specified.
       */
      public DisplayLayoutManager getForcedDisplayLayouts() {
         return lastTmrCommand == null ? null : lastTmrCommand.getSpecifiedDisplayLayouts();
      }
   }

   /**
    * Looks for PATIENT, then EXAM, then ADVANCED_SEARCH among the arguments and quotes the
    * argument after the first one found; a keyword in last position, with nothing after it, is
    * treated as absent. With none found the message is only the unique id and a dash.
    */
   private static String buildEPRUserUnderstandableMessage(TMRCommand tmrCommand) {
      String message = "#" + tmrCommand.getUniqueID() + " - ";

      int index = ArrayUtilities.indexOf("PATIENT", tmrCommand.getArgs());
      if (index >= 0 && index < tmrCommand.getArgs().length - 1) {
         message += "(" + Language.translateMessage("Searching for patient") + " \""
               + tmrCommand.getArgs()[index + 1] + "\")";
      } else {
         index = ArrayUtilities.indexOf("EXAM", tmrCommand.getArgs());
         if (index >= 0 && index < tmrCommand.getArgs().length - 1) {
            message += "(" + Language.translateMessage("Searching for study") + " \""
                  + tmrCommand.getArgs()[index + 1] + "\")";
         } else {
            index = ArrayUtilities.indexOf("ADVANCED_SEARCH", tmrCommand.getArgs());
            if (index >= 0 && index < tmrCommand.getArgs().length - 1) {
               message += "(" + Language.translateMessage("Advanced search") + " \""
                     + tmrCommand.getArgs()[index + 1] + "\")";
            }
         }
      }

      return message;
   }

   /**
    * The public form never forces find on.
    */
   public void checkLogin(TMRCommand tmrCommand) {
      checkLogin(tmrCommand, false);
   }

   /**
    * Switches the server session to the command's login when EPR login is enabled or a login is
    * given. With neither login nor password given, the current session's credentials are used.
    * Failing that, the EPRLogin user is used with an empty password. The session is kept when the
    * same real user (not lorratecName) is already logged in. The finally block always re-applies
    * the find rule; searchable forces find on.
    */
   void checkLogin(TMRCommand tmrCommand, boolean searchable) {
      // Nothing changes the session unless useEPRLogin is set or the command specifies a login.
      try {
         if (thisLorratecApplication.getBooleanProperty("useEPRLogin", false) || tmrCommand.getSpecifiedLogin() != null) {
            String newLogin = tmrCommand.getSpecifiedLogin();
            String newPassword = tmrCommand.getSpecifiedPassword();

            // Read here to fill missing credentials and read again below when deciding whether the
            // session may be kept.
            ClientSession currentSession = ClientSessionManager.getCurrentSession();

            // if no password or login is specified, use the default one
            if (currentSession != null && newLogin == null && newPassword == null) {
               newLogin = currentSession.getUserLogin();
               newPassword = currentSession.getUserPassword();
            }

            // Example: with no login anywhere, the user name found for the EPRLogin property is
            // used with an empty password; if that is empty too, the method returns with the
            // session unchanged.
            if (newLogin == null || newLogin.trim().isEmpty()) {
               newLogin = UserParam.getUserNameOfLogin(thisLorratecApplication.getProperties("EPRLogin"));
               newPassword = "";
            }

            if (newLogin == null || newLogin.trim().isEmpty())
               return;

            currentSession = ClientSessionManager.getCurrentSession();
            if (currentSession != null) {
               String currentLogin = currentSession.getUserLogin();
               // A session under the lorratecName account is never kept, even when the new login
               // matches it, so the code goes on to reconnect.
               if (currentLogin != null && !currentLogin.equals(thisLorratecApplication.getProperties("lorratecName"))
                     && newLogin.equals(currentLogin))
                  return;
            }

            // ahte session may not have been started, so we also check the UserIdentification object
            UserIdentification userIdentification = thisLorratecApplication.getUserIdentification();
            if (userIdentification != null) {
               String currentLogin = userIdentification.getUserInstanceLogin();
               if (currentLogin != null && !currentLogin.equals(thisLorratecApplication.getProperties("lorratecName"))
                     && newLogin.equals(currentLogin))
                  return;
            }

            // closing the current connection if any
            if (bg.getDMManager().getMomo() != null)
               bg.getDMManager().getMomo().close();

            // The old momo connection and session are closed before connecting, so a failed
            // connection leaves no session at all.
            try {
               // closing the previous session
               if (currentSession != null)
                  currentSession.closeSession();

               // Raised before reconnecting so that getHeaders(true) waits for the search that
               // follows the new connection.
               borneGUIrefreshing = true;
               ClientSessionManager.setSession(ClientSessionManager.realizeConnection(newLogin, newPassword, null, 0, null));

               bg.getDMManager().restartMomo();
            } catch (Throwable e) {
               System_Out_Display.addSaveError("TMRCommander.executeCommand: " + e.toString());
               // On failure the session and current user instance are both cleared.
               ClientSessionManager.setSession(null);
               thisLorratecApplication.setCurrentUserInstance(null);
            }
         }
      } finally {
         // The finally block runs on the early returns above too, so slave mode and the find rule
         // are re-applied on every call.
         if (bg != null && tmrCommand.isSlaveMode()) bg.setSlaveMode(true);
         // Limits the find right to the slave right, the specified searchable argument, and the EPRSearchGUIallowed special property
         bg.setFindAllowed(searchable ? true : !bg.isSlaveMode() || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false));
      }
   }

   /**
    * Minimizes only when a minimized window exists and small EPR windows are enabled for a slave
    * startup in EPR mode; returns true either way.
    */
   public boolean minimizeBrowser() {
      System_Out_Display.addMsg("TMRC : minimize the GUI ");
      if (MinimizedEntity.getInstance() != null && showSmallEPRWindows())
         MinimizedEntity.getInstance().setMinimized(true);
      return true;
   }

   public boolean maximizeBrowser() {
      System_Out_Display.addMsg("TMRC : maximize the GUI");

      if (MinimizedEntity.getInstance() != null && showSmallEPRWindows())
         MinimizedEntity.getInstance().setMinimized(false);

      return true;
   }

   /**
    * Blocks until the DMManager's queue is empty; in viewer mode there is no browser and it
    * returns at once.
    */
   public void waitForJobsFinished() {
      if (bg != null)
         bg.getDMManager().waitEmptyQueue();
   }

   public void closeConnection() {
      bg.getDMManager().closeConnection();
   }

   public void setEntityReady(boolean ready) {
      tmrReady = ready;
   }

   public boolean isEntityReady() {
      return tmrReady;
   }

   /**
    * Forwards the exam id to every ReportLinkInterface extension so they open it. Any exception,
    * including one from a null extension list, is logged; the result is always true.
    */
   public static boolean newDocument(String examid) {
      try {
         List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface");
         System_Out_Display.addMsg("TmrCommand.new Document " + examid + " " + ext.size());
         for (Extension anExt : ext) {
            if (anExt instanceof ReportLinkInterface) {
               ((ReportLinkInterface) anExt).requestToOpenFromTP(examid);
            }
         }
      } catch (Exception e) {
         System_Out_Display.addSaveError("TMRCommander.open : exception " + e.toString());
      }

      return true;
   }


   /**
    * The comment is resolved first, which may read and delete a file, even when no extension is
    * then found. Returns false only when no extension list is found.
    */
   public static boolean finishDocument(String examid, String commentArg) {

      String comment = getComment(commentArg);

      try {
         // get a reference to the open document interface
         List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface");
         if (ext == null || ext.isEmpty()) {
            System_Out_Display.addSaveError("TMRcommander.finishDocument: no \"lorratec.entity.tmr.ReportLinkInterface\" extension if defined");
            return false;
         }
         for (Extension anExt : ext) {
            if (anExt instanceof ReportLinkInterface) {
               ((ReportLinkInterface) anExt).requestToCloseFromTP(examid, comment);
            }
         }
      } catch (Exception e) {
         System_Out_Display.addSaveError("TMRCommander.finish : exception " + e.toString());
      }


      return true;
   }


   /**
    * Strips one pair of surrounding quotes, then reads a prefix, ignoring its case: COMMENT_FILE=
    * and REPORT_FILE= read the named file as the comment, COMMENT_LINE= takes the rest of the
    * text. Example: "COMMENT_LINE=Done" gives Done. Anything else, null or empty gives null.
    */
   public static String getComment(String commentArg) {
      String comment = null;
      if (commentArg != null && !commentArg.isEmpty()) {
         if (commentArg.startsWith("\"") && commentArg.endsWith("\""))
            commentArg = commentArg.substring(1, commentArg.length() - 1);

         // 13 is the length of COMMENT_FILE=, and 12 below is the length of REPORT_FILE=.
         if (commentArg.toUpperCase().startsWith("COMMENT_FILE=")) {
            String url = commentArg.substring(13);
            System_Out_Display.addSaveMsg("TMRCommander.getComment: from file " + url);

            File f = new File(url);
            if (f.exists()) {
               try {
                  comment = FileUtilities.getTextLorratecDefaultEncoding(f);
               } catch (IOException e) {
                  System_Out_Display.addSaveError(e, "TMRCommander.getComment: " + e);
               }
               // The file is deleted once it exists, even if reading it failed and the comment
               // stays null.
               f.delete();
            }
         } else if (commentArg.toUpperCase().startsWith("REPORT_FILE=")) {
            String url = commentArg.substring(12);
            System_Out_Display.addSaveMsg("TMRCommander.getComment: from file " + url);

            File f = new File(url);
            if (f.exists()) {
               try {
                  comment = FileUtilities.getTextLorratecDefaultEncoding(f);
               } catch (IOException e) {
                  System_Out_Display.addSaveError(e, "TMRCommander.getComment: " + e);
               }
               f.delete();
            }
         } else if (commentArg.toUpperCase().startsWith("COMMENT_LINE=")) {
            comment = commentArg.substring(13);
            System_Out_Display.addSaveMsg("TMRCommander.getComment: comment is " + comment);
         }
      }
      return comment;
   }

   /**
    * Asks every ReportLinkInterface extension to save the exam, closing its viewers when asked;
    * exceptions are only logged.
    */
   public static void saveDocument(String examid, boolean closeViewers) {
      try {
         // get a reference to the open document interface
         List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface");
         for (Extension anExt : ext) {
            if (anExt instanceof ReportLinkInterface) {
               ((ReportLinkInterface) anExt).requestToSaveFromTP(examid, closeViewers);
            }
         }
      } catch (Exception e) {
         System_Out_Display.addSaveError("TMRCommander.saveDocument: exception " + e.toString());
      }
   }

   /**
    * Same forwarding as saveDocument, but asking the extensions to sign the exam.
    */
   public static void signDocument(String examid, boolean closeViewers) {
      try {
         // get a reference to the open document interface
         List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface");
         for (Extension anExt : ext) {
            if (anExt instanceof ReportLinkInterface) {
               ((ReportLinkInterface) anExt).requestToSignFromTP(examid, closeViewers);
            }
         }
      } catch (Exception e) {
         System_Out_Display.addSaveError("TMRCommander.signDocument: exception " + e.toString());
      }
   }

   /**
    * Same forwarding as saveDocument, but sending the exam to the typist.
    */
   public static void sentToTypistDocument(String examid, boolean closeViewers) {
      try {
         // get a reference to the open document interface
         List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface");
         for (Extension anExt : ext) {
            if (anExt instanceof ReportLinkInterface) {
               ((ReportLinkInterface) anExt).requestToSentToTypistFromTP(examid, closeViewers);
            }
         }
      } catch (Exception e) {
         System_Out_Display.addSaveError("TMRCommander.sentToTypistDocument: exception " + e.toString());
      }
   }

   /**
    * The single-argument form cancels with the viewers closed.
    */
   public static boolean cancelDocument(String examid) {
      return cancelDocument(examid, true);
   }

   /**
    * Forwards the cancel to every ReportLinkInterface extension; exceptions are logged and the
    * result is always true.
    */
   public static boolean cancelDocument(String examid, boolean closeViewers) {
      try {
         // get a reference to the open document interface
         List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface");
         for (Extension anExt : ext) {
            if (anExt instanceof ReportLinkInterface) {
               ((ReportLinkInterface) anExt).requestToCancelFromTP(examid, closeViewers);
            }
         }
      } catch (Exception e) {
         System_Out_Display.addSaveError("TMRCommander.cancelDocument: exception " + e.toString());
      }

      return true;
   }

   /**
    * Only EXAM, PATIENT and ADVANCED_SEARCH get a label; the null returned for any other code is
    * what makes mayEPRProcessImmediately refuse the command.
    */
   private String getEprInfoDefaultLogMsg(TMRCommand tmrCommand) {
      String eprInfoDefaultLogMsg = null;
      switch (tmrCommand.getCommand()) {
         case EXAM:
            eprInfoDefaultLogMsg = "EXAM: ";
            break;
         case PATIENT:
            eprInfoDefaultLogMsg = "PATIENT: ";
            break;
         case ADVANCED_SEARCH:
            eprInfoDefaultLogMsg = "ADVANCED_SEARCH: ";
            break;

         // other values not meant to enter the EPR queue
         default:
            break;
      }

      return eprInfoDefaultLogMsg;
   }

   /**
    * Gate for EPR searches. It closes the previous notice, then loops: with no search running, it
    * asks the browser to accept this EPR call and returns its answer; with one running, it cancels
    * it once and polls every 300 ms. After 10 polls it shows an abort notice and returns false.
    * Without a browser it returns false.
    */
   private boolean mayEPRProcessImmediately(TMRCommand tmrCommand) {

      // Kept true, so the first pass that finds a search running cancels it instead of only
      // waiting.
      boolean interruptAndCancelCurrentSearch = true;

      boolean eprStarted;
      if (bg != null) {

         // The timestamped unique id starts every log line, so the log lines of concurrent EPR
         // calls can be told apart.
         String eprInfoLogMsg = tmrCommand.getUniqueIDTimeStamped() + " ";

         String tmrArgs = StringUtilities.concatenateStrings(VectorUtilities.toVector(tmrCommand.getArgs()), ",");
         String eprInfoDefaultLogMsg = getEprInfoDefaultLogMsg(tmrCommand);

         // Accepted codes close the previous "no documents" notice before queueing; the log text
         // falls back to the label when the joined arguments are null.
         if (eprInfoDefaultLogMsg != null) {
            String tmrArgsMsg = (tmrArgs != null) ? tmrArgs : eprInfoDefaultLogMsg;
            eprInfoLogMsg += tmrArgsMsg;
            forceClosingDisplayMessageNoDocumentsFound(tmrArgsMsg);
         } else {

            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("TMR command ({}) not meant to enter the EPR search queue.", tmrCommand.getCommand());
            }

            return false;
         }

         final int sleepingTimeInterval_ms = 300; // milliseconds
         // 3000 / 300 gives 10 retries, so the wait is about 3 seconds after the cancel request.
         final int sleepingTimeRetryMax = 3000 / sleepingTimeInterval_ms; // maximum number of retries

         int sleepingTimeRetryCounts = 0;

         if (LOGGER.isDebugEnabled())
            LOGGER.debug("EPR search PROCESSING (" + eprInfoLogMsg + ") NEW");

         boolean interruptAndCancelCurrentSearchPerformed = false;

         String logMsg = "";

         while (true) {
            // A user search and a slave (EPR) search both block this call; only when neither runs
            // can the browser be asked to accept it.
            if (!bg.isSearchInProgress() && !bg.isSlaveSearchRunning()) {
               String eprInfoForHuman = buildEPRUserUnderstandableMessage(tmrCommand);

               // The browser may still refuse; this is then reported with the same abort notice as
               // a timeout.
               boolean success = bg.eprSearchStatusChanged(eprInfoLogMsg, eprInfoForHuman);
               if (success) {
                  eprStarted = true;

                  LOGGER.info("EPR search PROCESSING (" + eprInfoLogMsg + ") VALIDATED");

                  break;

               } else {
                  eprStarted = false;

                  String currentSearchInProgressInfoForLog = null;
                  String currentSearchInProgressInfoFoHuman = null;
                  String logMsg2;

                  if (bg.isSlaveSearchRunning()) {
                     currentSearchInProgressInfoForLog = bg.getRunningSlaveSearchEPRInfoForLog();
                     currentSearchInProgressInfoFoHuman = bg.getRunningSlaveSearchEPRInfoForHuman();
                     logMsg2 = "(Another EPRSearchIsAlreadyInProgress (" + currentSearchInProgressInfoForLog + "))";
                  } else {
                     logMsg2 = "(A UserSearchIsAlreadyInProgress)";
                  }

                  int dialogType;
                  // The log level and dialog icon depend on whether a cancel was requested: error
                  // when it was, information otherwise.
                  if (interruptAndCancelCurrentSearch) {
                     dialogType = LorratecDialog.ICON_ERROR;
                     LOGGER.error("EPR search PROCESSING (" + eprInfoLogMsg + ") ABORTED, waiting timeout expired, {} whereas interruption and cancelling of it was expected", logMsg2);

                  } else {
                     dialogType = LorratecDialog.ICON_INFORMATION;
                     LOGGER.info("EPR search PROCESSING (" + eprInfoLogMsg + ") ABORTED, waiting timeout expired, {}", logMsg2);
                  }

                  String messageDialog = Language.translateMessage("Another search is currently in progress, waiting timeout expired")
                      + (currentSearchInProgressInfoFoHuman != null ? ":\n" + currentSearchInProgressInfoFoHuman : "");

                  displayMessageAbortEPR(eprInfoLogMsg, eprInfoForHuman, messageDialog, dialogType);

                  break;
               }
            } else {
               try {
                  // Cancelling happens on the first busy pass only; later passes just wait for the
                  // search to wind down.
                  if (interruptAndCancelCurrentSearch && !interruptAndCancelCurrentSearchPerformed) {
                     forceEndingActualSearchIfAny(eprInfoLogMsg);
                     interruptAndCancelCurrentSearchPerformed = true;
                  } // interruptAndCancelCurrentSearch

                  // Post-increment: counts 0 to 9 sleep, so the tenth sleep is the last, and the
                  // next busy pass with count 10 aborts.
                  if (sleepingTimeRetryCounts++ < sleepingTimeRetryMax) {
                     if (LOGGER.isDebugEnabled()) {
                        if (bg.isSlaveSearchRunning())
                           logMsg = "(Another EPRSearchIsCurrentlyInProgress (" + bg.getRunningSlaveSearchEPRInfoForLog() + "))";
                        else
                           logMsg = "(A UserSearchIsCurrentlyInProgress)";
                        LOGGER.debug("EPR search PROCESSING (" + eprInfoLogMsg + ") POSTPONED (" + sleepingTimeInterval_ms + "ms), {}", logMsg);
                     } // debug

                     TimeUnit.MILLISECONDS.sleep(sleepingTimeInterval_ms);

                     if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("EPR search PROCESSING (" + eprInfoLogMsg + ") RESUMED #" + sleepingTimeRetryCounts + "x (" + (sleepingTimeRetryCounts * sleepingTimeInterval_ms) + "ms), {}", logMsg);
                     } // debug

                  } else {
                     String currentSearchInProgressInfoForLog = null;
                     String currentSearchInProgressInfoFoHuman = null;
                     String logMsg2;

                     if (bg.isSlaveSearchRunning()) {
                        currentSearchInProgressInfoForLog = bg.getRunningSlaveSearchEPRInfoForLog();
                        currentSearchInProgressInfoFoHuman = bg.getRunningSlaveSearchEPRInfoForHuman();
                        logMsg2 = "(Another EPRSearchIsAlreadyInProgress (" + currentSearchInProgressInfoForLog + "))";
                     } else {
                        logMsg2 = "(A UserSearchIsAlreadyInProgress)";
                     }

                     String eprInfoForHuman = buildEPRUserUnderstandableMessage(tmrCommand);

                     String message = Language.translateMessage("Another search is currently in progress, waiting timeout expired")
                         + (currentSearchInProgressInfoFoHuman != null ? ":\n" + currentSearchInProgressInfoFoHuman : "");

                     int dialogType;
                     if (interruptAndCancelCurrentSearch) {
                        dialogType = LorratecDialog.ICON_ERROR;
                        LOGGER.error("EPR search PROCESSING (" + eprInfoLogMsg + ") ABORTED, waiting timeout expired, {} whereas interruption and cancelling of it was expected", logMsg2);

                     } else {
                        dialogType = LorratecDialog.ICON_INFORMATION;
                        LOGGER.info("EPR search PROCESSING (" + eprInfoLogMsg + ") ABORTED, waiting timeout expired, {}", logMsg2);
                     }

                     displayMessageAbortEPR(eprInfoLogMsg, eprInfoForHuman, message, dialogType);

                     return false;
                  }

               } catch (Exception e) {
                  // Any exception while cancelling or waiting ends the call with an error notice
                  // and false.
                  LOGGER.error("TMRCommand.searchAnExam (" + eprInfoLogMsg + ") error: " + e.toString());

                  String eprInfoForHuman = buildEPRUserUnderstandableMessage(tmrCommand);
                  String message = Language.translateMessage("An error occurred.");

                  displayMessageAbortEPR(eprInfoLogMsg, eprInfoForHuman, message, LorratecDialog.ICON_ERROR);

                  return false;
               }
            }
         } // while
      } // bg != null
      else
         eprStarted = false;

      return eprStarted;
   }

   /**
    * Replaces the stored notice with a non-modal one, parented on the browser, that closes itself
    * after 10 seconds; the next accepted EPR call closes it earlier.
    */
   private void displayMessageAbortEPR(String eprInfo, String eprInfoForHuman, String reason, int icon) {
      eprSearchResultDialogWindow = new EprSearchResultDialogWindow(bg, eprInfo);

      String msg1 = Language.translateMessage("Unable to process the EPR call {0}", eprInfoForHuman);
      String msg2 = reason;
      String msg3 = Language.translateMessage("See error logs");
      // Error notices add the "See error logs" text after the reason; information notices do not.
      String message = msg1 + "\n" + msg2 + ((icon == LorratecDialog.ICON_ERROR) ? " " + msg3 : "");

      eprSearchResultDialogWindow.setTimeout(10);
      eprSearchResultDialogWindow.setModal(false);
      eprSearchResultDialogWindow.start(Language.translate("Information"), message, icon);
   }

   /**
    * Cancels whatever search is running through its progress dialog's autoOk when there is one, or
    * directly through a network cancel otherwise. It does not wait for the search to stop; the
    * caller's polling does that.
    */
   private void forceEndingActualSearchIfAny(String requestingEprInfo) {

      if ((bg.isSearchInProgress() || bg.isSlaveSearchRunning())) {

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("EPR search PROCESSING (" + requestingEprInfo + ") ENFORCING SEARCH ACCESS, another search is currently in progress forcing interruption and cancelling it");
         }

         String currentSearchInProgressInfoForLog = null;
         String logMsg;

         if (bg.isSlaveSearchRunning()) {
            currentSearchInProgressInfoForLog = bg.getRunningSlaveSearchEPRInfoForLog();
            logMsg = "(EPRSearchInProgress (" + currentSearchInProgressInfoForLog + "))";
         } else {
            logMsg = "(UserSearchInProgress)";
         }

         LOGGER.info("EPR search PROCESSING (" + requestingEprInfo + ") TAKING SEARCH ACCESS, cancelling ongoing {}", logMsg);

         // Forcing general network canceled process - - - - - - - - - - - -

         ServerSearchProgressDialog searchInProgressCancelMonitor = (ServerSearchProgressDialog) bg.getRunningSearchCancelMonitor();

         // The monitor is hidden before autoOk so the cancel does not leave it on screen.
         if (searchInProgressCancelMonitor != null) {
            // cancel process
            searchInProgressCancelMonitor.setVisible(false);
            searchInProgressCancelMonitor.autoOk();

         } else {
            // no dialog available for cancelling the network
            bg.doNetworkCancel(false);
         }

         if (LOGGER.isTraceEnabled())
            LOGGER.trace("EPR search PROCESSING (" + requestingEprInfo + ") OBTAINING SEARCH ACCESS, canceling {} done", logMsg);
      }
   }

   /**
    * Clears the field after closing, so a later call has nothing to close.
    */
   private void forceClosingDisplayMessageNoDocumentsFound(String requestingEprInfo) {

      if (eprSearchResultDialogWindow != null) {
         eprSearchResultDialogWindow.close(requestingEprInfo);
         eprSearchResultDialogWindow = null;
      }
   }


   /**
    * args[1] is the accession number; an empty one is logged and the search then runs with no
    * descriptor. After the EPR gate it closes all documents, then searches with optimizedForSpeed
    * true, so only criterion 5 is set and the search goes through the search GUI. Returns true
    * once past the gate.
    */
   private boolean searchAnExam(TMRCommand tmrCommand) {
      System_Out_Display.addMsg("TMRC.searchAnExam " + tmrCommand.getArgs().length);

      DocumentDescriptor documentToFind = null;

      // search on the basis of the exam id
      if (tmrCommand.getArgs()[1] != null && !tmrCommand.getArgs()[1].isEmpty()) {
         String examId = tmrCommand.getArgs()[1];

         documentToFind = new DocumentDescriptor();
         documentToFind.setExamId(examId);
      } else {
         System_Out_Display.addSaveError("TMRCommand.searchAnExam: EXAM parameter must be followed by a space and the accession number");
      }

      // A refused or timed-out gate returns false before any document is closed.
      if (!mayEPRProcessImmediately(tmrCommand)) return false;

      // close all documents
      Action action = bg.getActions().getAction("ExitAllDocs");
      // All open documents are closed through the browser's ExitAllDocs action, with no event,
      // before the new search starts.
      action.actionPerformed(null);

      // then perform the search
      findADocument(tmrCommand, null, true, documentToFind);

      return true;
   }

   /**
    * Same flow as searchAnExam with a patient id, which fills only criterion 2, so the search also
    * goes through the search GUI.
    */
   private boolean searchAPatient(TMRCommand tmrCommand) {
      System_Out_Display.addMsg("TMRC.searchAnExam " + tmrCommand.getArgs().length);

      DocumentDescriptor documentToFind = null;

      // search on the basis of the patient id
      if (tmrCommand.getArgs()[1] != null && !tmrCommand.getArgs()[1].isEmpty()) {
         String pat = tmrCommand.getArgs()[1];

         documentToFind = new DocumentDescriptor();
         documentToFind.setPatientId(pat);
      }

      // The gate runs even when args[1] was empty, and the later search then has no descriptor.
      if (!mayEPRProcessImmediately(tmrCommand)) return false;

      // close all documents
      Action action = bg.getActions().getAction("ExitAllDocs");
      action.actionPerformed(null);

      // then perform the search but search directly the server
      findADocument(tmrCommand, null, true, documentToFind);
      return true;
   }

   /**
    * Hides the browser, forces a login with find enabled, and opens the rough import window,
    * attached to this commander, with an optional worklist. Returns true.
    */
   private boolean importRough(TMRCommand tmrCommand) {
      bg.setVisible(false);

      // connect
      connect(tmrCommand);

      // open the import rough UI
      final ImportRough ir = new ImportRough(null);
      ir.setCommander(this);

      // is there some data to inject in the importer ?
      for (int argIndex = 1; argIndex < tmrCommand.getArgs().length; argIndex++)
         if (tmrCommand.getArgs()[argIndex] != null
               && tmrCommand.getArgs()[argIndex].toLowerCase().startsWith("worklist=")) {
            // "worklist=" is 9 characters: worklist="a.wl" gives substring(10, length-1), a.wl,
            // and worklist=a.wl gives substring(9), a.wl. The last worklist argument wins.
            if (tmrCommand.getArgs()[argIndex].endsWith("\""))
               ir.setWorklist(tmrCommand.getArgs()[argIndex].substring(10, tmrCommand.getArgs()[argIndex].length() - 1));
            else
               ir.setWorklist(tmrCommand.getArgs()[argIndex].substring(9));
         }

      ir.setVisible(true);

      return true;
   }

   /**
    * Hides the browser and checks only args[1]. A worklist there is handed to the scanning UI
    * without showing it; otherwise the UI is shown. args[1] must exist.
    */
   private boolean scan(TMRCommand tmrCommand) {
      bg.setVisible(false);

      OrderScanningUI os = new OrderScanningUI();

      int argIndex = 1;
      // Same worklist parsing as importRough, limited to the first argument.
      if (tmrCommand.getArgs()[argIndex] != null
            && tmrCommand.getArgs()[argIndex].toLowerCase().startsWith("worklist=")) {
         if (tmrCommand.getArgs()[argIndex].endsWith("\""))
            os.setWorklist(tmrCommand.getArgs()[argIndex].substring(10, tmrCommand.getArgs()[argIndex].length() - 1));
         else
            os.setWorklist(tmrCommand.getArgs()[argIndex].substring(9));
      } else
         os.setVisible(true);

      return true;
   }


   /**
    * Strips all quotes from the path, unzips the file into a new temporary directory, loads the
    * single header found there and queues a coded load on the browser's DMManager. A missing file
    * shows an error; zero or several headers, no DMManager or an I/O error give false.
    */
   private boolean loadTdfFile(TMRCommand tmrCommand, String path) {
      path = path.replaceAll("\"", "");
      File file = new File(path);
      if (!file.exists()) {
         LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),
               Language.translate("Open TDF file"),
               Language.translate("File does not exist") + ":" + file.getAbsolutePath());

         return false;
      }

      try {
         Unzip unzip = new Unzip();

         File tempDir = FileUtilities.createTempDirectory("DownloadedTDF");
         // The temporary directory is only marked for deletion when the JVM exits, so the unzipped
         // files stay available to the queued load.
         tempDir.deleteOnExit();

         unzip.unZip(path, tempDir.getAbsolutePath());

         // Only names accepted by ExtOnlyFilter for "header" are counted, and exactly one is
         // required.
         String[] files = tempDir.list(new ExtOnlyFilter("header"));
         if (files.length != 1) {
            System_Out_Display.addSaveError("loadTdfFile: More than one header in directory " + tempDir.getAbsolutePath());
            return false;
         }

         DocMM doc = new DocMM();
         doc.loadHeaderOnlyFromDisk(FileUtilities.getBaseFileName(files[0]), tempDir.getAbsolutePath());

         // Uses the static browser DMManager rather than the one from this commander's GUI.
         DMManager dmm = DMManager.getBrowserDMManager();
         if (dmm == null) {
            System_Out_Display.addSaveError("loadTdfFile: not DMManager found");
            return false;
         }

         // Returns true once the command is queued, before the document is actually loaded.
         dmm.setCommand(new LoadCodedCommand(doc, new TMRCommanderMailboxDisplayer(this, bg, tmrCommand)), CommandPriority.PRIORITY_NORMAL);

         return true;
      } catch (IOException e) {
         System_Out_Display.addSaveError(e);
      }
      return false;
   }


   /**
    * Minimizes the browser if allowed, forces a login and starts loading a DicomDirBrowser with an
    * optional worklist. The method returns true immediately; the browser window is shown later
    * from onLoadFinished, or an error is shown from onLoadFailed.
    */
   private boolean readDicomCD(TMRCommand tmrCommand) {
      minimizeBrowser();

      // connect
      connect(tmrCommand);

      // is there some data to inject in the importer ?
      String worklist = null;
      for (int argIndex = 1; argIndex < tmrCommand.getArgs().length; argIndex++)
         if (tmrCommand.getArgs()[argIndex] != null
               && tmrCommand.getArgs()[argIndex].toLowerCase().startsWith("worklist=")) {
            if (tmrCommand.getArgs()[argIndex].endsWith("\""))
               worklist = tmrCommand.getArgs()[argIndex].substring(10, tmrCommand.getArgs()[argIndex].length() - 1);
            else
               worklist = tmrCommand.getArgs()[argIndex].substring(9);
         }

      // The worklist is copied into a final variable so the anonymous listener can use it.
      final String finalWorklist = worklist;

      // that won't display the UI: it will generate an event when the dicomdir is loaded
      // which will be catch by onLoadFinished() to display it
      new DicomDirBrowser(null, bg, true, new DicomDirBrowser.IStructureLoadedListener() {
         @Override
         public void onLoadFailed(Exception e) {
            // An interrupted load is dropped without any dialog.
            if (e instanceof InterruptedException)
               return;

            LorratecDialog.dialog(Language.translate("Error"), e.getMessage(),
                  Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(),
                  LorratecDialog.ICON_ERROR);
         }

         @Override
         public void onLoadFinished(DicomDirBrowser browser, DicomDirBrowserStructure structure) {
            // set the tmrcommander
            browser.setTMRCommander(TMRCommander.this);
            // An empty worklist is not passed on.
            if (finalWorklist != null && !finalWorklist.isEmpty())
               browser.setWorklist(finalWorklist);

            Dialog f = (Dialog) browser.getDisplay();

            // The window is made non-modal and packed before it is shown, so it does not block
            // other windows.
            f.setModal(false);
            f.pack();
            f.setVisible(true);
         }
      });

      return true;
   }

   /**
    * Forces a login, restores the window from minimized and needs a PATH= argument naming an
    * existing path, then opens the file import dialog on it with an optional worklist. A missing
    * or unreachable path shows an error and gives false.
    */
   private boolean importImages(TMRCommand tmrCommand) {
      // connect
      connect(tmrCommand);

      // is the window minimized
      if (MinimizedEntity.getInstance() != null)
         MinimizedEntity.getInstance().setMinimized(false);

      // parse the arguments
      String path = null;
      String worklist = null;

      for (int argIndex = 1; argIndex < tmrCommand.getArgs().length; argIndex++) {
         if (tmrCommand.getArgs()[argIndex] != null
               && tmrCommand.getArgs()[argIndex].toUpperCase().startsWith("PATH=")) {
            // PATH= is matched ignoring case and is 5 characters long; the last PATH argument
            // wins.
            path = tmrCommand.getArgs()[argIndex].substring(5);

            // Only one trailing slash, backslash or quote is removed. Example: PATH=C:\img\ gives
            // C:\img.
            if (path.endsWith("/") || path.endsWith("\\") || path.endsWith("\"")) {
               path = path.substring(0, path.length() - 1);
            }
         }


         if (tmrCommand.getArgs()[argIndex] != null
               && tmrCommand.getArgs()[argIndex].toLowerCase().startsWith("worklist=")) {
            if (tmrCommand.getArgs()[argIndex].endsWith("\""))
               worklist = tmrCommand.getArgs()[argIndex].substring(10, tmrCommand.getArgs()[argIndex].length() - 1);
            else
               worklist = tmrCommand.getArgs()[argIndex].substring(9);
         }
      }

      // Without a path there is nothing to import, so the error is shown and the method returns
      // false before the path is checked.
      if (path == null) {
         LorratecDialog.dialog(Language.translate("Importation path undefined"), Language.translate("The path must be specified for image importation"),
               Language.translate("OK"), null, bg, LorratecDialog.ICON_ERROR);

         return false;
      }

      // check if the path is valid
      File testFile = new File(path);
      // The path only has to exist; it is not checked to be a directory.
      if (!testFile.exists()) {
         LorratecDialog.dialog(Language.translate("Importation path unreachable"), StringUtilities.formatMessage(Language.translate("Impossible to reach [{0}]"), new String[]{path}),
               Language.translate("OK"), null, bg, LorratecDialog.ICON_ERROR);

         return false;
      }

      FileImportDialog dialog = new FileImportDialog(bg, true, path, true);
      dialog.setWorklistFileName(worklist);
      dialog.setVisible(true);

      return true;
   }

   /**
    * Calls checkLogin with searchable true, so find is enabled whatever slave mode says; always
    * returns true.
    */
   boolean connect(TMRCommand tmrCommand) {
      checkLogin(tmrCommand, true);
      return true;
   }

   /**
    * Logs in as the operating system user: shows a progress memo with that user's image, closes
    * the momo connection and the session, reconnects, restarts momo, enables find, and hides the
    * memo after 2 seconds. Errors are logged and the method still returns true.
    */
   boolean fingerPrintStartup(TMRCommand tmrCommand) {
      // The login name is taken from the user.name system property rather than from the command.
      String userLogin = System.getProperty("user.name");
      memo progressMemo = new memo(userLogin + " " + Language.translate("Identification"),
            userLogin + " " + Language.translate("Identification in progress"), "",
            userLogin + ".jpg");

      progressMemo.setVisible(true);
      progressMemo.setIconImage(ImageIconManager.getInstance().retrieveImage(userLogin + ".jpg"));

      // current momo
      if (bg.getDMManager().getMomo() != null)
         bg.getDMManager().getMomo().close();

      try {
         // closing the previous session
         if (ClientSessionManager.getCurrentSession() != null)
            ClientSessionManager.getCurrentSession().closeSession();

         // Raised before reconnecting so that getHeaders(true) waits for the search that follows.
         borneGUIrefreshing = true;

         progressMemo.setSecondPart(Language.translate("Starting the connection with the server"));

         ClientSessionManager.setSession(ClientSessionManager.realizeConnection(userLogin, "PASSWORD_PLACEHOLDER", null, 0, null));

         progressMemo.setSecondPart(Language.translate("Starting the communication engine"));
         bg.getDMManager().restartMomo();

         thisLorratecApplication.getProfile().getLogin();

         progressMemo.setSecondPart(Language.translate("Authentification successful"));

         // Find is enabled unconditionally, with no slave-mode rule.
         bg.setFindAllowed(true);

         Thread.sleep(2000);
         progressMemo.setVisible(false);
      } catch (Throwable e) {
         System_Out_Display.addSaveError("TMRCommander.executeCommand: " + e.toString());
      }
      return true;
   }

   /**
    * EPR mode is only the checkForEPRLink boolean property.
    */
   public static boolean isEPRMode() {
      return thisLorratecApplication.getBooleanProperty("checkForEPRLink", false);
   }

   /**
    * True only when the reference frame is a BorneGUI in slave mode; in viewer mode the frame is
    * not a BorneGUI, so it is false.
    */
   private static boolean isSlaveStartup() {
      if (!(thisLorratecApplication.getReferenceFrame() instanceof BorneGUI))
         return false;
      return ((BorneGUI) thisLorratecApplication.getReferenceFrame()).isSlaveMode();
   }

   /**
    * All three must hold: EPR mode, the startMinimized property and a slave startup.
    */
   public static boolean startMinimized() {
      return isEPRMode() && thisLorratecApplication.getBooleanProperty("startMinimized", false)
            && isSlaveStartup();
   }

   /**
    * Same three-part test as startMinimized, with the showSmallEPRWindows property;
    * minimizeBrowser and maximizeBrowser rely on it.
    */
   public static boolean showSmallEPRWindows() {
      return isEPRMode() && thisLorratecApplication.getBooleanProperty("showSmallEPRWindows", false)
            && isSlaveStartup();
   }


   /**
    * Thrown by the constructor after a CLOSE command has started shutdown.
    */
   public static class EPRCloseCommandException extends Exception {
   }

   /**
    * Only exposed here; no method of this class reads it.
    */
   public boolean isStartMinimizedAllowed() {
      return isStartMinimizedAllowed;
   }

   public void setStartMinimizedAllowed(boolean allowStartMinimized) {
      this.isStartMinimizedAllowed = allowStartMinimized;
   }

   /*
    * By default these parameters are not sent via socket.
    */
   public void setCommandReceivedViaSocket(boolean received) {
      // queryRetrieve reads this flag: when it is set, the browser is not hidden there.
      this.haveIReceivedTheParametersViaSocket = received;
   }

   /**
    * Reports the same flag that setCommandReceivedViaSocket sets.
    */
   public boolean haveIBeenStartedViaSocket() {
      return haveIReceivedTheParametersViaSocket;
   }
}
