/*
 * Browses a directory of medical image files and acts on what the user picks. The contents are
 * loaded into a DicomDirBrowserStructure, either inline or on a background thread, and shown as a
 * JTree. Each selection updates a text and icon preview and the enabled state of the buttons. The
 * selected series or images are then opened in viewers through openFiles, saved into the local
 * document path, or sent to a destination by DicomStore with patient demographics edited first.
 * All of these paths share myStructure, myTree, myDisplayer and path. A structure must be loaded
 * before selection, opening or sending can yield anything, and setStructure releases the previous
 * structure whenever it is replaced.
 */
package telvetro.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractComponent;
import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractDialogOld;
import lorratec.awt.AbstractFrame;
import lorratec.awt.ChangeDemographicsDialog;
import lorratec.awt.ImageIconManager;
import lorratec.awt.MinimizedEntity;
import lorratec.awt.SwingWorker;
import lorratec.awt.LorratecProgressMonitor;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.ReportDoctor;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tma.ImportRough;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.TMRCommander;
import lorratec.entity.tmr.tmr;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.DicomImageLoader;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomSendPresetManager.DicomDestinationDescription;
import lorratec.om.image.DicomStore;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomWindowSpy;
import lorratec.om.image.enums.DicomDestinationType;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.label.LabelList;
import lorratec.om.pathology.PathologyInformation;
import lorratec.om.structuredReport.gui.DicomDirImageInstanceLoader;
import lorratec.om.structuredReport.gui.FileImageInstanceLoader;
import lorratec.om.structuredReport.gui.ImageInstanceLoader;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.BoundedRangeModelComposition;
import lorratec.util.Condition;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomFileDescriptor;
import lorratec.util.DicomUtilities;
import lorratec.util.DocumentCreator;
import lorratec.util.DocumentImporter;
import lorratec.util.FileUtilities;
import lorratec.util.FilteredChangeListenerProgressModel;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressMonitorBoundedRangeAdaptor;
import lorratec.util.ProgressMonitorCancelAdapter;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.LorratecDialog;
import lorratec.util.TimeRemainingProgressModel;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkObject;
import lorratec.worklist.WorklistReader;

import telvetro.entity.tmas.dicom.CreateADocument;
import telvetro.entity.tmr.DicomDirBrowserStructure.DicomDirContents;
import telvetro.entity.tmr.DicomDirStructure.DicomDirImage;
import telvetro.entity.tmr.DicomDirStructure.DicomDirPatient;
import telvetro.entity.tmr.DicomDirStructure.DicomDirSeries;
import telvetro.entity.tmr.DicomDirStructure.DicomDirStudy;
import telvetro.entity.tmr.DicomDirLorratecStructure.DicomDirLorratecSeries;
import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.utils.VideoPlayingTools;

/**
 * Browser over a DICOMDIR or a folder of DICOM or Lorratec series. It shows the contents as a tree
 * with a text and icon preview, and opens, saves locally or DICOM-sends the selected series or
 * images. It is hosted in a modal DicomDirDialog when an owner frame is given, and in a standalone
 * DicomDirFrame otherwise.
 */
public class DicomDirBrowser implements BrowserInterface {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private JLabel previewIcon = null;
    private JTextArea previewText = null;
    private JPanel previewPane = null;
    private JLabel imageNumber = null;
    private JButton previousButton = null;
    private JButton nextButton = null;
    private JButton importButton = null;
    private JButton refreshButton = null;
    private JButton fileButton = null;

    private JCheckBox keepDialogOpenCheckBox = null;
    /**
     * Object whose icons are paged by the preview arrows; currentImage is the 1-based index of the
     * icon shown, or -1 when no icon is shown.
     */
    private DicomDirObject previewIconSource = null;
    private int currentImage = -1;
    /**
     * True while initStructure runs; enableButtons reads it to disable Refresh and Select while a
     * load is in progress.
     */
    private boolean isLoading = false;
    private JTree myTree = null;
    private TreeSelectionListener mySelectionListener = new DicomDirTreeSelectionListener();
    private MouseAdapter myMouseAdapter = new DicomDirTreeMouseAdapter();
    private JPopupMenu popupMenu = new DicomDirTreePopupMenu();
    private AbstractComponent myDisplayer = null;
    /**
     * Parent for message dialogs: the owner frame passed to buildGUI, or the DicomDirFrame itself
     * when there is no owner.
     */
    private Frame myOwner = null;
    private JPanel treePane = null;
    private boolean isFileSelectionAllowed = true;
    private DicomDirBrowserStructure myStructure = null;
    /**
     * Constructor argument kept as given; reloadIfNeeded rebuilds the host window with it and
     * dicomSendSeries uses it as the parent of its progress monitor.
     */
    private Frame owner;
    private String path;
    private TMRCommander myTMRCommander = null;
    private WkObject worklist = null;
    /**
     * Starts true and is replaced in addButtons, either from the stored user property or with
     * false when isInEprCall holds.
     */
    private boolean closeDialogAfterImport = true;
    private static final String PROPERTY_CLOSE_DIALOG = "dicom.import.dialog.close";
    /**
     * If the first file sent by dicomSendSeries has none of these tags set, the demographics
     * dialog also asks for a study date.
     */
    private static final int [] dateTags =
        {0x00080021, // Series Date
         0x00080022, // Acquisition Date
         0x00080023, // Content Date
         0x00080020  // Study Date
        };

    /**
     * Loads the structure synchronously before the window is built, so the caller gets a window
     * with the tree already filled.
     */
    public DicomDirBrowser(String path, Frame owner, boolean selectFileAllowed) throws DicomDirBrowserStructure.DicomDirFileNotFound, DicomDirBrowserStructure.DicomDirLoadingException {
        this.path = path;
        this.isFileSelectionAllowed = selectFileAllowed;
        this.owner = owner;

        // The property is used when path is null, or when path is empty and the property is
        // defined; an empty path with no property stays empty. Only the local variable changes
        // here, and initStructure then stores the resolved value in the field.
        if ((path == null) || ((path.isEmpty()) && thisLorratecApplication.isPropertyDefined("dicomDirPath")))
            path = thisLorratecApplication.getProperties("dicomDirPath");
        try {
            initStructure(path, owner, false);
        } catch (DicomDirBrowserStructure.DicomDirFileNotFound e) {
            if (!isFileSelectionAllowed)
                throw e;
        } catch (DicomDirBrowserStructure.DicomDirLoadingException e) {
            LOGGER.error("Problem during initialisation", e);
            if (!isFileSelectionAllowed)
                throw e;
        } catch (InterruptedException | IOException e) {
            LOGGER.error("Problem during initialisation", e);
        }
        // Without a structure from initStructure an empty tree is shown. Interrupted or IO failures
        // are only logged here.
        buildGUI(myStructure != null ? myStructure.createTree() : new JTree(), owner);
        // The structure's error message is shown after buildGUI, so that myOwner is set and can
        // parent the dialog.
        if (myStructure != null && myStructure.getErrorMessage() != null)
            LorratecDialog.errorDialog(myOwner, Language.translate("Error"), myStructure.getErrorMessage());
    }

    /**
     * Asynchronous variant: the window is built at once with a placeholder tree, and the real tree
     * replaces it when the background load ends. If no usable path is available and none is
     * chosen, no callback on listener is invoked.
     */
    public DicomDirBrowser(String path, Frame owner, boolean selectFileAllowed, final IStructureLoadedListener listener) {
        this.path = path;
        this.owner = owner;
        buildGUI(new JTree(), owner);
        this.isFileSelectionAllowed = selectFileAllowed;
        if ((path == null) || ((path.isEmpty()) && thisLorratecApplication.isPropertyDefined("dicomDirPath"))) {
            path = thisLorratecApplication.getProperties("dicomDirPath");
            this.path = path;
        }
        // The wrapper rebuilds this browser's tree before it forwards the result, so the caller's
        // listener already sees the new tree and myStructure.
        initStructureInNewThread(owner, new IStructureLoadedListener() {
            @Override
            public void onLoadFinished(DicomDirBrowser browser, DicomDirBrowserStructure structure) {
                DicomDirBrowser.this.onLoadFinished();
                listener.onLoadFinished(browser, myStructure);
            }

            @Override
            public void onLoadFailed(Exception e) {
                listener.onLoadFailed(e);
            }
        });
    }

    /**
     * initStructureInNewThread invokes these callbacks through SwingUtilities.invokeLater;
     * onLoadFailed receives any Exception thrown during loading.
     */
    public interface IStructureLoadedListener {
        void onLoadFinished(DicomDirBrowser browser, DicomDirBrowserStructure structure);

        void onLoadFailed(Exception e);
    }

    /**
     * Replaces the displayed tree with one built from the freshly loaded structure, then reports
     * any error message the structure recorded while loading.
     */
    private void onLoadFinished() {
        if (myStructure != null) {
            JTree newTree = myStructure.createTree();
            updateGUIFromTree(newTree);
        }
        if (myStructure.getErrorMessage() != null)
            LorratecDialog.errorDialog(myOwner, Language.translate("Error"), myStructure.getErrorMessage());
    }

    /**
     * May run on the loading thread, so the button refreshes are posted with invokeLater instead
     * of being called directly. The finally block clears isLoading even when creation throws, so
     * Refresh and Select become usable again after a failure.
     */
    private void initStructure(String pathOfTheCD, Frame ownerFrame, boolean askSetDefault) throws IOException, InterruptedException {
        path = pathOfTheCD;
        try {
            isLoading = true;
            SwingUtilities.invokeLater(this::enableButtons);
            DicomDirBrowserStructure structure = DicomDirBrowserStructure.createDicomDirStructure(pathOfTheCD, ownerFrame, !isFileSelectionAllowed);
            // Goes through setStructure so the previous structure is released before the new one
            // is kept.
            setStructure(structure);
            // Gives the structure a loader bound to this browser; openDicomDirObjects later hands
            // this loader to openFiles.
            myStructure.setImageInstanceLoader(new DicomDirImageInstanceLoader(this));
        } finally {
            isLoading = false;
            SwingUtilities.invokeLater(this::enableButtons);
        }
    }

