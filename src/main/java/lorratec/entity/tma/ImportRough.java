/*
 * Shows the local rough-file database as a tree in a window, a non-modal dialog when an owner
 * frame is given and a frame otherwise, and lets the user open, send, delete or preview the
 * selected files and folders. Button and tree-selection listeners only write the shared status
 * field. A worker thread, started by the constructor, polls that field every 100 ms, runs the
 * matching task and sets it back, mostly to IDLE. The tree is rebuilt from the local DB server's
 * root folders after a static ManualDataReader has read the disk. Documents are built by
 * FilesImport, which reports progress through the DicomImageLoader callbacks that relabel the Open
 * button.
 */
package lorratec.entity.tma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import lorratec.awt.AbstractComponent;
import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractDialogOld;
import lorratec.awt.AbstractFrame;
import lorratec.awt.InfoLine;
import lorratec.entity.tmaa.ElementsLinker;
import lorratec.entity.tmas.Folder;
import lorratec.entity.tmas.FolderManager;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.CreatorManager;
import lorratec.entity.tmas.tmas;
import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.DicomImageLoader;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

/**
 * Lets the user browse the local rough database and open, send, preview or
 * delete rough files. The work is done by a background thread driven by the
 * status field.
 */
public class ImportRough    implements Runnable, DicomImageLoader
{
	private static final Color COLOR_NORMAL_MESSAGE = Color.black;
	/**
	 * Shared by every instance and created on the first refresh by updateDBOnDisk.
	 * cancelImportRough and the end of run write its local DB to disk, so a refresh must have run
	 * before either of them.
	 */
	protected static ManualDataReader manualDataReader = null;
	/**
	 * The one-argument constructor sets this to true. No other code here reads or writes it.
	 */
	public static boolean alreadyRefusedConnection = false;
	
	// The various possible status of the module. Once one treatment is finished,
	// it returns IDLE.
	private static final int REFRESH_DB = 0;
	private static final int CREATE_DOC = 1;
	private static final int ADD = 2;
	private static final int EXIT = 3;
	private static final int IDLE = 4;
	private static final int DELETE = 5;
	private static final int ICON = 6;
	private static final int CHANGE_PATH = 7;
	private static final int SAVE_DOC = 8;

	/**
	 * Written by the Swing listeners and by the worker thread, and read by run on each pass. It
	 * starts at REFRESH_DB, so the first pass reads the disk as soon as the object is constructed,
	 * before any window exists. A click that lands before the worker reads the field replaces any
	 * value still pending.
	 */
	protected int status = REFRESH_DB;

	/** The import module which will handle the creation of the documents. */
	protected FilesImport filesImport = new FilesImport();

	/** Close window automatically after data was sent to the server. */
	private boolean closeAutomaticallyAfterSend = false;
	// Commander told to exit the program when the thread ends
	private TMRCommander myCommander = null;

	/** Can be a frame or a Dialog depending on whether an owner frame is given. */
	protected AbstractComponent myDisplayer = null;
	/**
	 * Status line placed at the bottom of the main panel. setInfo writes to it.
	 */
	private final InfoLine infoLine = new InfoLine();
	/**
	 * Used to place the transmission error dialog in handleDocument. setCallerGuiBounds also
	 * forwards it to filesImport.
	 */
	private java.awt.Rectangle callerGuiBounds = null;
	/**
	 * Holds a monitor only while refreshDB or changePath runs, and is null otherwise.
	 * cancelImportRough uses it to cancel the read that is in progress.
	 */
	private MyProgressMonitor progressMonitor = null;
	/** Main frame of the application. */
	protected Frame owner;
	/** Percentage of slice creation. */
	int slicePercentageCreation = 0;
	/** Percentage of frame creation. */
	int framePercentageCreation = 0;
	/**
	 * The worker that runs run(). ensureThatThreadRuns replaces it once it has ended.
	 */
	private Thread myThread;
	/**
	 * When not null, buildTheGUI applies these bounds instead of packing the window.
	 */
	private java.awt.Rectangle fixedDimension;
	/** Maximal DB size for progress reporting in info line.
	 * -1 leads to no percentage display.
	 */
	private long maxDBSize = -1;
	/**
	 * Handed to each TreeRoughInfo node when the tree is rebuilt, so a new renderer takes effect
	 * only at the next rebuild.
	 */
	private ITreeRoughInfoRenderer treeRoughInfoRenderer;
	/**
	 * When false, the loop condition in run is always true, so EXIT never ends the thread. It then
	 * falls into the default case and idles.
	 */
	private boolean threadMustStopOnWindowClosing = true;

	/**
	 * Hands the file to filesImport. If it yields a worklist, the window title becomes "name-id
	 * accession date". Before buildTheGUI has run, myDisplayer is null, neither type test matches
	 * and no title is set.
	 */
	public void setWorklist(String filename) {
		lorratec.worklist.WkObject worklist = filesImport.setWorklist(filename);
		if (worklist != null) {
			if (myDisplayer instanceof JFrame) {
				((JFrame) myDisplayer).setTitle(worklist.getPatientName() + "-" + worklist.getPatientId() + " "
						+ worklist.getAccessionNumber() + " " + worklist.getDicomStudyDate());
			}
			if (myDisplayer instanceof JDialog) {
				((JDialog) myDisplayer).setTitle(worklist.getPatientName() + "-" + worklist.getPatientId() + " "
						+ worklist.getAccessionNumber() + " " + worklist.getDicomStudyDate());
			}
		}
	}

	/**
	 * No fixed bounds and no renderer. The thread stops on EXIT, and the static refusal flag is
	 * raised.
	 */
	public ImportRough(java.awt.Frame parentFrame) {
		this(parentFrame, null, null, true);
		alreadyRefusedConnection = true;
	}

