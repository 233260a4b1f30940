/*
 * Shows a modal dialog for the notes of the first header in the list: a panel for writing a new
 * note and a scrolling list of existing notes, stacked in an order read from a saved preference.
 * It listens to the client notes notifier through a weak listener. Note events for the same study
 * update that header, and added or deleted notes reload the list on the Swing event thread. The
 * copy and drag icons in the title banner both export text from getDataToExport, which renders the
 * header's notes plus the note being written through a text template. Closing the window calls
 * createNote on the creation panel.
 */
package lorratec.notes.tmr.gui.notes;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import lorratec.awt.AbstractDialog;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.generic.thisLorratecApplication;
import lorratec.notes.Note;
import lorratec.notes.NotesMessagesTransferHandler;
import lorratec.notes.NotesPermission;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.events.ClientNoteAddedEvent;
import lorratec.notes.tmr.events.ClientNoteAndMessageEvent;
import lorratec.notes.tmr.events.ClientNoteDeletedEvent;
import lorratec.om.structuredReport.gui.StructuredReportViewer;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * Window for managing the notes and messages on an element.
 * 
 */
public class NotesWindow extends JDialog implements IEventListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Key of the boolean preference read in the constructor; when absent it defaults to true.
	 */
	private static final String SORT_ORDER_PROPERTY = "notesOrderingLastFirst";

	/** Window title */
	public static final String WINDOW_TITLE = Language.translate("Notes");

	private JFrame parent;

	/**
	 * The whole list goes to the creation panel, but only element 0 is listed, exported and
	 * updated by events. So it must be non-empty, and its first element must be an ElMM.
	 */
	private List<basicElHeader> headers;

	private NotesCreationPanel creationPanel;

	private NotesListingScrollPanel notesListing;

	/**
	 * Chooses the grid rows of the two panels in buildGUI and is also passed to both panels; the
	 * constructor overwrites this default before the GUI is built.
	 */
	private boolean displayLastFirst = true;

	/**
	 * Constructor
	 * 
	 * @param parent Parent frame
	 * @param headers Headers for managing notes
	 */
	public NotesWindow(JFrame parent, List<basicElHeader> headers) {
		super(parent, WINDOW_TITLE);
		this.parent = parent;
		this.headers = headers;
		// read preference regarding sorting order
		this.displayLastFirst = thisLorratecApplication.getBooleanProperty(SORT_ORDER_PROPERTY, true);
		// Built after headers and displayLastFirst are assigned, because buildGUI reads both.
		this.buildGUI();

		// add listener for Note
		ClientNotesAndMessagesNotifier.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// save current note under construction
				creationPanel.createNote();
			}
		});
	}

	private void buildGUI() {
		// make a modal dialog
		setModal(true);

		Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// title
		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new GridBagLayout());
		titlePanel.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		GBC gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GBC.LINE_START).setInsets(10).setFill(GBC.HORIZONTAL);
		contentPane.add(titlePanel, gbc);

		JLabel title = new JLabel(WINDOW_TITLE, ImageIconManager.getInstance().retrieveDefaultIcon("note_32.png"), JLabel.LEFT);
		title.setHorizontalAlignment(JLabel.LEFT);
		title.setFont(title.getFont().deriveFont(20f).deriveFont(Font.BOLD));
		title.setOpaque(true);
		title.setIconTextGap(15);

		title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
		title.setBorder(new EmptyBorder(5, 5, 5, 5));

		// Row 0 of the title panel holds the title at column 0, then the copy and drag icons at
		// columns 1 and 2; only the title takes horizontal weight, so the icons stay at its right.
		gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GBC.LINE_START).setFill(GBC.HORIZONTAL);
		titlePanel.add(title, gbc);

		JLabel copyIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("copy_16.png"));
		copyIconLabel.setToolTipText(Language.translate("Copy all notes to clipboard"));
		gbc = new GBC(1, 0).setAnchor(GBC.LINE_START).setInsets(5);
		titlePanel.add(copyIconLabel, gbc);

		// mouse listener for the copy
		copyIconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// The export is computed at press time, so the clipboard text includes the note
				// currently being written.
				StringSelection selection = new StringSelection(getDataToExport());
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(selection, selection);
			}
		});

		JLabel dragIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("hand_16.png"));
		dragIconLabel.setToolTipText(Language.translate("Drag to an external application to export all notes"));
		// The handler starts with empty data; the press listener below fills it with fresh export
		// text just before each drag starts.
		dragIconLabel.setTransferHandler(new NotesMessagesTransferHandler(""));
		dragIconLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		gbc = new GBC(2, 0).setAnchor(GBC.LINE_START).setInsets(5);
		titlePanel.add(dragIconLabel, gbc);

		// mouse listener starting the drag export
		dragIconLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				JComponent comp = (JComponent) me.getSource();
				NotesMessagesTransferHandler handler = (NotesMessagesTransferHandler) comp.getTransferHandler();
				handler.setData(getDataToExport());
				// Starts the drag with the data just set on the handler, requesting the MOVE
				// action.
				handler.exportAsDrag(comp, me, TransferHandler.MOVE);
			}
		});

		// creation panel
		this.creationPanel = new NotesCreationPanel(this.parent, this.headers, this.displayLastFirst);
		// The panel is still created when the user lacks ADD permission, only hidden, so
		// getCreatedNote and createNote on close can still be called.
		this.creationPanel.setVisible(NotesPermission.isCurrentUserAllowedTo(NotesPermission.ADD));
		// Example: with displayLastFirst true, the creation panel takes row 1 and the listing row
		// 2, so the input sits under the title above the list; false swaps the rows.
		gbc = new GBC(0, this.displayLastFirst ? 1 : 2).setWeight(1, 0).setFill(GBC.HORIZONTAL).setInsets(5, 10, 10, 10);
		contentPane.add(this.creationPanel, gbc);

		// listing panel
		this.notesListing = new NotesListingScrollPanel(this.parent, ((ElMM) this.headers.get(0)).getStudyIdentifier(), this.displayLastFirst);
		this.notesListing.setPreferredSize(new Dimension(500, 500));
		this.notesListing.setAvailableNotes(this.headers.get(0));
		gbc = new GBC(0, this.displayLastFirst ? 2 : 1).setWeight(1, 1).setFill(GBC.BOTH).setInsets(5, 10, 10, 10);
		contentPane.add(this.notesListing, gbc);

		// Sizes the dialog before positioning so the placement relative to the parent uses the
		// final size.
		pack();

		// position dialog
		AbstractDialog.positionRelativeToOwner(this, this.parent);
	}

	@Override
	public void eventReceived(final Event event) {
		// Other event types are ignored.
		if (event instanceof ClientNoteAndMessageEvent) {
			ClientNoteAndMessageEvent evt = (ClientNoteAndMessageEvent) event;
			// process only the notes of this study
			if (!evt.getStudy().isSameStudy(((ElMM) this.headers.get(0)).getStudyIdentifier())) {
				return;
			}

			// update header
			evt.updateDocument((ElMM) (this.headers.get(0)));

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Other ClientNoteAndMessageEvent subtypes still update the header above but
					// do not reload the list.
					if (event instanceof ClientNoteAddedEvent || event instanceof ClientNoteDeletedEvent) {
						// refresh note list
						// need to give new value as "headers.get(0)" has been modified
						notesListing.setAvailableNotes(headers.get(0));
					}
				}
			});
		}
	}

	/**
	 * Returns null when there are no headers, or an empty string when the template fails.
	 * Otherwise it returns the template's output for the first header's notes plus the unsaved
	 * note.
	 */
	private String getDataToExport() {
		// data to export
		if (this.headers != null && !this.headers.isEmpty()) {
			// export data using FileTemplate
			basicElHeader header = this.headers.get(0);

			// get list of notes
			List<Note> notes = null;
			if (header != null) {
				// notes from the header
				notes = new ArrayList<Note>(header.getNotes());
				// add also the note which is currently being created
				Note currentNewNote = this.creationPanel.getCreatedNote();
				if (currentNewNote != null) {
					notes.add(currentNewNote);
				}
			}

			// The template can refer to the note list as "notes" and to the header as "document".
			PropertiesObjects propertiesObjects = new PropertiesObjects();
			propertiesObjects.put("notes", new VectorPropertiesAdapter<Note>(notes));
			propertiesObjects.put("document", header);

			FileTemplate fileTemplate = new FileTemplate(propertiesObjects);

			String result = "";
			try {
				// Resolves notes/notes.txt under the structured report template directory.
				File txtTemplateFile = new File(StructuredReportViewer.getTemplateDirectory(), TXT_TEMPLATE_PATH);
				result = fileTemplate.generateFromFile(txtTemplateFile);
			} catch (HeadlessException | FileTemplateException | LorratecProperties.NoSuchPropertyException e) {
				// The error is recorded, and the result stays an empty string.
				System_Out_Display.addSaveError(e);
			}
			return result;
		} else {
			return null;
		}

	}

	/**
	 * Built with File.separator so the relative path matches the platform.
	 */
	private static final String TXT_TEMPLATE_PATH = "notes" + File.separator + "notes.txt";

}