    /**
     * Resolves the path on the calling thread, prompting with the chooser when the path is empty,
     * and prompting again when FileUtilities.checkFile rejects it. Each prompt runs only when file
     * selection is allowed. A null or empty result returns before any thread starts, and then
     * neither callback runs.
     */
    private void initStructureInNewThread(final Frame ownerFrame, final IStructureLoadedListener listener) {
        if (((path == null) || path.isEmpty()) && isFileSelectionAllowed)
            path = DicomDirSelectionDialog.choosePath(ownerFrame, null, false);
        if ((path == null) || path.isEmpty())
            return;
        if ((FileUtilities.checkFile(path, false) == null) && isFileSelectionAllowed)
            path = DicomDirSelectionDialog.choosePath(ownerFrame, null, false);
        if ((path == null) || path.isEmpty())
            return;

        // Loads on a thread named DicomDirLoad and posts the success or failure callback back with
        // invokeLater, so listeners can touch Swing components.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    initStructure(path, ownerFrame, true);
                    if (listener != null)
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadFinished(DicomDirBrowser.this, myStructure);
                            }
                        });
                } catch (final Exception e) {
                    if (listener != null)
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLoadFailed(e);
                            }
                        });
                }
            }
        };
        Thread t = new Thread(runnable, "DicomDirLoad");
        t.start();
    }

    /**
     * Builds a new DicomDirStructure only when the given file is not the DICOMDIR already loaded.
     * The window is rebuilt in both cases, and buildGUI creates a new host window each time it is
     * called.
     */
    public void reloadIfNeeded(File file) throws Exception {
        if (!myStructure.isSameDicomDir(file)) {
            setStructure(new DicomDirStructure(file.getAbsolutePath(), null, !isFileSelectionAllowed));
            myStructure.setImageInstanceLoader(new DicomDirImageInstanceLoader(this));

        }
        buildGUI(myStructure.createTree(), owner);
    }

    /**
     * True when a commander is set and was not started through a socket, or when the reference
     * frame is a BorneGUI in slave mode; addButtons and its import handling behave differently in
     * that case.
     */
    private boolean isInEprCall() {
        if (myTMRCommander != null && !myTMRCommander.haveIBeenStartedViaSocket())
            return true;
        else
            return thisLorratecApplication.getReferenceFrame() instanceof BorneGUI && ((BorneGUI) thisLorratecApplication.getReferenceFrame()).isSlaveMode();
    }

    /**
     * Creates the host window and lays out a split pane, with the tree on the left and a
     * scrollable preview and info panel on the right. The host's constructor runs buildMainPane,
     * which is where addButtons takes effect.
     */
    private void buildGUI(JTree tree, Frame ownerFrame) {
        if (ownerFrame != null) {
            myDisplayer = new DicomDirDialog(ownerFrame, Language.translate("DICOM files"), Language.translate("Open"));
            myOwner = ownerFrame;
        } else {
            // In the ownerless case a previous DicomDirFrame is told to stop its existence watcher
            // before a new frame replaces it.
            if (myDisplayer instanceof DicomDirFrame)
                ((DicomDirFrame) myDisplayer).stop();
            myDisplayer = new DicomDirFrame(Language.translate("DICOM files"), Language.translate("Open series"));
            myOwner = (Frame) myDisplayer;
            AbstractFrame.setFrameIcon((Frame) myDisplayer);
        }
        JPanel mainPane = myDisplayer.getMainPanel();
        mainPane.setLayout(new BorderLayout());
        mainPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        treePane = new JPanel();
        treePane.setLayout(new BorderLayout());
        JPanel infoPane = new JPanel();
        infoPane.setLayout(new BoxLayout(infoPane, BoxLayout.Y_AXIS));
        previewPane = new JPanel();
        previewPane.setLayout(new BorderLayout());
        JPanel previewPane2 = new JPanel();
        previewPane.add(previewPane2, BorderLayout.WEST);
        previewPane2.setLayout(new BoxLayout(previewPane2, BoxLayout.Y_AXIS));
        infoPane.add(previewPane);
        previewPane.setAlignmentX(Component.CENTER_ALIGNMENT);
        previewPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Language.translate("Preview")));
        previewIcon = new JLabel();
        previewPane2.add(previewIcon, BorderLayout.CENTER);
        previewIcon.setAlignmentX(Component.CENTER_ALIGNMENT);
        previewIcon.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

        imageNumber = new JLabel();
        previewPane2.add(imageNumber);
        imageNumber.setAlignmentX(Component.CENTER_ALIGNMENT);
        JPanel buttonPane = new JPanel();
        ImageIcon previousIcon = ImageIconManager.getInstance().retrieveDefaultIcon("arrowL.gif");

        previousButton = new JButton(previousIcon);
        buttonPane.add(previousButton);
        previousButton.addActionListener(new PreviousActionListener());
        ImageIcon nextIcon = ImageIconManager.getInstance().retrieveDefaultIcon("arrowR.gif");

        nextButton = new JButton(nextIcon);
        buttonPane.add(nextButton);
        nextButton.addActionListener(new NextActionListener());

        previewPane2.add(buttonPane, BorderLayout.SOUTH);
        buttonPane.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The preview stays hidden until setPreviewIcon has an icon to show.
        previewPane.setVisible(false);

        JPanel textPane = new JPanel();
        infoPane.add(textPane);
        textPane.setAlignmentX(Component.CENTER_ALIGNMENT);
        textPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Language.translate("Info")));
        previewText = new JTextArea();
        previewText.setBackground(previewPane.getBackground());
        previewText.setEditable(false);
        previewText.setWrapStyleWord(true);
        textPane.add(previewText);

        JScrollPane scrollPane = new JScrollPane(infoPane);
        JSplitPane dataPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treePane, scrollPane);
        treePane.setMinimumSize(new Dimension(100, 100));
        treePane.setPreferredSize(new Dimension(400, 400));
        scrollPane.setMinimumSize(new Dimension(100, 100));
        scrollPane.setPreferredSize(new Dimension(300, 440));
        mainPane.add(dataPane);

        // Both updateGUIFromTree and the call that follows select a first node, so the selection
        // state is set once the whole layout exists.
        updateGUIFromTree(tree);
        setFirstSelection();
        if (myDisplayer instanceof DicomDirFrame)
            AbstractDialog.addEscapeActionListener((JFrame) myDisplayer, e -> ((DicomDirFrame) myDisplayer).closeFrame());
        else if (myDisplayer instanceof DicomDirDialog) {
            AbstractDialog.addEscapeActionListener((JDialog) myDisplayer, e -> ((DicomDirDialog) myDisplayer).closeDialog());
        }
        ((Window) myDisplayer).pack();
        dataPane.setDividerLocation(0.5);
    }

    /**
     * Adds the extra buttons before OK and Cancel. With no file selection and the demoStandAlone
     * property set, none are added. The checkbox appears only outside an EPR call, Select only
     * outside tmr.isTmrLite and tmr.isTmrGP, and Import only with the dicomPermission property or
     * under tmr.isTmrGP.
     */
    private void addButtons(JPanel buttonPane) {
        if (!isFileSelectionAllowed && thisLorratecApplication.getBooleanProperty("demoStandAlone", false))
            return;

        if (!isInEprCall()) {
            closeDialogAfterImport = thisLorratecApplication.getBooleanProperty(PROPERTY_CLOSE_DIALOG, true);
            keepDialogOpenCheckBox = new JCheckBox(Language.translate("Keep dialog opened"));
            keepDialogOpenCheckBox.setSelected(!closeDialogAfterImport);

            // A checked box means keep open, so closeDialogAfterImport is its inverse. The choice
            // is saved as a user parameter, and later dialogs start from it through the property
            // read above.
            keepDialogOpenCheckBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    closeDialogAfterImport = e.getStateChange() != ItemEvent.SELECTED;
                    thisLorratecApplication.setBooleanProperty(PROPERTY_CLOSE_DIALOG, closeDialogAfterImport);
                    thisLorratecApplication.saveThisUserParameter(myOwner, PROPERTY_CLOSE_DIALOG);
                }
            });

            buttonPane.add(keepDialogOpenCheckBox);
        } else
            closeDialogAfterImport = false;

        refreshButton = new JButton(Language.translate("Refresh"));
        refreshButton.addActionListener(new RefreshListener());
        buttonPane.add(refreshButton);

        if (!tmr.isTmrLite() && !tmr.isTmrGP()) {
            fileButton = new JButton(Language.translate("Select DICOM DIR"));
            fileButton.addActionListener(new ChangeFileListener());
            buttonPane.add(fileButton);
        }

        if (thisLorratecApplication.getBooleanProperty("dicomPermission", false) || tmr.isTmrGP()) {
            importButton = new JButton(Language.translate("Import"));
            importButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // In stand-alone mode the selection is copied into the local document path;
                    // otherwise it is sent to a DICOM destination.
                    if (tmr.isStandAlone())
                        saveSeriesInDb(closeDialogAfterImport);
                    else
                        dicomSendSeries(closeDialogAfterImport);
                }
            });
            buttonPane.add(importButton);
        }

    }

    /**
     * Swaps in a new tree. The shared listener instances are removed from the old tree first, so a
     * discarded tree can no longer drive the preview or the popup.
     */
    private void updateGUIFromTree(JTree newTree) {
        if (myTree != null) {
            myTree.removeTreeSelectionListener(mySelectionListener);
            myTree.removeMouseListener(myMouseAdapter);
        }
        myTree = newTree;
        myTree.addTreeSelectionListener(mySelectionListener);
        // Discontiguous selection lets the user pick several series or images from different
        // branches for one open, save or send.
        myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        myTree.addMouseListener(myMouseAdapter);
        JScrollPane treeScroll = new JScrollPane(myTree);
        treePane.removeAll();
        treePane.add(treeScroll, BorderLayout.CENTER);
        treePane.validate();
        setFirstSelection();
    }

    /**
     * Selects the deepest node reachable through single-child links, stopping above image nodes.
     * Example: one patient with one study holding one series of three images stops at the series;
     * if the study held two series, it stops at the study. A plain new JTree has a sample root at
     * row 0 that is not a DicomDirObject, so nothing is selected.
     */
    private void setFirstSelection() {
        TreePath t = myTree.getPathForRow(0);
        if (t.getLastPathComponent() instanceof DicomDirObject) {
            DicomDirObject obj = (DicomDirObject) t.getLastPathComponent();
            while ((obj.getChildCount() == 1) && (obj.getChild(0) instanceof DicomDirObject) && !(obj.getChild(0) instanceof DicomDirStructure.DicomDirImage)) {
                obj = (DicomDirObject) obj.getChild(0);
            }
            setCurrentDicomDirObject(obj, true);
            myTree.expandPath(obj.getTreePath());
        }
    }

    public void setTMRCommander(TMRCommander commander) {
        myTMRCommander = commander;
    }


    /**
     * The loaded worklist object is used only by dicomSendSeries, to prefill and merge patient
     * demographics.
     */
    public void setWorklist(String pathToWorklistFile) {
        worklist = WorklistReader.loadWorklist(pathToWorklistFile);
    }

    /**
     * Only the node on the event's path drives the preview; updateSelection is false because the
     * tree selection is already where the user put it.
     */
    private class DicomDirTreeSelectionListener implements TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            if (!(e.getPath().getLastPathComponent() instanceof DicomDirObject))
                return;
            DicomDirObject obj = (DicomDirObject) e.getPath().getLastPathComponent();
            setCurrentDicomDirObject(obj, false);
        }
    }

    /**
     * A left double-click on a series or image node opens the whole current selection, not only
     * the clicked node. A failure is shown with the message of the exception.
     */
    private class DicomDirTreeMouseAdapter extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            TreePath selPath = myTree.getPathForLocation(e.getX(), e.getY());

            if (selPath != null)
                if (e.getButton() == MouseEvent.BUTTON1 && (selPath.getLastPathComponent() instanceof DicomDirStructure.DicomDirSeries || selPath.getLastPathComponent() instanceof DicomDirStructure.DicomDirImage))
                    if (e.getClickCount() == 2)
                        try {
                            openSeries();
                        } catch (Exception e1) {
                            LorratecDialog.errorDialog(myOwner, Language.translate("Error"), e1.getMessage());
                        }
            process(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            process(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            process(e);
        }

        /**
         * Checked on press, release and click because which of these mouse events is the popup
         * trigger differs between platforms; the popup appears only over a tree row.
         */
        private void process(MouseEvent e) {
            TreePath selPath = myTree.getPathForLocation(e.getX(), e.getY());

            if (selPath != null)
                if (e.isPopupTrigger())
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
            super.mouseClicked(e);
        }
    }

    /**
     * Both entries act on the current tree selection. Import always goes through dicomSendSeries
     * and leaves the dialog open, whatever the stand-alone mode.
     */
    private class DicomDirTreePopupMenu extends JPopupMenu {
        public DicomDirTreePopupMenu() {
            JMenuItem openElements = new JMenuItem(Language.translate("Open selected element(s)"));

            openElements.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        openSeries();
                    } catch (Exception e1) {
                        LorratecDialog.errorDialog(myOwner, Language.translate("Error"), e1.getMessage());
                    }
                }
            });

            JMenuItem importElements = new JMenuItem(Language.translate("Import selected element(s)"));

            importElements.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                    dicomSendSeries(false);
                }
            });

            add(importElements);
            add(openElements);
        }
    }

    /**
     * Refreshes the info text and preview for obj and, on request, moves the tree selection onto
     * it. Button states are recalculated first, and a null obj clears the preview.
     */
    private void setCurrentDicomDirObject(DicomDirObject obj, boolean updateSelection) {
        enableButtons();
        if (obj == null) {
            previewText.setText("");
            setPreviewIcon(null, -1);
            return;
        }

        String objText = obj.getCompleteInfo();
        DicomDirObject objParent = obj;

        // Prepends the info of every ancestor, so the text reads from the top of the tree down.
        // For an image the text is patient, study, series, then image, one per line.
        while ((objParent = objParent.parent) != null) {
            String parentText = objParent.getCompleteInfo();
            objText = parentText + "\n" + objText;
        }
        previewText.setText(objText);

        int iconsCount = obj.getIconsCount();

        // The preview starts on the middle icon, rounding up: 5 icons start at 3, 4 icons at 2,
        // and 1 icon at 1.
        if (iconsCount > 0)
            setPreviewIcon(obj, (int) Math.ceil(iconsCount / 2f));
        else
            setPreviewIcon(null, -1);

        if (updateSelection) {
            TreeSelectionModel ts = myTree.getSelectionModel();
            TreePath tp = obj.getTreePath();

            // The paths are compared by reference, so the selection is also reset when an equal
            // path was built separately.
            if (ts.getSelectionPath() != tp)
                ts.setSelectionPath(tp);
        }
    }

    /**
     * OK and Import are enabled only when the selection resolves to at least one series or image,
     * no selected node is a DicomDirContents, and a Lorratec-format structure is used only in
     * stand-alone mode. TMR Lite also requires exactly one selected node for OK.
     */
    private void enableButtons() {
        // Returns while a constructor runs before buildGUI has created the host.
        if (myDisplayer == null)
            return;
        final Vector seriesOrImages = getSelectedSeriesOrImages();
        final List selectedObjects = getSelectedObjects();
        final boolean enabled = seriesOrImages != null && !seriesOrImages.isEmpty()
                && !selectedObjects.isEmpty()
                && !VectorUtilities.atLeastOne(selectedObjects, new Condition() {
            @Override
            public boolean test(Object object) {
                return object instanceof DicomDirContents;
            }
        })
                && (tmr.isStandAlone() || myStructure == null || !(myStructure instanceof DicomDirLorratecStructure));
        // The button changes are posted to the event thread, while the values they use are
        // computed here on the calling thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (tmr.isTmrLite())
                    myDisplayer.getOkButton().setEnabled(enabled && selectedObjects.size() == 1);
                else
                    myDisplayer.getOkButton().setEnabled(enabled);
                if (importButton != null)
                    importButton.setEnabled(enabled);
                if (refreshButton != null)
                    refreshButton.setEnabled(!isLoading);
                if (fileButton != null)
                    fileButton.setEnabled(!isLoading);
            }
        });
    }

    /**
     * The structure maps the selected tree nodes to series or image nodes; with no structure
     * loaded, an empty Vector is returned.
     */
    private Vector getSelectedSeriesOrImages() {
        if (myStructure != null)
            return myStructure.getSelectedSeriesOrImages(getSelectedObjects());
        else
            return new Vector();
    }

    /**
     * Shows icon i of obj, where i is 1-based. Next is disabled at i >= count and Previous at i <=
     * 1: with 4 icons and i = 2 both are enabled and the label reads 2/4. A null obj, or an icon
     * that cannot be produced, resets the index to -1 and hides the preview.
     */
    private void setPreviewIcon(DicomDirObject obj, int i) {
        ImageIcon ic = null;

        if (obj != null) {
            previewIconSource = obj;
            currentImage = i;
            ic = previewIconSource.getIcon((Window) myDisplayer, i);
            if (ic != null) {
                previewIcon.setIcon(ic);
                int iconsCount = obj.getIconsCount();

                if (currentImage >= iconsCount)
                    nextButton.setEnabled(false);
                else
                    nextButton.setEnabled(true);
                if (currentImage <= 1)
                    previousButton.setEnabled(false);
                else
                    previousButton.setEnabled(true);
                imageNumber.setText(i + "/" + iconsCount);
                previewPane.setVisible(true);
            }
        }
        if ((obj == null || ic == null)) {
            currentImage = -1;
            obj = null;
            imageNumber.setText("");
            previewIcon.setIcon(null);
            nextButton.setEnabled(false);
            previousButton.setEnabled(false);
            previewPane.setVisible(false);
        }
    }

    /**
     * Moves one icon forward; setPreviewIcon disables the arrow at the last icon, so the index
     * stays within range.
     */
    private class NextActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            setPreviewIcon(previewIconSource, currentImage + 1);
        }
    }

    private class PreviousActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            setPreviewIcon(previewIconSource, currentImage - 1);
        }
    }

    /**
     * Reloads the current path in the background and prompts only when no path is known. A failure
     * drops the structure and shows the message of the exception.
     */
    private class RefreshListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if ((path == null || path.isEmpty()) && isFileSelectionAllowed)
                path = DicomDirSelectionDialog.choosePath(myOwner, null);
            if (path == null)
                return;
            initStructureInNewThread(myOwner, new IStructureLoadedListener() {
                @Override
                public void onLoadFinished(DicomDirBrowser browser, DicomDirBrowserStructure structure) {
                    browser.onLoadFinished();
                }

                @Override
                public void onLoadFailed(Exception e) {
                    setStructure(null);
                    LorratecDialog.errorDialog(myOwner, Language.translate("Error"), e.getMessage());
                }
            });
        }
    }

    /**
     * The chooser opens at the current path; when it is cancelled the current structure stays
     * loaded.
     */
    private class ChangeFileListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (isFileSelectionAllowed) {
                String newPath = DicomDirSelectionDialog.choosePath(myOwner, path, true);

                if (newPath != null) {
                    path = newPath;
                    initStructureInNewThread(myOwner, new IStructureLoadedListener() {
                        @Override
                        public void onLoadFinished(DicomDirBrowser browser, DicomDirBrowserStructure structure) {
                            browser.onLoadFinished();
                        }

                        @Override
                        public void onLoadFailed(Exception e1) {
                            setStructure(null);
                            LorratecDialog.errorDialog(myOwner, Language.translate("Error"), e1.getMessage());
                        }
                    });
                }
            }
        }
    }

    /**
     * Used by double-click, the popup and the host's OK button through validateInput. It returns
     * false on every path that does not throw, and validateInput passes that value back to the
     * host.
     */
    private boolean openSeries() throws Exception {
        Vector seriesOrImages = getSelectedSeriesOrImages();
        if (seriesOrImages.isEmpty())
            throw new Exception(Language.translate("Please select a valid series."));

        if (myStructure instanceof DicomDirStructure)
            openDicomDirObjects(seriesOrImages, null, null);
        else if (myStructure instanceof DicomDirLorratecStructure)
            openLorratecObjects(seriesOrImages);
        return false;
    }

    /**
     * Resolves the selection, reports an empty one, and picks the save routine from the
     * structure's concrete type.
     */
    private void saveSeriesInDb(boolean closeDialog) {
        Vector seriesOrImages = getSelectedSeriesOrImages();
        if (seriesOrImages.isEmpty()) {
            LorratecDialog.errorDialog(myOwner, Language.translate("Import images"), Language.translate("No series selected. Select a series first"));
            return;
        }
        if (myStructure instanceof DicomDirStructure)
            saveDicomSeriesInDb(seriesOrImages, closeDialog);
        else if (myStructure instanceof DicomDirLorratecStructure)
            saveLorratecSeriesInDb(seriesOrImages, closeDialog);
    }

    /**
     * Groups the files of each selected entry into its own set and then imports them on a
     * background thread. A series for which getFiles returns true is flagged as missing files and
     * contributes no patient. Selecting two different patients stops the save before anything is
     * written.
     */
    private void saveDicomSeriesInDb(Vector seriesOrImages, boolean closeDialog) {
        final List allFilenames = new Vector();
        final Vector fileSets = new Vector();
        boolean filesMissing = false;
        DicomDirPatient p = null;

        for (int j = 0; j < seriesOrImages.size(); j++) {
            Vector filenames = new Vector();
            DicomDirPatient patient = null;
            if (seriesOrImages.elementAt(j) instanceof DicomDirSeries) {
                DicomDirSeries series = (DicomDirSeries) seriesOrImages.elementAt(j);
                if (series.getFiles(filenames))
                    filesMissing = true;
                else {
                    DicomDirStudy study = (DicomDirStudy) series.parent;
                    patient = (DicomDirPatient) study.parent;
                }
            } else if (seriesOrImages.elementAt(j) instanceof DicomDirImage) {
                DicomDirImage image = (DicomDirImage) seriesOrImages.elementAt(j);
                String filePath = image.filePath;

                if (new File(filePath).exists()) {
                    DicomDirSeries series = (DicomDirSeries) image.parent;
                    DicomDirStudy study = (DicomDirStudy) series.parent;
                    patient = (DicomDirPatient) study.parent;
                    filenames.addElement(filePath);
                } else
                    filesMissing = true;
            }
            fileSets.addElement(filenames);
            allFilenames.addAll(filenames);
            // Entries with no patient, such as a missing image file, are skipped in this
            // comparison instead of ending the save.
            if ((p != null) && (patient != null) && !patient.equals(p)) {
                LorratecDialog.errorDialog(myOwner, Language.translate("Error"), Language.translate("More than one patient selected"));
                return;
            }
            if (patient != null)
                p = patient;
        }
        if (filesMissing)
            LorratecDialog.dialog(Language.translate("Warning"), Language.translate("Some files are missing"), Language.translate("OK"), null, myOwner, LorratecDialog.ICON_WARNING);
        if (allFilenames.isEmpty())
            return;
        // The monitor range is 0 to file count minus 1, and both delays are 0, so it appears as
        // soon as it is updated.
        ProgressMonitor progressMonitor = new ProgressMonitor(thisLorratecApplication.getReferenceFrame(), Language.translate("Reading files"), "", 0, allFilenames.size() - 1);

        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        final ProgressMonitorProgressModelAdaptor progressModel = new ProgressMonitorProgressModelAdaptor(progressMonitor);
        final ProgressMonitorCancelAdapter cancelMonitor = new ProgressMonitorCancelAdapter(progressMonitor);

        Runnable run = new Runnable() {

            @Override
            public void run() {
                try {
                    // One sub-model per file set, each created with that set's file count, all
                    // feeding the same monitor.
                    BoundedRangeModelComposition progressComposition = new BoundedRangeModelComposition(progressModel);
                    ProgressModel[] subProgressModels = new ProgressModel[fileSets.size()];

                    for (int i = 0; i < fileSets.size() && !cancelMonitor.isCanceled(); i++) {
                        List filenames = (Vector) fileSets.elementAt(i);

                        subProgressModels[i] = progressComposition.getNewSubprogressModel(filenames.size());
                    }
                    String localDbPath = thisLorratecApplication.getMyDocPath();
                    try {
                        for (int i = 0; i < fileSets.size() && !cancelMonitor.isCanceled(); i++) {
                            Vector filenames = (Vector) fileSets.elementAt(i);
                            if (cancelMonitor.isCanceled())
                                break;

                            DocumentImporter importer = new DocumentImporter();

                            importer.setProgressModel(subProgressModels[i]);
                            // Each set becomes one document; a null result saves nothing but still
                            // marks that set's progress as complete.
                            dm dm = importer.importFiles(filenames, 2);

                            if (dm != null) {
                                if (localDbPath == null) {
                                    LorratecDialog.dialog(Language.translate("Error"), Language.translate("Impossible to save the document(s)") + "\n" + Language.translate("No local directory is specified"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
                                    // Returning here skips the database rebuild below, while the
                                    // finally block still closes the monitor.
                                    return;
                                }
                                dm.saveToDisk(localDbPath, true, false);
                            }
                            subProgressModels[i].setValue(subProgressModels[i].getMaximum());
                        }
                        LorratecDialog.okDialog(Language.translate("Import"), Language.translate("Importation finished successfully"), myOwner, LorratecDialog.ICON_INFORMATION);
                    } catch (IOException e) {
                        LOGGER.error("Problem while saving dicom series in db", e);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                LorratecDialog.errorDialog(myOwner, Language.translate("Disk full"),
                                        Language.translate("An error occured during a disk writing operation.") + "\n" +
                                                Language.translate("Your hard disk is probably full.") +
                                                Language.translate("Clean your disk and if you can't recover enough free space, lower the disk cache size."));
                            }
                        });
                    }
                    // Runs after the loop also when an IOException was caught, so the reference
                    // browser reflects whatever was saved.
                    BrowserInterface bi = ViewerManager.getReferenceBrowser();

                    if (bi != null)
                        bi.rebuildLocalDatabase(localDbPath);
                } catch (RuntimeException e) {
                    LOGGER.error("Problem while saving dicom series in db", e);
                    LorratecDialog.errorDialog(Language.translate("Import"), myOwner);
                } finally {
                    progressMonitor.close();
                }
            }
        };
        Thread t = new Thread(run, "Save to local DB");
        t.start();
        // The dialog closes right after the thread starts and does not wait for the import.
        if (closeDialog && myDisplayer instanceof DicomDirDialog)
            ((DicomDirDialog) myDisplayer).closeDialog();
    }

    /**
     * Opens every series found under the given folder, choosing DICOM or Lorratec handling by
     * structure type.
     */
    public boolean openSeries(File folder) {
        Vector seriesList = myStructure.getSeriesOfDirectory(folder);

        if (myStructure instanceof DicomDirStructure)
            return openDicomDirObjects(seriesList, null, null);
        else
            return openLorratecObjects(seriesList);
    }

    /**
     * Collects files per selected entry and opens each set in its own viewer. The modality, class
     * UID and patient come from the last entry whose files were found. The method returns false
     * when no file, modality or patient results, and true as soon as opening has been started.
     */
    private boolean openDicomDirObjects(Vector seriesList, final BoundedRangeModel progressModel, final ICancelMonitor cancelMonitor) {
        if (seriesList.isEmpty())
            LOGGER.info("DicomDirBrowser: no series to open");

        final Vector allFilenames = new Vector();
        final Vector fileSets = new Vector();
        boolean filesMissing = false;
        String modality = null;
        String classUid = null;
        DicomDirPatient p = null;
        boolean onlyImages = true;

        for (int j = 0; j < seriesList.size(); j++) {
            Vector filenames = new Vector();
            if (seriesList.elementAt(j) instanceof DicomDirSeries) {
                onlyImages = false;
                DicomDirSeries series = (DicomDirSeries) seriesList.elementAt(j);
                if (series.getFiles(filenames))
                    filesMissing = true;
                else {
                    modality = series.modality;
                    classUid = series.classUid;
                    DicomDirObject study = series.parent;
                    p = (DicomDirPatient) study.parent;
                }
            } else if (seriesList.elementAt(j) instanceof DicomDirImage) {
                DicomDirImage image = (DicomDirImage) seriesList.elementAt(j);
                String filePath = image.filePath;

                if (new File(filePath).exists()) {
                    DicomDirSeries series = (DicomDirSeries) image.parent;
                    modality = series.modality;
                    classUid = series.classUid;
                    DicomDirObject study = series.parent;
                    p = (DicomDirPatient) study.parent;
                    filenames.addElement(filePath);
                } else {
                    filesMissing = true;
                }
            }
            fileSets.addElement(filenames);
            allFilenames.addAll(filenames);
        }
        if (filesMissing)
            LorratecDialog.dialog(Language.translate("Warning"), Language.translate("Some files are missing"), Language.translate("OK"), null, myOwner, LorratecDialog.ICON_WARNING);

        // When only image nodes were chosen, all files merge into one set and open as a single
        // study: three images give one set of three, not three sets of one.
        if (onlyImages) {
            fileSets.clear();
            fileSets.add(allFilenames);
        }

        if (allFilenames.isEmpty() || modality == null || p == null)
            return false;

        final Patient patient = new Patient(p.name, p.personIdentifiers, null);
        final String finalModality = modality;
        final String finalClassUid = classUid;
        Runnable run = new Runnable() {
            @Override
            public synchronized void run() {
                int errorCount = 0;

                for (int i = 0; i < fileSets.size() && (cancelMonitor == null || !cancelMonitor.isCanceled()); i++) {
                    Vector filenames = (Vector) fileSets.elementAt(i);
                    String layersPath = null;

                    if (!tmr.isTmrLite()) {
                        // The layers path is the structure path when it is a directory, or the
                        // folder that holds the DICOMDIR file. Without a structure path the
                        // nearest common parent of the files is used.
                        if (myStructure != null && myStructure.getPath() != null) {
                            if (new File(myStructure.getPath()).isDirectory())
                                layersPath = myStructure.getPath();
                            else
                                layersPath = new File(myStructure.getPath()).getParent();
                        } else
                            layersPath = getCommonFather(filenames);

                        if ((layersPath == null) || layersPath.isEmpty())
                            layersPath = new File(myStructure.getPath()).getParent();
                    }
                    // openFiles returns null on failure; failures are counted and reported once
                    // after every set has been tried.
                    if (openFiles(filenames, patient, finalModality, finalClassUid, layersPath, true, myStructure.getImageInstanceLoader(), progressModel, cancelMonitor) == null)
                        errorCount++;
                }
                if (errorCount > 0)
                    LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("DICOM files opening error(s)"), Language.translateMessage("{0} error(s) occurred at DICOM files opening.", errorCount));
                if (fileSets.size() > 1)
                    arrangeWindows();
            }

        };
        // With no progress model the work runs on a new thread; when a caller such as
        // openInstances supplies one, it runs on the caller's thread.
        if (progressModel == null) {
            Thread t;

            t = new Thread(run, "OpenDicomDirObjects");
            t.start();
        } else
            run.run();
        return true;
    }

    /**
     * Walks the first file's parent upward until every other file's parent starts with it.
     * Example: /cd/A/1/f1 and /cd/A/2/f2 start from /cd/A/1, which climbs to /cd/A. An empty list,
     * or any throwable, gives null.
     */
    private String getCommonFather(Vector filenames) {
        try {
            if (filenames.isEmpty())
                return null;

            String common = new File((String) filenames.elementAt(0)).getParent();
            for (int i = 1; i < filenames.size(); i++) {
                String father = new File((String) filenames.elementAt(i)).getParent();

                while (!father.startsWith(common) && common != null && !common.isEmpty())
                    common = new File(common).getParent();
            }
            return common;
        } catch (Throwable e) {
            LOGGER.error("Problem while getting common father", e);
            return null;
        }
    }

    /**
     * Returns null when DocumentCreator fails; the error is logged.
     */
    private static dm createDm() {
        try {
            return new DocumentCreator().createANewDocument();
        } catch (Exception e) {
            LOGGER.error("Problem while creating a dm", e);
            return null;
        }
    }

    /**
     * Copies identity fields from ref onto ds: an id of 123 gives 123.1. The acquisition date
     * comes from the study date of the first loaded image, so it is set only once the data holds
     * images; a missing tag is logged and skipped.
     */
    private static void setDicomStudyProperties(dicomStudy ds, dm ref) {
        try {
            ds.setId(ref.getId() + ".1");
            ds.setCreator(ref.getCreator());
            ds.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
            ds.setName("TMRHE created element ...");
            ds.setDescription("Manually generated");

            if (ds.data != null && (!ds.data.isEmpty()))
                try {
                    ds.setAcquisitionDate(util_2.getCalendarFromString(ds.data.get(0).getDicomHeader().findATLV(0x00080020).toDate().trim(), 0));
                } catch (NullPointerException e) {
                    LOGGER.error("StudyDate not defined in dicom header of the first image...", e);
                }
            ds.setCreationDate(Calendar.getInstance());
        } catch (Exception e) {
            LOGGER.error("Fill the element", e);
        }
    }

    /**
     * Opens files by one of three routes. When every file is an ultrasound video, a video window
     * is opened on the first file. An image modality, except for one class UID, builds a
     * dicomStudy. Every other case builds an ElObjects. A null return means the open failed.
     */
    public static ElMM openFiles(Vector<String> filePaths, Patient patient, String modality, String classUid, String layersPath, boolean visualise, ImageInstanceLoader imageInstanceLoader, BoundedRangeModel progressModel, ICancelMonitor cancelMonitor) {
        // The emptiness check comes first because isUSVideoFiles returns true for an empty list.
        if (!filePaths.isEmpty() && isUSVideoFiles(filePaths)) {
            dicomStudy ds = createShortDicomStudy(patient, modality, createDm());
            ds.setVideoFilePath(filePaths.get(0));
            ImageWindowParam p = ImageWindowParam.findDefaultParameters(ds, 1);
            p.setMatrixDimension(new Dimension(1, 1));
            DisplayedStudy displayedDS = new DisplayedStudy(ds, p);
            VideoImageWindow viw = new VideoImageWindow(displayedDS, false);
            viw.setFiles(filePaths);
            viw.setDecompressionFinished();
            return ds;
        }
        dm ref = createDm();
        ElMM createdElMM = null;

        boolean hasImage = !DicomUtilities.isNonImageModality(modality);
        if (hasImage && !"1.2.840.10008.5.1.4.1.1.104.1".equals(classUid)) {
            createdElMM = createDicomStudyFromFiles(filePaths, patient, modality, layersPath, visualise, ref, progressModel, cancelMonitor);
        } else
            createdElMM = createElObjects(ref, filePaths, patient, modality, layersPath, visualise, imageInstanceLoader, progressModel, cancelMonitor);
        return createdElMM;
    }

    /**
     * Accepts File or String entries and returns false at the first file that is not an ultrasound
     * video or cannot be found, so true means every file qualified.
     */
    private static boolean isUSVideoFiles(List filePaths) {
        for (Object file : filePaths) {
            String filePath;
            if (file instanceof File)
                filePath = ((File) file).getPath();
            else
                filePath = (String) file;
            RandomAccessFile raf = null;

            try {
                raf = new SentinelRandomAccessFile(filePath, "r");
                if (!DicomUtilities.isUSVideo(DicomFileDescriptor.build(raf))) {
                    DicomUtilities.isUSVideo(DicomFileDescriptor.build(raf));
                    return false;
                }
            } catch (FileNotFoundException e) {
                LOGGER.error("File not found", e);
                return false;
            } finally {
                try {
                    if (raf != null)
                        raf.close();
                } catch (Exception e) {
                    LOGGER.error("Problem while closing file", e);
                }
            }
        }
        return true;
    }


    /**
     * Builds a minimal study, registers it in ref and links it back, then sets modality and
     * patient only when they are non-null.
     */
    public static dicomStudy createShortDicomStudy(Patient patient, String modality, dm ref) {
        dicomStudy ds = new dicomStudy();
        setDicomStudyProperties(ds, ref);
        ds.setDmRef(ref);
        ref.addElement(ds);
        if (modality != null)
            ds.setModality(modality);
        if (patient != null)
            ds.setPatient(patient);
        return ds;
    }

    /**
     * Reads every file to count frames and find video content, then loads all files into ds. A
     * cancel before loading, or a read failure, returns null.
     */
    private static dicomStudy createDicomStudyFromFiles(Vector files, Patient patient, String modality, String layersPath, boolean visualise, dm ref, BoundedRangeModel progressModel, ICancelMonitor cancelMonitor) {
        dicomStudy ds = createShortDicomStudy(patient, modality, ref);
        String[] filename = new String[files.size()];
        ProgressMonitor pm = null;

        // Without a caller's model, a monitor of its own is created and becomes both progress
        // model and cancel source.
        if (progressModel == null) {
            pm = new ProgressMonitor(thisLorratecApplication.getReferenceFrame(), Language.translate("Reading files"), "", 0, files.size() - 1);
            pm.setMillisToDecideToPopup(0);
            pm.setMillisToPopup(0);
            progressModel = new ProgressMonitorBoundedRangeAdaptor(pm);
            cancelMonitor = new ProgressMonitorCancelAdapter(pm);
        }
        dicomFileManager dfm;
        String file;
        int nbSlices = 0;
        for (int i = 0; i < filename.length; i++) {
            if (cancelMonitor != null && cancelMonitor.isCanceled())
                return null;
            if (files.elementAt(i) instanceof File)
                file = ((File) files.elementAt(i)).getAbsolutePath();
            else
                file = (String) files.elementAt(i);
            filename[i] = file;
            dfm = new dicomFileManager(filename[i], false);
            if (dfm.isValid()) {
                nbSlices += dfm.getNumberOfInternalFrames();
                // A video header switches the study to MPEG interpretation, opens the file in an
                // external player and turns off visualisation for the rest of the run.
                if (DicomUtilities.isVideoHeader(dfm.getDicomHeader())) {
                    ds.setPhotometricInterpretation(PhotometricInterpretation.DICOM_MPEG_PHOTOMETRIC_INTERPRETATION);
                    ds.setVideoFilePath(file);
                    VideoPlayingTools.openExternalVideo(null, file);
                    visualise = false;
                }
                // This runs for each valid file, so the last valid file's date wins until
                // setDicomStudyProperties below replaces it with the first image's study date,
                // when that date is present.
                ds.setAcquisitionDate((Calendar) dicomHeader.getTlvValue(0x00080020, dfm.getDicomHeader()));
            }
            if (progressModel != null)
                progressModel.setValue((progressModel.getMaximum() - progressModel.getMinimum()) * i / filename.length);
        }
        ds.setNbSlices(nbSlices);
        ds.fillBlankPicture();
        dicomWindowSpy myDicomSpy = null;
        DicomImageLoader dicomImageLoader = new CreateADocument.myDicomImageLoader(null, myDicomSpy);

        if (!ds.readDicomFiles(filename, false, dicomImageLoader, true)) {
            if (pm != null)
                pm.close();
            return null;
        }
        if (visualise) {
            myDicomSpy = new dicomWindowSpy(ds, null, true);
            myDicomSpy.setLayersPath(thisLorratecApplication.getProperties("fileDBPath"));
        }
        // The slice count summed from the frames above is replaced by the number of entries
        // actually loaded.
        ds.setNbSlices(ds.data.size());
        // Repeated here because the first call happened before any image was loaded, when the date
        // could not yet be read.
        setDicomStudyProperties(ds, ref);
        if (myDicomSpy != null)
            myDicomSpy.finish();
        if (progressModel != null)
            progressModel.setValue(progressModel.getMaximum());
        if (pm != null)
            pm.close();
        ref.setState(1);
        return ds;
    }

    /**
     * Used for non-image modalities and for the excluded class UID. Without a given loader, a
     * file-based loader on layersPath is used. Only the first created ElObjects is returned, or
     * null when none is created or instantiation fails.
     */
    private static ElObjects createElObjects(dm ref, List filenames, Patient patient, String modality, String layersPath, boolean visualise, ImageInstanceLoader imageInstanceLoader, BoundedRangeModel progressModel, ICancelMonitor cancelMonitor) {
        try {
            if (imageInstanceLoader == null)
                imageInstanceLoader = new FileImageInstanceLoader(layersPath);
            Vector files = VectorUtilities.transform(filenames, new Operation() {
                @Override
                public Object perform(Object object) {
                    if (object instanceof File)
                        return object;
                    else
                        return new File((String) object);
                }
            });
            Vector elObjects = ElObjects.createFromDicomFiles(ref, files, visualise, "TMRHE Imported", "Imported element", imageInstanceLoader, progressModel, cancelMonitor);

            if (elObjects.isEmpty())
                return null;
            else
                return (ElObjects) elObjects.firstElement();
        } catch (DicomInstantiationException e) {
            LOGGER.error("Problem while creating El objects", e);
            return null;
        }
    }

    /**
     * The BrowserInterface members from here to rebuildLocalDatabase have no behavior in this
     * browser, except arrangeWindows: those returning boolean return false and the rest do
     * nothing.
     */
    @Override
    public boolean documentForward(DocMM doc, JFrame frame) {
        return false;
    }

    @Override
    public boolean documentDelete(DocMM doc) {
        return false;
    }

    @Override
    public void doNetworkClose(boolean interactive) {
    }

    @Override
    public void documentNextOpen(Viewer theCallingViewer, String elId) {
    }

    @Override
    public void documentPreviousOpen(Viewer theCallingViewer, String elId) {
    }

    @Override
    public void documentNextStudyOpen(Viewer theCallingViewer, String elId) {
    }

    @Override
    public void documentPreviousStudyOpen(Viewer theCallingViewer, String elId) {
    }

    @Override
    public void documentNextPatientOpen(Viewer theCallingViewer, String elId) {
    }

    @Override
    public void documentPreviousPatientOpen(Viewer theCallingViewer, String elId) {
    }

    /**
     * Called after more than one file set is opened, to lay out the new viewer windows.
     */
    @Override
    public void arrangeWindows() {
        BorneGUI.arrangeWindows(null);
    }

    @Override
    public void updateGuiFromParameters() {
    }
 
    @Override
    public void setTitleValues(String applicationName, String connectionString, String workingMode) {
    }


    @Override
    public boolean doDocumentUpdateReportStatus(int newStatus, List docMMs, JFrame frame, LabelList labels, boolean silent) {
        return false;
    }

    @Override
    public boolean doDocumentUpdateReportStatus(int newStatus, List<DocMM> docMMs, JFrame frame, LabelList labels, boolean silent, boolean fromReportAndExit, boolean updateComment) {
        return false;
    }

 
    @Override
    public boolean doDocumentUpdateReportStatus(int newStatus, List docMMs, String comment, ReportDoctor doctor, PathologyInformation pathology, LabelList labels, boolean silent) {
        return false;
    }

 

    @Override
    public boolean doDocumentTrySaveReportComment(List<DocMM> docMMs, JFrame frame) {
        return false;
    }

 

    @Override
    public void doDocumentOpen(List<DocMM> docMMs, boolean notify, HangingProtocolData hp, ViewerType viewrType, String layout, DMManager.DocumentLoadedCallback documentLoadedCallback, List<ImageWindowParam> iwps, boolean viewerMustBeLastUserNavigated) {
    }

 
    @Override
    public void doDocumentOpen(List<DocMM> docMMs, boolean notify, HangingProtocolData hp, ViewerType viewrType, String layout, DMManager.DocumentLoadedCallback callback, List<ImageWindowParam> iwps) {
    }

 
    @Override
    public void doDocumentOpen(String elId, boolean notify, HangingProtocolData hp, ImageWindowParam iwp, ViewerType viewrType, String layout, DMManager.DocumentLoadedCallback documentLoadedCallback, boolean viewerMustBeLastUserActive) {
    }

 

    @Override
    public void doDocumentOpen(String elId, boolean notify, HangingProtocolData hp, ImageWindowParam iwp, ViewerType viewrType, String layout, DMManager.DocumentLoadedCallback callback) {
    }

 
    @Override
    public void rebuildLocalDatabase(String path) {
    }

    /**
     * Modal host used when an owner frame is given; its OK button opens the selection.
     */
    private final class DicomDirDialog extends AbstractDialogOld {

        private DicomDirDialog(Frame owner, String title, String okButtonName) {
            super(owner, title, okButtonName);
            buildMainPane();
            getCancelButton().setText(Language.translate("Close"));
        }

        @Override
        protected boolean validateInput() throws Exception {
            // When a commander not started through a socket is present, the shared ImportRough
            // flag is set before opening.
            if (myTMRCommander != null && !myTMRCommander.haveIBeenStartedViaSocket())
                ImportRough.alreadyRefusedConnection = true;
            return openSeries();
        }

        @Override
        protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
            addButtons(buttonsPanel);
        }

        /**
         * In that same commander case, closing the dialog also exits the program; in every case
         * the loaded structure is released.
         */
        @Override
        protected void closeDialog() {
            super.closeDialog();
            if (myTMRCommander != null && !myTMRCommander.haveIBeenStartedViaSocket())
                myTMRCommander.exitProgram();
            cleanMemory();
        }

    }

    /**
     * Standalone host used without an owner frame. Its background loop reads myStructure's path
     * every 3 seconds.
     */
    public final class DicomDirFrame extends AbstractFrame implements MinimizedEntity.ITmrRestoreCompanion, Runnable {
        private boolean close = false;

        private DicomDirFrame(String title, String okButtonName) {
            super(title, okButtonName);
            // Watches the DICOMDIR and closes the application once it no longer exists
            Thread t = new Thread(this, "DicomDirFrame close test");
            t.start();

            buildMainPane();
        }

        @Override
        protected boolean validateInput() throws Exception {
            return openSeries();
        }

        @Override
        protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
            addButtons(buttonsPanel);
        }

        /**
         * Minimizes through MinimizedEntity when an instance exists, otherwise exits the
         * application; the structure is released in both cases.
         */
        @Override
        protected void onClose() {
            MinimizedEntity restore = MinimizedEntity.getInstance();
            if (restore != null)
                restore.setMinimized(true);
            else
                ExitDoor.exit(ExitCode.WINDOW_CLOSED.getExitCode(), getClass().getName(), null, "Window was closed");
            cleanMemory();
        }

        @Override
        public void closeApplication() {
            ExitDoor.exit(ExitCode.WINDOW_CLOSED.getExitCode(), getClass().getName(), null, "Window was closed");
        }

        @Override
        public void run() {
            try {
                // stop only sets the flag, so the loop ends after its current 3-second sleep; a
                // vanished path exits the whole application.
                while (!close) {
                    Thread.sleep(3000);
                    File dicomDir = new File(myStructure.getPath());
                    if (!dicomDir.exists()) {
                        LOGGER.info("DicomDir not found, closing application :" + dicomDir.getAbsolutePath());
                        closeApplication();
                    }
                }
            } catch (InterruptedException e) {
                LOGGER.error("Problem while sleeping...", e);
            }
        }

        public void stop() {
            close = true;
        }

        @Override
        public void pack() {
            super.pack();
            setSize(650, 500);
        }
    }

    public Window getDisplay() {
        return (Window) myDisplayer;
    }

    /**
     * Returns the last component of each selected path; with nothing selected the selection model
     * returns null and the result is empty.
     */
    private Vector getSelectedObjects() {
        Vector result = new Vector();
        TreePath[] selectionPaths = myTree.getSelectionModel().getSelectionPaths();

        for (int i = 0; (selectionPaths != null) && (i < selectionPaths.length); i++)
            result.addElement(selectionPaths[i].getLastPathComponent());
        return result;
    }

    /**
     * Replaces the loader that initStructure installed, so a structure must already be loaded.
     */
    public void setImageInstanceLoader(ImageInstanceLoader imageInstanceLoader) {
        myStructure.setImageInstanceLoader(imageInstanceLoader);
    }

    /**
     * Maps instance UIDs to image nodes and opens them. Because a progress model is supplied,
     * openDicomDirObjects runs them on the caller's thread. Structures of any other type return
     * false.
     */
    public boolean openInstances(List instances, BoundedRangeModel progressModel, final ICancelMonitor cancelMonitor) {
        if (myStructure instanceof DicomDirStructure) {
            DicomDirStructure struct = (DicomDirStructure) myStructure;
            Vector instanceList = struct.getImagesOfInstanceUids(instances);
            return openDicomDirObjects(instanceList, progressModel, cancelMonitor);
        } else
            return false;
    }

    /**
     * Sends the selection to a destination on a worker thread. The steps are: choose the
     * destination, resolve the selection, collect files, optionally confirm demographics, build
     * header overrides, then start DicomStore. Any exception drops the structure and shows its
     * message, while an interruption ends the import with no message.
     */
    private void dicomSendSeries(final boolean closeDialog) {
        final LorratecProgressMonitor monitor = new LorratecProgressMonitor(owner, Language.translate("Import"));
        monitor.startProgress();
        monitor.setNote(Language.translate("Import in progress"));
        monitor.setVisible(true);

        SwingWorker<Object> worker = new SwingWorker<Object>() {

            @Override
            public Object construct() {
                boolean closeDialogTemp = closeDialog;
                DicomSendPresetManager dicomSendPresetManager = DicomSendPresetManager.getPresetManager();
                try {
                    List<DicomDestinationDescription> defaultDicomDestinationsForImport = dicomSendPresetManager.getDefaultDicomDestinationsForImport(DicomDestinationType.CD);
                    DicomSendInfo dicomSendInfo = dicomSendPresetManager.askDefaultDicomDestination(defaultDicomDestinationsForImport);
                    if (dicomSendInfo == null) {
                        LorratecDialog.errorDialog(myOwner, Language.translate("Import images"), Language.translate("Can't find the default DICOM Destination"));
                        return null;
                    }
                    Vector selectedSeriesOrImages = getSelectedSeriesOrImages();
                    if (selectedSeriesOrImages.isEmpty()) {
                        LorratecDialog.errorDialog(myOwner, Language.translate("Import images"), Language.translate("No series selected. Select a series first"));
                        return null;
                    }
                    ChangeDemographicsDialog dialog = new ChangeDemographicsDialog(myOwner);
                    dialog.setDisplayedProperties(new int[]{0, 1, 2, 10, 3});
                    dialog.setAllowImportingAccessionNumber(false);
                    dialog.setPropertiesRequired(1, false);
                    DicomDirSeries firstSerie;
                    // The first selected entry's series gives the patient and study that prefill
                    // the dialog.
                    if (selectedSeriesOrImages.firstElement() instanceof DicomDirImage) {
                        DicomDirImage image = (DicomDirImage) selectedSeriesOrImages.firstElement();
                        firstSerie = (DicomDirSeries) image.parent;
                    } else if (selectedSeriesOrImages.firstElement() instanceof DicomDirSeries) {
                        firstSerie = (DicomDirSeries) selectedSeriesOrImages.firstElement();
                    } else {
                        LOGGER.error("Invalid object selected:" + selectedSeriesOrImages.firstElement());
                        return null;
                    }
                    Vector<String> filenames = new Vector<>();
                    boolean filesMissing = false;
                    // Image nodes add their file only if it exists; series nodes add through
                    // getFiles, whose true result marks missing files.
                    for (int i = 0; i < selectedSeriesOrImages.size(); i++) {
                        if (selectedSeriesOrImages.elementAt(i) instanceof DicomDirImage) {
                            String imagePath = ((DicomDirImage) selectedSeriesOrImages.elementAt(i)).filePath;
                            if (new File(imagePath).exists())
                                filenames.addElement(imagePath);
                            else
                                filesMissing = true;
                            continue;
                        }
                        DicomDirSeries serie = (DicomDirSeries) selectedSeriesOrImages.elementAt(i);
                        if (serie.getFiles(filenames))
                            filesMissing = true;
                    }

                    if (filesMissing)
                        LorratecDialog.dialog(Language.translate("Warning"), Language.translate("Some files are missing"), Language.translate("OK"), null, myOwner, LorratecDialog.ICON_WARNING);

                    dicomHeader dicomHeaderModifications = null;
                    // Only the first collected file is checked for date tags and, when needed, for
                    // birth date and sex.
                    dicomFileManager dicomFileManager = new dicomFileManager(filenames.get(0), false);
                    dicomFileManager.getDicomHeader().getTLVString(0x00100030);
                    boolean noDateTags = true;
                    for (int dateTag : dateTags) {
                        if (StringUtils.isNotEmpty(dicomFileManager.getDicomHeader().getTLVString(dateTag))) {
                            noDateTags = false;
                            break;
                        }
                    }
                    if (noDateTags) {
                        //Study date not specified in dicom header / need  to ask the user
                        dialog.setAdditionalDisplayedProperties(new int[]{6});
                        dialog.setStudydate("10000101"); //Most ancient date
                    }

                    // Unless the property turns it off, demographics come from the worklist when
                    // one with a patient was loaded, or from the DICOMDIR patient otherwise.
                    if (thisLorratecApplication.getBooleanProperty("displayPatientChangeDialogForCDImport", true)) {
                        DicomDirStudy study = (DicomDirStudy) firstSerie.parent;
                        DicomDirPatient p = (DicomDirPatient) study.parent;
                        PersonIdentifiers personIdentifiers = p.personIdentifiers;
                        if (worklist != null && worklist.getpatient() != null) {
                            personIdentifiers = PersonIdentifiers.mergeWithWkObjectPersonIdentifiers(worklist.getPersonIdentifiers(), p.personIdentifiers);
                            dialog.setPatientName(worklist.getpatient().getName());
                            dialog.setPersonIdentifiers(personIdentifiers);
                            dialog.setPatientId(worklist.getpatient().getPrimaryIdentifierValue());
                            dialog.setStudyId(worklist.getAccessionNumber());
                            dialog.setPatientBirthdate(worklist.getPatientBirthdate());
                            dialog.setPatientSex(worklist.getPatientSex());
                            LOGGER.info("IMPORT_CD: patient: {} worklist is found", worklist.getpatient().getName());
                        } else {
                            boolean isPatientKnownForTooltip = false;
                            dialog.setPatientName(p.name);
                            dialog.setPersonIdentifiers(p.personIdentifiers);
                            PersonIdentifier localIdentifier = p.personIdentifiers.getLocalIdentifier();
                            if (localIdentifier != null) {
                                LOGGER.info("IMPORT_CD: patient: {} and patientID ({}) with the local issuer is found", p.name, localIdentifier.getValue());
                                dialog.setPatientIdWithTooltips(localIdentifier.getValue(), Language.translate("<html>The patient is already known to PACS<br>Please do not change it</html>"));
                            } else {
                                LOGGER.info("IMPORT_CD: patient: {} does not have any local issuer", p.name);
                                dialog.setPatientIdTooltips(Language.translate("<html>The patient is not known to PACS<br>Please enter a patientID if known (otherwise a temporary patientID will be assigned)</html>"));
                            }
                            // Birth date and sex come from the DICOMDIR patient only when both are
                            // present; otherwise both are read from the first file's header.
                            if (StringUtils.isNotEmpty(p.birthdate) && StringUtils.isNotEmpty(p.gender)) {
                                dialog.setPatientBirthdate(p.birthdate);
                                dialog.setPatientSex(Person.PersonSex.getSexFromDicomEquivalent(p.gender));
                            } else {
                                try {
                                    dicomFileManager fm = new dicomFileManager(filenames.get(0), false);
                                    String birthDate = fm.getDicomHeader().getTLVString(0x00100030);
                                    String sex = fm.getDicomHeader().getTLVString(0x00100040);
                                    dialog.setPatientBirthdate(birthDate);
                                    dialog.setPatientSex(Person.PersonSex.getSexFromDicomEquivalent(sex));
                                } catch (Exception e) {
                                    LOGGER.error("Problem while reading patient birthday and gender from images", e);
                                }
                            }
                        }
                        dialog.setWorklistModality(firstSerie.modality);
                        dialog.setWorklistStudyDate(util_2.getDicomStringFromDateCalendar(study.date, 0));
                        PersonIdentifiers personIdentifiersFromDialog = dialog.getPersonIdentifiers();

                        // With a patient ID in the dialog, a temporary or local primary is kept,
                        // and a temporary one not starting with TmId gets the local issuer. A
                        // primary with another issuer is moved to the other IDs, and other IDs
                        // with the local issuer are removed. In each case the primary becomes a
                        // new local PRIMARY identifier carrying the dialog's ID.
                        if (StringUtils.isNotEmpty(dialog.getPatientId())) {
                            if (personIdentifiersFromDialog.getPrimaryIdentifier().isTemporary() || personIdentifiersFromDialog.getPrimaryIdentifier().isLocal()) {
                                if (personIdentifiersFromDialog.getPrimaryIdentifier().isTemporary() && !personIdentifiersFromDialog.getPrimaryValue().startsWith("TmId"))
                                    personIdentifiersFromDialog.getPrimaryIdentifier().setIssuer(IssuerManager.getInstance().getLocal());
                            } else {
                                PersonIdentifier otherPatientIdWithLocalIssuer = personIdentifiers.findOtherPatientIdWithIssuer(IssuerManager.getInstance().getLocal());
                                personIdentifiersFromDialog.removeOtherIdentifiersByIssuer(otherPatientIdWithLocalIssuer.getIssuerObject());
                                personIdentifiersFromDialog.addOtherPatientIdWithoutModification(personIdentifiersFromDialog.getPrimaryIdentifier());
                            }
                            PersonIdentifier patientId = new PersonIdentifier(IdType.PRIMARY, dialog.getPatientId(), IssuerManager.getInstance().getLocal());
                            personIdentifiers = personIdentifiersFromDialog;
                            personIdentifiers.setPrimaryIdentifier(patientId);
                        }
                        dialog.setPersonIdentifiers(personIdentifiers);
                        // The progress monitor is removed before the modal demographics dialog
                        // appears; cancelling that dialog ends the import.
                        monitor.stopProgress();
                        monitor.dispose();

                        dialog.setVisible(true);
                        if (dialog.isCancelResult())
                            return null;

                        //Update values according to the dialogbox
                        personIdentifiers = dialog.getPersonIdentifiers();
                        String patientName = dialog.getPatientName();
                        String studyId = dialog.getAccessionNumber();
                        String refPhy = null;
                        String studyDate = "";
                        // The dialog's study date is used only when the header had none of the
                        // date tags.
                        if (noDateTags)
                            studyDate = dialog.getStudyDate();
                        String patientId = dialog.getPatientId();
                        // The referring physician is the worklist's first entry, and only when it
                        // is not blank.
                        if (worklist != null && worklist.getReferringPhysicians() != null && !worklist.getReferringPhysicians().isEmpty()) {
                            String value = worklist.getReferringPhysicians().get(0);

                            if (value != null && !value.trim().isEmpty())
                                refPhy = value;
                        }

                        List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.VerifId");
                        if (ext != null && !ext.isEmpty()) {
                            WkObject wko = new WkObject();
                            wko.setPatientName(patientName);
                            if (worklist != null && worklist.getpatient() != null) {
                                wko.setPatientBirthdate(worklist.getpatient().getBirthDate());
                                wko.setPersonIdentifiers(worklist.getPersonIdentifiers());
                            }
                            wko.setPersonIdentifiers(personIdentifiers);
                            wko.setAccessionNumber(studyId);
                            WkObject received = null;
                            // Each extension receives the same object; received keeps the result
                            // of the last call that returned normally. A null result aborts the
                            // import.
                            for (int i = 0; i < ext.size(); i++)
                                try {
                                    received = (WkObject) ext.get(i).execute(wko);
                                } catch (Throwable e) {
                                    LOGGER.error("Looking for data about [" + wko + "]", e);
                                }
                            if (received == null)
                                return null;
                            else {
                                patientName = received.getPatientName();
                                personIdentifiers = received.getPersonIdentifiers();
                                studyId = received.getAccessionNumber();
                            }
                        }

                        if (!filenames.isEmpty()) {
                            //Create a version of the header to modify the infos on the fly without modifying the original dicom file
                            dicomHeaderModifications = new dicomHeader();
                            dicomHeaderModifications.addTextTLV(0x00100010, patientName);
                            // A non-empty patient ID becomes the local primary identifier, and a
                            // primary with another issuer is kept as an other ID first. Without an
                            // ID, a primary that has no issuer receives the local one.
                            if (StringUtils.isNotEmpty(patientId)) {
                                if (personIdentifiers.getPrimaryIdentifier() == null)
                                    personIdentifiers.setPrimaryIdentifier(new PersonIdentifier());
                                else if (personIdentifiers.getPrimaryIdentifier().hasIssuer() && !personIdentifiers.getPrimaryIdentifier().isLocal())
                                    personIdentifiers.addOtherPatientIdWithoutModification(personIdentifiers.getPrimaryIdentifier());
                                personIdentifiers.getPrimaryIdentifier().setValue(patientId);
                                personIdentifiers.getPrimaryIdentifier().setIssuer(IssuerManager.getInstance().getLocal());
                            } else if (personIdentifiers.getPrimaryIdentifier() != null && !personIdentifiers.getPrimaryIdentifier().hasIssuer())
                                personIdentifiers.getPrimaryIdentifier().setIssuer(IssuerManager.getInstance().getLocal());
                            dicomHeaderModifications.writePersonIdentifiers(personIdentifiers);
                            dicomHeaderModifications.addTextTLV(0x00080050, studyId);
                            if (noDateTags)
                                dicomHeaderModifications.modifyTLV(0x00080020, studyDate);
                            if (refPhy != null)
                                dicomHeaderModifications.addTextTLV(0x00080090, refPhy);
                            dicomHeaderModifications.addTextTLV(0x00100030, dialog.getPatientBirthdate());
                            dicomHeaderModifications.addTextTLV(0x00100040, dialog.getPatientSex().getDicomEquivalent());
                        }
                    }

                    if (dicomSendInfo.getName() != null && dicomSendInfo.getIp() != null && dicomSendInfo.getPort() != null)
                        LOGGER.info("Importing to destination:" + dicomSendInfo.getName() + "(" + dicomSendInfo.getIp() + "," + dicomSendInfo.getPort() + ")");

                    if (!filenames.isEmpty()) {
                        ProgressModel progressModel = null;

                        //If called by EPR then the importation should not close the Importation dialog
                        if (myTMRCommander != null && !myTMRCommander.haveIBeenStartedViaSocket())
                            closeDialogTemp = false;
                        else {
                            progressModel = new TimeRemainingProgressModel(new FilteredChangeListenerProgressModel(new DefaultProgressModel()));
                            progressModel.setCancelable(true);
                            progressModel.setMessage(Language.translate("Initializing"));
                            ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getProgressBalloonStack().addProgress(progressModel, Language.translate("Sending DICOM documents..."));
                        }
                        // The structure's flag for instance UIDs shared across series is passed
                        // along with the files, the destination and the header overrides.
                        DicomStore ds = new DicomStore(filenames, dicomSendInfo, dicomHeaderModifications, progressModel, (DicomDirDialog) myDisplayer, myStructure.isThereAnInstanceUidSharedAmongDifferentSeries());
                        ds.start();
                        if (closeDialogTemp) {
                            ((DicomDirDialog) myDisplayer).closeDialog();
                            return null;
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupted: the import is abandoned silently
                } catch (Exception e) {
                    setStructure(null);
                    LOGGER.error("Problem while sending series", e);
                    LorratecDialog.errorDialog(myOwner, Language.translate("Error"), e.getMessage());
                }
                return null;
            }

            // Runs after construct returns, on early returns as well, so the monitor is stopped
            // even when the dialog path never reached it.
            @Override
            public void finished() {
                monitor.stopProgress();
                monitor.dispose();
            }
        };

        worker.start();
    }

    /**
     * Instantiates each selected Lorratec series on a background thread, with a cancelable monitor.
     * Other object types are skipped. Always returns false.
     */
    private boolean openLorratecObjects(final Vector seriesList) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The monitor range equals the number of entries, and the progress is set to the
                // index of each entry before it is handled.
                ProgressMonitor pm = new ProgressMonitor(thisLorratecApplication.getReferenceFrame(), Language.translate("Open files"), "", 0, seriesList.size());
                try {
                    for (int i = 0; i < seriesList.size(); i++) {
                        DicomDirObject obj = (DicomDirObject) seriesList.elementAt(i);
                        if (pm.isCanceled())
                            return;
                        pm.setProgress(i);
                        if (obj instanceof DicomDirLorratecSeries) {
                            DicomDirLorratecSeries series = (DicomDirLorratecSeries) obj;
                            DocMM doc = series.getDoc();
                            dm dm = new dm(doc);
                            dm.instantiate(null);
                        }
                    }
                } finally {
                    pm.close();
                }
            }

        };
        (new Thread(runnable)).start();
        return false;
    }

    /**
     * Saves each selected Lorratec series into the local document path on a background thread. A
     * missing path stops the loop with an error. The reference browser rebuilds its local database
     * afterward, also after an IO failure. The dialog closes without waiting when asked.
     */
    private void saveLorratecSeriesInDb(final Vector seriesList, final boolean closeDialog) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ProgressMonitor pm = new ProgressMonitor(thisLorratecApplication.getReferenceFrame(), Language.translate("Save files"), "", 0, seriesList.size());
                String localDbPath = thisLorratecApplication.getMyDocPath();
                try {
                    try {
                        for (int i = 0; i < seriesList.size(); i++) {
                            DicomDirObject obj = (DicomDirObject) seriesList.elementAt(i);
                            if (pm.isCanceled())
                                break;
                            pm.setProgress(i);
                            if (obj instanceof DicomDirLorratecSeries) {
                                DicomDirLorratecSeries series = (DicomDirLorratecSeries) obj;

                                DocMM doc = series.getDoc();
                                // The local path is checked only when a DicomDirLorratecSeries
                                // entry is reached, so a selection without one finishes without
                                // this error.
                                if (localDbPath == null) {
                                    LorratecDialog.dialog(Language.translate("Error"), Language.translate("Impossible to save the document(s)") + "\n" + Language.translate("No local directory is specified"), Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
                                    return;
                                }
                                dm dm = new dm(doc);
                                dm.saveToDisk(localDbPath, false, false);
                            }
                        }
                        LorratecDialog.okDialog(Language.translate("Import"), Language.translate("Importation finished successfully"), myOwner, LorratecDialog.ICON_INFORMATION);
                    } catch (IOException e) {
                        LOGGER.error("Problem while saving Lorratec series in db", e);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                LorratecDialog.errorDialog(myOwner, Language.translate("Disk full"),
                                        Language.translate("An error occured during a disk writing operation.") + "\n" +
                                                Language.translate("Your hard disk is probably full.") +
                                                Language.translate("Clean your disk and if you can't recover enough free space, lower the disk cache size."));
                            }
                        });
                    }
                    ViewerManager.getReferenceBrowser().rebuildLocalDatabase(localDbPath);
                } finally {
                    pm.close();
                }
            }

        };
        (new Thread(runnable)).start();
        // This cast requires the host to be a DicomDirDialog.
        if (closeDialog)
            ((DicomDirDialog) myDisplayer).closeDialog();
    }

    /**
     * Every change of structure goes through here, so the previous structure's memory is released
     * before it is dropped.
     */
    private void setStructure(DicomDirBrowserStructure structure) {
        if (myStructure != null)
            myStructure.cleanMemory();
        myStructure = structure;
    }

    /**
     * Called when either host window closes, and releases the loaded structure.
     */
    private void cleanMemory() {
        setStructure(null);
    }
}