	/**
	 * Only stores the settings and starts the worker. The window itself is built lazily by
	 * setVisible.
	 */
	public ImportRough(java.awt.Frame parentFrame, java.awt.Rectangle dimension,
			ITreeRoughInfoRenderer treeRoughInfoRenderer, boolean threadMustStopOnWindowClosing) {
		this.fixedDimension = dimension;
		this.owner = parentFrame;
		this.treeRoughInfoRenderer = treeRoughInfoRenderer;
		this.threadMustStopOnWindowClosing = threadMustStopOnWindowClosing;
		// filesImport then calls slicePercentageChanged and framePercentageChanged on this object
		// while it builds documents.
		filesImport.setDicomListener(this);
		// The thread starts with status REFRESH_DB, so refreshDB runs while myDisplayer is still
		// null and parents its progress monitor on the application's reference frame.
		myThread = new Thread(this, "Import rough");
		myThread.start(); // the realization of the management of the rough data in background
	}

	/**
	 * With an owner the window is a non-modal dialog, so the owner stays usable. Otherwise it is a
	 * frame. The tree goes in the centre, a right column holds the path button, the preview switch
	 * and a 128x128 preview label, and the info line sits at the south.
	 */
	public void buildTheGUI() {
		if (owner != null) {
			myDisplayer = new ImportRoughDialog(owner, Language.translate("Import new rough images"), Language.translate("Save"));
			((Dialog) myDisplayer).setModal(false);
		}
		else
		{
			// A frame left over from an earlier build has its keep-alive thread stopped before it
			// is replaced.
			if (myDisplayer != null && myDisplayer instanceof ImportRoughFrame)
				((ImportRoughFrame) myDisplayer).stop();
			myDisplayer = new ImportRoughFrame(Language.translate("Import new rough images"), Language.translate("Save"));
			AbstractFrame.setFrameIcon((Frame) myDisplayer);
		}
		JPanel mainPanel = myDisplayer.getMainPanel();
		mainPanel.setLayout(new BorderLayout(4, 4));
		upperPane.setLayout(new BorderLayout(2, 2));
		mainPanel.add("Center", upperPane);
		beforeScrollPane.setLayout(new BorderLayout());
		upperPane.add("Center", beforeScrollPane);
		beforeScrollPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED));

		upperPane.add("East", righUpperPane);
		// Fixed 15x15 spacer at the top of the right column. tempoUpper2 below does the same
		// between the path controls and the preview.
		JPanel tempoUpper = new JPanel();
		tempoUpper.setMinimumSize(new Dimension(15, 15));
		tempoUpper.setPreferredSize(new Dimension(15, 15));
		tempoUpper.setMaximumSize(new Dimension(15, 15));
		righUpperPane.add(tempoUpper);
		righUpperPane.setLayout(new BoxLayout(righUpperPane, BoxLayout.Y_AXIS));
		righUpperPane.setMinimumSize(new Dimension(150, 200));
		righUpperPane.setPreferredSize(new Dimension(150, 300));
		righUpperPane.setMaximumSize(new Dimension(150, 600));
		righUpperPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
		// Subclasses that return false from allowChangingPath get no Path button, so CHANGE_PATH
		// cannot be requested from the window.
		if (allowChangingPath()) {
			findButton.setText(Language.translate("Path") + " ...");
			findButton.setAlignmentX(Component.CENTER_ALIGNMENT);
			righUpperPane.add(findButton);
		}
		findText.setHorizontalAlignment(JTextField.CENTER);
		findText.setMinimumSize(new Dimension(130, 25));
		findText.setPreferredSize(new Dimension(130, 25));
		findText.setMaximumSize(new Dimension(130, 25));
		JPanel tempoUpper2 = new JPanel();
		tempoUpper2.setMinimumSize(new Dimension(15, 15));
		tempoUpper2.setPreferredSize(new Dimension(15, 15));
		tempoUpper2.setMaximumSize(new Dimension(15, 15));
		righUpperPane.add(tempoUpper2);
		previewOnOff.setText(Language.translate("Preview"));
		previewOnOff.setHorizontalAlignment(JCheckBox.CENTER);
		// Preview starts switched on. Both displayPreview and the selection listener read this
		// box.
		previewOnOff.setSelected(true);
		previewOnOff.setAlignmentX(Component.CENTER_ALIGNMENT);
		righUpperPane.add(previewOnOff);
		righUpperPane.add(preview);
		preview.setAlignmentX(Component.CENTER_ALIGNMENT);
		preview.setAlignmentY(Component.CENTER_ALIGNMENT);
		// The 128-pixel size matches the preview width that getDicomPreview requests.
		preview.setMinimumSize(new Dimension(128, 128));
		preview.setMaximumSize(new Dimension(128, 128));
		preview.setPreferredSize(new Dimension(128, 128));
		preview.setBorder(BorderFactory.createEtchedBorder());
		preview.setVerticalTextPosition(JLabel.CENTER);
		preview.setHorizontalAlignment(JLabel.CENTER);
		lowerPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		lowerPane.setBorder(new EtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
		addButtonListeners();
		findText.setEditable(false);
		mainPanel.add("South", infoLine);
		setInfo("Building database", COLOR_NORMAL_MESSAGE, null, 0);

		// pack sizes the window from its components' preferred sizes. fixedDimension overrides
		// that.
		if (fixedDimension == null) {
			((Window) myDisplayer).pack();
		} else {
			((Window) myDisplayer).setBounds(fixedDimension);
		}
		beforeScrollPane.add("Center", treeScrollPane);
		// The listener only clears the label and sets status to ICON. The worker then runs
		// displayPreview on its next pass, which keeps image loading off the selection event.
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				status = ICON;
				preview.setIcon(null);
				if (previewOnOff.isSelected()) {
					preview.setText(Language.translate("Computing") + "...");
				} else {
					preview.setText("");
				}
			}
		});
		beforeScrollPane.validate();
		tree.validate();
		// setVisible checks this so the window is built once, on first use.
		guiIsBuilt = true;
	}

	/** Some tools may not need the file selection. */
	protected boolean allowChangingPath() {
		return true;
	}

	/** Add listeners concerning various buttons. */
	private void addButtonListeners() {
		// Every listener only changes status, except Cancel, which calls cancelImportRough
		// directly. The worker picks the new value up within about 100 ms.
		createButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				status = CREATE_DOC;
			}
		});

		refreshButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				status = REFRESH_DB;
			}
		});
		deleteButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				status = DELETE;
			}
		});
		cancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelImportRough();
			}
		});
		findButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e) {
				status = CHANGE_PATH;
			}
		});
	}

	/**
	 * Has no effect before the window has been built.
	 */
	public void setTitle(String newTitle) {
		if (myDisplayer != null) {
			if (myDisplayer instanceof JFrame) {
				((JFrame) myDisplayer).setTitle(newTitle);
			}
			if (myDisplayer instanceof JDialog) {
				((JDialog) myDisplayer).setTitle(newTitle);
			}
		}
	}

	/** Add the delete, refresh and open buttons to the panel. */
	void addButtons(JPanel panel) {
		// Adding order gives the left-to-right order Delete, Refresh, Open. Both window types call
		// this through addButtonsBeforeOKCancel.
		deleteButton.setText(Language.translate("Delete originals"));
		panel.add(deleteButton);
		refreshButton.setText(Language.translate("Refresh"));
		panel.add(refreshButton);
		createButton.setText(Language.translate("Open"));
		panel.add(createButton);
	}

	private void setInfo(String text, Color color, Icon icon, int delay) {
		if (infoLine != null) {
			infoLine.update(text, color, icon, delay);
		}
	}

	private boolean guiIsBuilt = false;

	/**
	 * The first call builds the window even when hiding. The else belongs to the inner if, so
	 * hiding never moves the window. Showing places it relative to the reference frame when that
	 * frame is visible, and at 100,100 otherwise.
	 */
	public void setVisible(boolean visible)
	{
		if (!guiIsBuilt)	// build GUI only when needed
			buildTheGUI();
		if (visible)
			if (thisLorratecApplication.getReferenceFrame() != null &&
			thisLorratecApplication.getReferenceFrame().isVisible())
				AbstractDialog.positionRelativeToOwner((Window) myDisplayer, thisLorratecApplication.getReferenceFrame());
			else
				((Window) myDisplayer).setLocation(100, 100);
		((Window) myDisplayer).setVisible(visible);
	}

	/**
	 * Starts a new worker only if none exists or the last one has ended. status is left as it is,
	 * so with the stop flag set and status still EXIT, the new thread leaves its loop at once and
	 * repeats the closing steps.
	 */
	public void ensureThatThreadRuns() {
		if (myThread == null || !myThread.isAlive()) {
			myThread = new Thread(this, "Import rough");
			myThread.start();
		}
	}

	@Override
	public void run() {
		// Equivalent to !threadMustStopOnWindowClosing || status != EXIT.
		while (!threadMustStopOnWindowClosing || (threadMustStopOnWindowClosing && status != EXIT)) {
			switch (status) {
				case REFRESH_DB:
					refreshDB();
					// cancelImportRough may set EXIT while the refresh runs. This test keeps that
					// value instead of overwriting it with IDLE.
					if (status != EXIT) {
						status = IDLE;
					}
					break;
				case CREATE_DOC:
					status = handleDocument(false);
					break;
				// No code here sets ADD. The case only returns the worker to IDLE.
				case ADD:
					status = IDLE;
					break;
				case DELETE:
					deleteRough();
					// A refresh follows every delete pass, even one the user cancelled, so the
					// tree always reflects the disk.
					status = REFRESH_DB;
					break;
				case ICON:
					displayPreview();
					status = IDLE;
					break;
				case CHANGE_PATH:
					changePath();
					status = IDLE;
					break;
				case SAVE_DOC:
					int afterSave = handleDocument(true);
					// After a successful send with auto-close, handleDocument calls
					// cancelImportRough, which sets EXIT. This guard keeps EXIT so that the loop
					// ends.
					if (status != EXIT) {
						status = afterSave;
					}
					break;
				case IDLE:
				default:
					break;
			}
			try {
				// The 100 ms sleep sets how fast the worker reacts to a new status.
				Thread.sleep(100);
			} catch (Exception e) {
				System_Out_Display.addSaveError(e);
			}
		}
		// closing time
		if (myDisplayer instanceof ImportRoughFrame) {
			((ImportRoughFrame) myDisplayer).stop();
		} else {
			((ImportRoughDialog) myDisplayer).dispose();
		}

		// save the local DB
		manualDataReader.getLocalDBServer().writeOnDisk(thisLorratecApplication.getProperties("localSysInfoPath")
				+ File.separator + "LocalDBServer.db");
		// Lets the commander end the program once this window's work is done.
		if (myCommander != null) {
			myCommander.exitProgram();
		}
	}

	/**
	 * The user picks any file in the target folder with a modal LOAD dialog, and only the
	 * directory is used. Closing the dialog without a file leaves everything unchanged. Otherwise
	 * the directory becomes fileDBPath, may be saved as the default, and the DB is rebuilt from
	 * scratch with progress shown at 10, 95 and 100.
	 */
	private void changePath() {
		// Changing the Directory. We know have to update the local DB objects.
		java.awt.FileDialog fileDialog = new java.awt.FileDialog(getFrame(), Language.translate("Change the default path")
				+ " ...", java.awt.FileDialog.LOAD);
		fileDialog.setFile("[" + Language.translate("Find images here") + " ...]");
		fileDialog.setModal(true);
		fileDialog.setVisible(true);
		if (fileDialog.getFile() != null) {
			thisLorratecApplication.setProperty("fileDBPath", fileDialog.getDirectory());
			// Index 0 is the first button, "Yes".
			if ((LorratecDialog.dialog(Language.translate("Import path"), Language.translate("Do you want to keep this location as the default storage path for your rough file ?"), Language
					.translate("Yes"), Language.translate("No"), getFrame(), LorratecDialog.ICON_QUESTION) == 0)) {
				String file = thisLorratecApplication.getProperties("globalName") + ".lorratec.cfg";
				try {
					thisLorratecApplication.saveThisParameter(thisLorratecApplication.getProperties("localCfgPath")
							+ File.separator + file, "fileDBPath");
				} catch (Throwable ioe) {
					System_Out_Display.addSaveError(ioe,
							"ImportRough.changePath: cannot save new parameter value in file [" + file + "]");
				}
			}

			manualDataReader.setCurrentDirectory(fileDialog.getDirectory());
			findText.setText(manualDataReader.getCurrentDirectory());
			try {
				progressMonitor = new MyProgressMonitor((java.awt.Component) myDisplayer, Language
						.translate("Read files"), " ", 0, 100);
				progressMonitor.setMillisToDecideToPopup(0);
				progressMonitor.setMillisToPopup(0);
				progressMonitor.setProgress(10);

				// A full recompute is used, not the incremental updateDB, because the directory
				// has changed.
				manualDataReader.recomputeTheDB(progressMonitor); //Compute a new local DB.

				progressMonitor.setProgress(95);
				updateDBGraphically();
				progressMonitor.setProgress(100);
			} finally {
				// Clearing the field means cancelImportRough finds no monitor to cancel once the
				// read is over.
				progressMonitor.close();
				progressMonitor = null;
			}
		}
	}

	/** Data will be read on disk and the GUI will be updated. */
	public void refreshDB() {
		refreshButton.setEnabled(false);
		try {
			progressMonitor = new MyProgressMonitor(
					(myDisplayer != null && ((java.awt.Component) myDisplayer).isVisible()) ? (Component) myDisplayer : thisLorratecApplication.getReferenceFrame(),
							Language.translate("Read files"), " ", 0, 100);
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
			progressMonitor.setProgress(1);


			updateDBOnDisk(); // Read the data on the disk.
			progressMonitor.setProgress(95);
			updateDBGraphically();
			progressMonitor.setProgress(100);
			long totalFileLength = FolderManager.getInstance().computeTotalFileLength();
			if (maxDBSize > 0) {
				// The percentage uses the byte total before it is scaled to MB, and float math
				// avoids overflow of the ×100. For example, 524288000 bytes with a 1048576000
				// maximum gives 50% and 500 MBytes.
				int percen = (int) (totalFileLength * 100F / maxDBSize);
				// Integer division truncates, so 1.9 MB is shown as 1.
				totalFileLength = totalFileLength / (1024L * 1024L);
				setInfo(
						StringUtilities.formatMessage(Language.translate("Database: {0} files, {1} MBytes ({2}% full)"),
								new Object[]{
									FolderManager.getInstance().computeTotalNumberOfFiles(), new Long(totalFileLength), percen
								}), COLOR_NORMAL_MESSAGE, null, 0);
			} else {
				totalFileLength = totalFileLength / (1024L * 1024L);
				setInfo(
						StringUtilities.formatMessage(Language.translate("Database: {0} files, {1} MBytes"),
								new Object[]{
									FolderManager.getInstance().computeTotalNumberOfFiles(), new Long(totalFileLength)
								}), COLOR_NORMAL_MESSAGE, null, 0);
			}
		}
		finally
		{
			// Checked because creating the monitor may throw before the field is assigned.
			if (progressMonitor != null) {
				progressMonitor.close();
			}
			progressMonitor = null;
		}
		refreshButton.setEnabled(true);
	}

	/**
	 * The first call creates the shared reader, performs the initial read and shows its directory.
	 * Later calls only update the DB. The caret is placed at 0 so the start of a long path stays
	 * visible.
	 */
	private void updateDBOnDisk() {
		if (manualDataReader == null) {
			manualDataReader = new ManualDataReader();
			manualDataReader.firstTime(progressMonitor);
			findText.setText(manualDataReader.getCurrentDirectory());
			findText.setCaretPosition(0);
		} else {
			manualDataReader.updateDB(progressMonitor);
		}
	}

	private void updateDBGraphically() {
		// Create nodes.
		String path = null;
		if (manualDataReader != null) {
			path = manualDataReader.getCurrentDirectory();
		} else {
			path = thisLorratecApplication.getProperties("FileDBPath");
		}
		// The root holds a plain String. handleDocument and displayPreview use that type to
		// recognise a selected root.
		DefaultMutableTreeNode top = new DefaultMutableTreeNode(path);
		createNodes(top);
		treeModel.setRoot(top);
	}

	private void createNodes(DefaultMutableTreeNode root) {
		java.util.Vector<Folder> folders = tmas.getLocalDBServer().getRootFolders();
		// With no root folders, the tree keeps only the root node.
		if (folders == null) {
			return;
		}
		for (int i = 0; i < folders.size(); i++) {
			createNodesForFolders(root, folders.elementAt(i));
		}
	}

	/**
	 * Label rules: a blank name becomes "(Undefined)". A folder with 2 subfolders and 3 files
	 * yields "CT (2 folder(s)  & 3 file(s))", and one with only 3 files yields "CT (3 file(s))".
	 * Subfolder nodes are added before file nodes.
	 */
	private void createNodesForFolders(DefaultMutableTreeNode daddy, Folder fold) {
		String name = fold.getFolderInfo().getName();
		if (name.trim().isEmpty()) {
			name = "(" + Language.translate("Undefined") + ")";
		}

		int addSuffix = 0;
		if (!fold.getRefFolder().isEmpty()) {
			name = name + " (" + fold.getRefFolder().size() + " " + Language.translate("folder(s)") + " ";
			addSuffix++;
		}
		if (!fold.getRoughInfoVector().isEmpty()) {
			if (addSuffix == 0) {
				name = name + " (";
			} else {
				addSuffix++;
				name = name + " & ";
			}
			name = name + (fold.getRoughInfoVector().size()) + " " + Language.translate("file(s)");
		}
		name = name + ")";
		Folder daddyFolder = null;
		// The root holds a String, so top-level folders get a null parent folder.
		if (daddy.getUserObject() instanceof TreeRoughInfo) {
			daddyFolder = ((TreeRoughInfo) daddy.getUserObject()).getFolder();
		}
		// Folder nodes carry the Folder. File nodes below carry a null folder, the RoughInfo and
		// the holding folder. Callers use getFolder() == null to tell a file node from a folder
		// node.
		lorratec.entity.tma.TreeRoughInfo folderTRI = new lorratec.entity.tma.TreeRoughInfo(name, fold,
				treeRoughInfoRenderer, daddyFolder);
		DefaultMutableTreeNode ne = new DefaultMutableTreeNode(folderTRI);
		daddy.add(ne);
		for (int i = 0; i < fold.getRefFolder().size(); i++) {
			createNodesForFolders(ne, fold.getRefFolder().elementAt(i));
		}
		// Keeps the folder node, because ne is reused for each file node.
		DefaultMutableTreeNode newDaddy = ne;
		for (int i = 0; i < fold.getRoughInfoVector().size(); i++) {
			RoughInfo ri = fold.getRoughInfoVector().elementAt(i);
			ne = new DefaultMutableTreeNode(new lorratec.entity.tma.TreeRoughInfo(FileUtilities.getName(ri.getRealName()),
					null, ri, fold, treeRoughInfoRenderer));
			newDaddy.add(ne);
		}
	}

	/** Returns the user objects of the selected tree nodes, or null if nothing is selected. */
	private java.util.Vector getSelectedFolders() {
		TreePath[] tp = tree.getSelectionPaths();
		if (tp == null) {
			return null;
		}
		java.util.Vector result = new java.util.Vector();
		DefaultMutableTreeNode dm = null;
		for (int i = 0; i < tp.length; i++) {
			try {
				dm = (DefaultMutableTreeNode) tp[i].getLastPathComponent();
				result.addElement(dm.getUserObject());
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e, "importRough.getSelectedFolders() exception " + i + " " + e.toString());
			}
		}
		return result;
	}

	/** Create the document with all the data which have been read. If save is true,
	 * the documents are also sent to the server. */
	public int handleDocument(boolean save) {
		try {
			java.util.Vector select = getSelectedFolders();
			if (select == null) {
				return IDLE;
			}
			if (select.isEmpty()) {
				return IDLE;
			}

			Object first = select.elementAt(0);
			// Only the first selected entry is tested for the root.
			if (first instanceof String) { // the main directory
				LorratecDialog.dialog(Language.translate("Create document"),
						Language.translate("Impossible to create a document from the root directory"), Language
								.translate("OK"), null, getFrame(), LorratecDialog.ICON_ERROR);
				return IDLE;
			}

			if (!checkBeforeHandling(select)) {
				return IDLE;
			}

			List<RoughInfo> infos = new ArrayList<RoughInfo>();
			for (int i = 0; i < select.size(); i++) {
				lorratec.entity.tma.TreeRoughInfo tri = (lorratec.entity.tma.TreeRoughInfo) select.elementAt(i);
				Folder f = tri.getFolder();
				if (f == null) {
					RoughInfo ri = ((lorratec.entity.tma.TreeRoughInfo) select.elementAt(i)).getRoughInfo();
					if (isRoughInfoValid(ri)) {
						infos.add(ri);
					}
				} else {
					infos.addAll(getFolderRoughInfos(f));
				}
			}
			try {
				// The button stays disabled while progress callbacks relabel it. The finally block
				// restores it.
				createButton.setEnabled(false);
				// Start the handling.
				boolean success = filesImport.handleRoughInfos(infos, save, true);
				if (success && save) {
					LorratecDialog.okDialog(Language.translate("Transmission successful"), Language
							.translate("The documents have been correctly sent to the server"), getFrame(),
							LorratecDialog.ICON_LORRATEC);
					if (closeAutomaticallyAfterSend) {
						cancelImportRough();
						dispose();
						setVisible(false);
					}
				}
			} catch (FilesImport.ImportationCancelledException ice) {
				// Passed on to the outer handler, which logs the cancellation and returns IDLE.
				throw ice;
			} catch (FilesImport.DocumentNotSentException e) {
				LorratecDialog dialog = new LorratecDialog(
						Language.translate("Error"),
						Language.translate("An error occured during the transmission of the data to the server")
								+ "\n" + e.getMessage(), getFrame(), true);
				dialog.setButton(Language.translate("OK"));
				dialog.setIcon(LorratecDialog.ICON_ERROR);
				dialog.setOwnerBounds(callerGuiBounds);
				dialog.setVisible(true);
			}
		}
		catch (FilesImport.ImportationCancelledException ice) {
			System_Out_Display.addSaveMsg("ImportRough.createDocument: importation cancelled by the user");
			return IDLE;
		} catch (Throwable e) {
			System_Out_Display.addSaveError(e, "ImportRough.createDocument " + e.toString());
			return IDLE;
		} finally	// finally block is also executed after the return statements above
		{
			// Runs on the Swing event thread and is queued after any pending progress relabels, so
			// "Open" replaces the last percentage text.
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					createButton.setText(Language.translate("Open"));
					createButton.setEnabled(true);
				}
			});
		}
		// Every path in this method returns IDLE.
		return IDLE;
	}

	/**
	 * Depth first: the folder's own valid files come before the contents of its subfolders, in
	 * vector order.
	 */
	private Collection<? extends RoughInfo> getFolderRoughInfos(Folder f) {
		List<RoughInfo> infos = new ArrayList<RoughInfo>();
		java.util.Vector<RoughInfo> rough = f.getRoughInfoVector();
		if (rough != null) {
			for (int i = 0; i < rough.size(); i++) {
				RoughInfo ri = rough.elementAt(i);
				if (isRoughInfoValid(ri)) {
					infos.add(ri);
				}
			}
		}

		java.util.Vector<Folder> folders = f.getRefFolder();
		if (folders != null) {
			for (Folder folder : folders) {
				infos.addAll(getFolderRoughInfos(folder));
			}
		}
		return infos;
	}

	private boolean isRoughInfoValid(RoughInfo ri) {
		// Trimmed so that padded modality codes still match.
		String mod = ri.getModality().trim();

		if (ElementsLinker.isLinkedModality(mod)) {
			return false;
		}

		return true;
	}

	/**
	 * Hook for subclasses. Returning false makes handleDocument stop with IDLE.
	 */
	protected boolean checkBeforeHandling(java.util.Vector<lorratec.entity.tma.TreeRoughInfo> select) {
		return true;
	}

	private void dispose() {
		if (myDisplayer == null) {
			return;
		}
		if (myDisplayer instanceof ImportRoughDialog) {
			((ImportRoughDialog) myDisplayer).dispose();
		} else {
			((ImportRoughFrame) myDisplayer).dispose();
		}
	}

	/** Fill a vector with RoughInfo contained in a folder. We return only ONE FILE.
	 * Returns the creator extension of the folder holding it, or null if none was found.
	 */
	private String addToVectorTheFirstRoughInfoContainedInFolder(java.util.Vector<RoughInfo> data, Folder f) {
		// Depth-first search in which the first non-linked file found wins. Files directly in the
		// folder are tried before subfolders, and the creator returned is that of the folder
		// actually holding the file.
		java.util.Vector<RoughInfo> rough = f.getRoughInfoVector();
		if (rough != null) {
			String creator = f.getCreatorExtension();
			for (int i = 0; i < rough.size(); i++) {
				RoughInfo ri = rough.elementAt(i);
				String mod = ri.getModality().trim();
				if (!ElementsLinker.isLinkedModality(mod)) {
					data.addElement(ri);
					return creator;
				}
			}
		}

		// If there was no files directly in the folder, we have to look in the
		// subfolders
		java.util.Vector<Folder> folders = f.getRefFolder();
		if (folders == null) {
			return null;
		}
		for (int i = 0; i < folders.size(); i++) {
			String tempCreator = addToVectorTheFirstRoughInfoContainedInFolder(data, folders.elementAt(i));
			if (tempCreator != null) {
				return tempCreator;
			}
		}
		return null; // nothing found
	}

	/** Returns the preview for the file filename. Null if error. */
	private Image getDicomPreview(RoughInfo filename, String creat) {
		try
		{
			// The creator class is built by name with its no-argument constructor and asked for a
			// preview 128 wide. Any failure, including a null class name, is logged and yields
			// null.
			CreatorManager creatorObject = (CreatorManager) Class.forName(creat).newInstance();
			if (creatorObject == null) {
				return null;
			}
			return creatorObject.getPreview(filename, 128, -1);
		} catch (Throwable e) {
			System_Out_Display.addSaveError(e, "ImportRough : impossible to create icon " + filename.getRealName());
			return null;
		}
	}

	/** Display a preview corresponding to the selected line. */
	private void displayPreview() {
		try {
			if (!previewOnOff.isSelected()) {
				return;
			}
			java.util.Vector selection = getSelectedFolders();
			if (selection == null) {
				return;
			}
			if (selection.isEmpty()) {
				return;
			}

			Object first = selection.elementAt(0);
			if (first instanceof String) { // the main directory, nothing to preview
				return;
			}

			Folder f = ((lorratec.entity.tma.TreeRoughInfo) first).getFolder();

			final java.util.Vector<RoughInfo> roughInfo = new java.util.Vector<RoughInfo>();

			final String creator;
			if (f == null) { // There is only one file
				// getFather is the folder holding the file, and its creator extension picks the
				// preview class.
				creator = ((lorratec.entity.tma.TreeRoughInfo) selection.elementAt(0)).getFather().getCreatorExtension();
				roughInfo.addElement(((lorratec.entity.tma.TreeRoughInfo) selection.elementAt(0)).getRoughInfo());
			} else {
				creator = addToVectorTheFirstRoughInfoContainedInFolder(roughInfo, f);
			}
			if (roughInfo.isEmpty()) {
				return;
			}

			// The image itself is computed inside this runnable, on the Swing event thread.
			javax.swing.SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// The vector holds at most one element here, so the index is always 0.
					Image myImage = getDicomPreview(roughInfo.elementAt(roughInfo.size() / 2), creator);
					if (myImage == null) {
						preview.setText(Language.translate("Not available"));
						preview.setIcon(null);
					} else {
						preview.setIcon(new ImageIcon(myImage));
						preview.setText("");
					}
				}
			});
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, "ImportRough : error in Preview computing " + e.toString());
		}
	}

	/** Deletes the selected rough files and folders after a confirmation. */
	private void deleteRough() {
		try {
			LorratecDialog td = new LorratecDialog(Language.translate("Erase images"),
					Language.translate("Are you sure to delete the selected images ?"), getFrame(), true);
			td.setIcon(LorratecDialog.ICON_WARNING);
			td.setButtons(Language.translate("OK"), Language.translate("Cancel"));
			td.setVisible(true);
			// Any result other than 0, the OK button, aborts.
			if (td.getResult() != 0) {
				return;
			}

			java.util.Vector selection = getSelectedFolders();
			if (selection == null) {
				LorratecDialog.errorDialog(getFrame(), Language.translate("Error"), Language
						.translate("You need to select a document before using this option"));
				return;
			}
			// Entries whose text equals the root's text are dropped. The loop runs backward so
			// that removals do not shift the entries still to be visited.
			String root = treeModel.getRoot().toString();
			for (int i = selection.size() - 1; i >= 0; i--) {
				String sel = selection.elementAt(i).toString();
				if (sel.equals(root)) {
					selection.removeElementAt(i);
				}
			}
			if (selection.isEmpty()) {
				LorratecDialog.errorDialog(getFrame(), Language.translate("Error"), Language
						.translate("You need to select a document before using this option"));
				return;
			}

			// Deletion of the data :
			deleteRoughPerformDeletion(selection);

		} catch (Throwable e) {
			System_Out_Display.addSaveError(e, "ImportRough.deleteRough : exception generated");
		}
	}

	/**
	 * All selected files are deleted first, then all selected folders. Folders lose their content
	 * and are removed from the local DB server. run then sets REFRESH_DB so the tree is rebuilt.
	 */
	protected void deleteRoughPerformDeletion(java.util.Vector<lorratec.entity.tma.TreeRoughInfo> selection) {
		System_Out_Display.addSaveMsg("ImportRough.deleteRoughPerformDeletion: selection = [" + selection + "]");
		java.util.Vector<RoughInfo> roughInfoToDelete = new java.util.Vector<RoughInfo>();
		java.util.Vector<Folder> foldersToDelete = new java.util.Vector<Folder>();
		for (int i = 0; i < selection.size(); i++) {
			lorratec.entity.tma.TreeRoughInfo tri = selection.elementAt(i);
			if (tri.getRoughInfo() != null) {
				roughInfoToDelete.addElement(tri.getRoughInfo());
			}
			if (tri.getFolder() != null) {
				foldersToDelete.addElement(tri.getFolder());
			}
		}

		// First delete the selected roughInfo
		for (int i = 0; i < roughInfoToDelete.size(); i++) {
			FolderManager.getInstance().deleteARoughInfoAndEventuallyFolder(roughInfoToDelete.elementAt(i));
		}

		// Then delete the selected folders
		for (int i = 0; i < foldersToDelete.size(); i++) {
			FolderManager.getInstance().removeFolderContentCompletely(foldersToDelete.elementAt(i));
			tmas.getLocalDBServer().removeThisFolder(foldersToDelete.elementAt(i));
		}
	}

	/**
	 * A new slice resets the frame part, so slice 40 shows "Slice 40% Frame 0 %".
	 */
	@Override
	public void slicePercentageChanged(int percentage) {
		slicePercentageCreation = percentage;
		framePercentageCreation = 0;
		updateSliceFrameCreationPercentage();
	}

	@Override
	public void framePercentageChanged(int percentage) {
		framePercentageCreation = percentage;
		updateSliceFrameCreationPercentage();
	}

	/**
	 * The fields are read when the runnable executes, so the label shows the latest values, not
	 * those at posting time.
	 */
	private void updateSliceFrameCreationPercentage() {
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				createButton.setText(Language.translate("Slice") + " " + slicePercentageCreation + "% "
						+ Language.translate("Frame") + " " + framePercentageCreation + " %");
			}
		});
	}

	@Override
	public void refreshSlice(int sliceIndex) {}

	/** Saves the local DB, asks the thread to stop and cancels the running progress monitor. */
	protected void cancelImportRough() {
		// save the local DB
		manualDataReader.getLocalDBServer().writeOnDisk(thisLorratecApplication.getProperties("localSysInfoPath")
				+ File.separator + "LocalDBServer.db");
		status = EXIT;
		setCloseAfterSend(false);
		// Copied locally because the worker may set the field to null between the test and the
		// cancel call.
		MyProgressMonitor monitor = progressMonitor;
		if (monitor != null) {
			monitor.cancel();
		}
	}

	//  Return the displayer if it is a frame, otherwise the owner, to be used as
	//  parent of the message dialog
	@Override
	public java.awt.Frame getFrame() {
		// Used as the parent of message dialogs. Before the GUI is built, or when the window is a
		// dialog, this is the owner.
		return ((myDisplayer != null) && (myDisplayer instanceof java.awt.Frame)) ? (java.awt.Frame) myDisplayer : owner;
	}

	public void setCommander(TMRCommander commander) {
		myCommander = commander;
	}

	/** @param closeAfterSend true to close the window automatically after data was sent to the server */
	public void setCloseAfterSend(boolean closeAfterSend) {
		closeAutomaticallyAfterSend = closeAfterSend;
	}

	/** The dialog window containing the whole part of the GUI. */
	protected class ImportRoughDialog   extends AbstractDialogOld
	{
		ImportRoughDialog(java.awt.Frame parentFrame, String title, String okButtonName) {
			super(parentFrame, title, okButtonName);
			buildMainPane();
			// The dialog's Cancel button reads "Close". Its onCancel also stops the worker through
			// cancelImportRough.
			getCancelButton().setText(Language.translate("Close"));
		}

		@Override
		protected boolean validateInput() throws Exception {
			// The save itself runs later on the worker thread as SAVE_DOC.
			status = SAVE_DOC;
			return false;
		}

		@Override
		protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
			ImportRough.this.addButtons(buttonsPanel);
		}

		@Override
		protected void onCancel() {
			super.onCancel();
			cancelImportRough();
		}

		@Override
		public void dispose() {
			// Only a cancel result closes the dialog. Other dispose calls, such as run's closing
			// step after a send, leave it open.
			if (isCancelResult()) {
				super.dispose();
			}
		}
	}

	/** The frame window containing the whole part of the GUI. */
	protected class ImportRoughFrame    extends AbstractFrame implements Runnable
	{
		/**
		 * Ends the keep-alive loop when stop sets it. The loop checks it every 5 s.
		 */
		private boolean close = false;

		ImportRoughFrame(String title, String okButtonName) {
			super(title, okButtonName);
			buildMainPane();
			new Thread(this, "ImportRoughFrame").start();
		}

		@Override
		protected boolean validateInput() throws Exception {
			// The frame sends on a thread of its own instead of going through status, so the send
			// runs beside the worker loop.
			new Thread("Import rough") {
				@Override
				public void run() {
					handleDocument(true);
				}
			}.start();
			return false;
		}

		@Override
		protected void addButtonsBeforeOKCancel(JPanel buttonsPanel) {
			ImportRough.this.addButtons(buttonsPanel);
		}

		@Override
		protected void onClose() {
			cancelImportRough();
		}

		@Override
		public void run()
		{
			try {
				while (!close) {
					Thread.sleep(5000);
				}
			} catch (InterruptedException e) {
				System_Out_Display.addSaveError(e);
			}
		}

		public void stop() {
			close = true;
		}

		@Override
		public void dispose() {
			// Disposes only when the inherited result flag is false.
			if (!result) {
				super.dispose();
			}
		}
	}

	/** Expands and selects the top-level node of the given folder. */
	public void expandTreeForFolderInfo(Folder f) {
		if (f == null) {
			return;
		}
		for (int i = 0; i < treeModel.getChildCount(treeModel.getRoot()); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeModel.getChild(treeModel.getRoot(), i);
			lorratec.entity.tma.TreeRoughInfo tri = (lorratec.entity.tma.TreeRoughInfo) node.getUserObject();
			if ((tri != null) && (tri.getFolder() != null)) {
				if (f.equals(tri.getFolder())) {
					expandTreeForNodeAndSubnodes(node);
				}
			}
		}
	}

	/** Returns the TreeRoughInfo corresponding to a folder. If not found, returns null. */
	public TreeRoughInfo getTreeRoughInfoCorrespondingToFolder(Folder folder) {
		if (folder == null) {
			return null;
		}

		// Pre-order, depth-first search that returns the first node whose folder equals the
		// argument.
		TreeRoughInfo result = getTreeRoughInfoCorrespondingToFolder((DefaultMutableTreeNode) treeModel.getRoot(), folder);
		return result;
	}

	private TreeRoughInfo getTreeRoughInfoCorrespondingToFolder(DefaultMutableTreeNode treeNode, Folder folder) {
		System_Out_Display.addSaveMsg("IR.getTRIfromF: folder to find = " + folder);
		for (int i = 0; i < treeModel.getChildCount(treeNode); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeModel.getChild(treeNode, i);
			lorratec.entity.tma.TreeRoughInfo tri = (lorratec.entity.tma.TreeRoughInfo) node.getUserObject();
			System_Out_Display.addSaveMsg("IR.getTRIfromF: tri = " + tri);
			if (tri != null) {
				System_Out_Display.addSaveMsg("IR.getTRIfromF: tri.getFolder = [" + tri.getFolder() + "]");
				if (tri.getFolder() != null) {
					if (folder.equals(tri.getFolder())) {
						System_Out_Display.addSaveMsg("IR.getTRIfromF: FOUND [" + tri + "]");
						return tri;
					}
				}
			}
			if (node.getChildCount() > 0) {
				tri = getTreeRoughInfoCorrespondingToFolder(node, folder);
				if (tri != null) {
					return tri;
				}
			}
		}
		return null;
	}

	/**
	 * Expands the node and its direct children, then selects it. It scrolls past its content: a
	 * folder on row 3 with 4 files and 2 subfolders scrolls to row 9.
	 */
	private void expandTreeForNodeAndSubnodes(DefaultMutableTreeNode node) {
		javax.swing.tree.TreeNode[] tns = treeModel.getPathToRoot(node);
		TreePath tp = new TreePath(tns);
		tree.expandPath(tp);
		for (int i = 0; i < node.getChildCount(); i++) {
			tree.expandPath(new TreePath(treeModel.getPathToRoot(node.getChildAt(i))));
		}
		tree.setSelectionPath(tp);
		int[] rows = tree.getSelectionRows();
		if (rows.length > 0) {
			int numberOfChilds = 0;
			lorratec.entity.tma.TreeRoughInfo tri = (lorratec.entity.tma.TreeRoughInfo) node.getUserObject();
			if ((tri != null) && (tri.getFolder() != null)) {
				numberOfChilds = tri.getFolder().getTotalNumberOfFiles();
				if (tri.getFolder().getRefFolder() != null) {
					numberOfChilds += tri.getFolder().getRefFolder().size();
				}
			}
			tree.scrollRowToVisible(rows[0] + numberOfChilds);
		}
	}

	/** Set the new maximal DB size.
	 * Pass -1 to disable the percentage display
	 */
	public void setMaxDBSize(long newMaxDBSize) {
		maxDBSize = newMaxDBSize;
	}

	public void setTreeRoughInfoRenderer(ITreeRoughInfoRenderer newTreeRoughInfoRenderer) {
		treeRoughInfoRenderer = newTreeRoughInfoRenderer;
	}

	/** Set the bounds of the calling GUI, used to position the dialogs. */
	public void setCallerGuiBounds(java.awt.Rectangle newBounds) {
		callerGuiBounds = newBounds;
		filesImport.setCallerGuiBounds(newBounds);
	}

	/**
	 * Adds a programmatic cancel. isCanceled is true after either the user's cancel or cancel(),
	 * so code that polls it stops in both cases.
	 */
	private static class MyProgressMonitor   extends ProgressMonitor
	{
		MyProgressMonitor(java.awt.Component parentComponent, Object message, String note, int min, int max) {
			super(parentComponent, message, note, min, max);
		}

		private boolean canceled = false;

		void cancel() {
			canceled = true;
		}

		@Override
		public boolean isCanceled() {
			return super.isCanceled() || canceled;
		}
	}

	// This is the central area :
	// A tree with the list of the files
	// we put this tree into a scrollPane to be able to browse through it
	private final JPanel upperPane = new JPanel();
	private final JPanel beforeScrollPane = new JPanel();
	/**
	 * Placeholder root shown until the first updateDBGraphically replaces it. Field initialisers
	 * run before the constructor body, so these exist when the worker starts.
	 */
	private final javax.swing.tree.DefaultTreeModel treeModel =
			new javax.swing.tree.DefaultTreeModel(
			new DefaultMutableTreeNode("(" + Language.translate("Computing the DB") + " ... "
			+ thisLorratecApplication.getProperties("fileDBPath") + " ...)"));
	/**
	 * Protected so subclasses can reach the tree.
	 */
	protected final javax.swing.JTree tree = new javax.swing.JTree(treeModel);
	private final javax.swing.JScrollPane treeScrollPane = new javax.swing.JScrollPane(tree); //tree in a scrolling pane

	// Upper part of the main panel
	private final JPanel righUpperPane = new JPanel();
	private final JButton findButton = new JButton();
	private final JTextField findText = new JTextField();
	final JCheckBox previewOnOff = new JCheckBox();
	final JLabel preview = new JLabel();

	// The lower panel
	private final JPanel lowerPane = new JPanel();
	/**
	 * Its text is replaced by slice and frame percentages during an import and set back to "Open"
	 * at the end.
	 */
	final JButton createButton = new JButton();
	private final JButton refreshButton = new JButton();
	private final JButton deleteButton = new JButton();
	/**
	 * Its listener calls cancelImportRough directly instead of setting status.
	 */
	private final JButton cancelButton = new JButton();
}
