/*
 * Shows a modal dialog for managing referring physicians, all fed from a TMPCWorkingThread. A
 * sortable table of known doctors sits beside a details text area, and a second list holds unknown
 * referring names. New and Edit open a NewReferring dialog and push the result to the server
 * through the working thread, then patch the table and the layout map in place. Delete and
 * Associate mark the selected unknown as checked, optionally alias it to the selected doctor, and
 * send it to the server. Refresh reloads all three collections from the working thread and
 * rebuilds both views.
 */
package lorratec.entity.tmpc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.awt.AbstractDialog;
import lorratec.db.Doctor;
import lorratec.entity.tmp.UnknownReferring;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.couple;
import lorratec.util.memo;

public class ReferringsManager extends JDialog {

	private static int DEFAULT_FONT_SIZE = 12;
	// variables
	private Vector referrings = null;
	/**
	 * Maps a doctor id to a Vector of couple entries, one per layout that doctor uses; a missing
	 * key means the doctor uses the hospital layouts.
	 */
	private Hashtable referringsLayouts = null;
	/**
	 * Holds the unknown referrings exactly as the working thread returned them; deleting or
	 * associating does not remove entries from it, only refresh replaces it.
	 */
	private Vector unknownReferrings = null;
	/**
	 * Parallel to listModel: the name at list index i belongs to the UnknownReferring at index i
	 * here, so both must be changed together at the same index.
	 */
	private Vector listedUnknowns = new Vector();
	/**
	 * Shared with the caller and used for every server round trip and every reload.
	 */
	private TMPCWorkingThread workingThread = null;
	/**
	 * Only applied to the table header font.
	 */
	private int fontSize = DEFAULT_FONT_SIZE;
	// GUI components and stuff
	private JTable referringsTable = null;
	private TableModelReferrings tableModelRef = null;
	private JButton buttonNew = null;
	private JButton buttonEdit = null;
	private JButton buttonRefresh = null;
	private JButton buttonClose = null;
	private JTextArea details = null;
	private JList listUnknown = null;
	private DefaultListModel listModel = null;
	private JButton buttonDelete = null;
	private JButton buttonMatch = null;
	private MyActionListener actionListener = null;
	private JFrame parent = null;

	/***********************************************************************************************
	 * Constructor
	 **********************************************************************************************/
	public ReferringsManager(TMPCWorkingThread wt, JFrame owner) {
		// The dialog is modal, so the caller is blocked until Close disposes it; the three
		// collections are read from the working thread before the GUI is built because buildTheGUI
		// fills the views from them.
		super(owner, Language.translate("TM-Publisher") + ": " + Language.translate("Referring physicians management"), true);
		parent = owner;
		referrings = wt.getReferrings();
		referringsLayouts = wt.getAdditionalReferringsInfo();
		unknownReferrings = wt.getUnknownReferrings();
		workingThread = wt;
		buildTheGUI();
	}

	/***********************************************************************************************
	 * Build the GUI of the dialog
	 **********************************************************************************************/
	private void buildTheGUI() {
		// One listener instance serves all six buttons and tells them apart by event source.
		actionListener = new MyActionListener();
		Font theFont = null;
		// ------------------------------------------------------------------------------
		// - the main panel
		// ------------------------------------------------------------------------------
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));

		// ------------------------------------------------------------------------------
		// - the west part
		// ------------------------------------------------------------------------------
		JPanel panel1 = new JPanel(new BorderLayout());

		// Create the referrings table (referring physicians)
		tableModelRef = new TableModelReferrings();
		// Setup order matters: the model is configured and given its doctors, then bound to the
		// JTable it paints into, then gets its header mouse listener, and only then is filled.
		tableModelRef.initFromConfigFile();
		tableModelRef.setDoctors(referrings);
		referringsTable = new JTable(tableModelRef);
		tableModelRef.setDisplayingTable(referringsTable);
		tableModelRef.addTableModelListener(referringsTable);
		tableModelRef.addMouseListenerToHeaderInTable();
		tableModelRef.fillTable();
		referringsTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		referringsTable.getSelectionModel().addListSelectionListener(new myTableSelectionListener());
		referringsTable.getTableHeader().setReorderingAllowed(false);
		theFont = referringsTable.getTableHeader().getFont();
		referringsTable.getTableHeader().setFont(new Font(theFont.getName(), theFont.getStyle(), fontSize));
		JScrollPane scrollReferrings = new JScrollPane(referringsTable);
		scrollReferrings.setPreferredSize(new Dimension(200, 300));

		panel1.add(BorderLayout.NORTH, new JLabel(Language.translate("Referring physicians")));
		panel1.add(BorderLayout.CENTER, scrollReferrings);

		mainPanel.add(BorderLayout.WEST, panel1);

		// ------------------------------------------------------------------------------
		// - the center part
		// ------------------------------------------------------------------------------
		JPanel panel2 = new JPanel(new BorderLayout());
		panel2.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 5));

		GridBagLayout panel2Layout = new GridBagLayout();
		JPanel subPanel2 = new JPanel(panel2Layout);

		// Create the "new" button
		buttonNew = new JButton(Language.translate("New"));
		buttonNew.addActionListener(actionListener);

		// n, ne, e, se, s, sw, w, nw, or center
		GridBagConstraints c = new GridBagConstraints();
		// The same constraints object is reused for every cell in this panel; each later button
		// changes only gridx, gridy or anchor, so the insets and weights set here carry over to
		// all of them.
		c.anchor = GridBagConstraints.WEST;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 0, 5, 10);
		c.weightx = 1.0;
		c.weighty = 0;
		panel2Layout.setConstraints(buttonNew, c);
		subPanel2.add(buttonNew);

		// Create the "edit" button
		buttonEdit = new JButton(Language.translate("Edit"));
		buttonEdit.addActionListener(actionListener);
		c.gridy = 1;
		panel2Layout.setConstraints(buttonEdit, c);
		subPanel2.add(buttonEdit);

		// Create the details title
		JLabel detailsTitle = new JLabel(Language.translate("Details"));
		c.gridy = 2;
		panel2Layout.setConstraints(detailsTitle, c);
		subPanel2.add(detailsTitle);

		// Create the "refresh" button
		c.gridy = 0;
		// Second column: Refresh and Close sit in rows 0 and 1 to the right of New and Edit,
		// aligned to the east edge.
		c.gridx = 1;
		c.anchor = GridBagConstraints.EAST;
		buttonRefresh = new JButton(Language.translate("Refresh"));
		buttonRefresh.addActionListener(actionListener);
		panel2Layout.setConstraints(buttonRefresh, c);
		subPanel2.add(buttonRefresh);

		// Create the "close" button
		c.gridy = 1;
		buttonClose = new JButton(Language.translate("Close"));
		buttonClose.addActionListener(actionListener);
		panel2Layout.setConstraints(buttonClose, c);
		subPanel2.add(buttonClose);

		panel2.add(BorderLayout.NORTH, subPanel2);

		// Add the details panel
		details = new JTextArea();
		JScrollPane detailsScroll = new JScrollPane(details);
		detailsScroll.setPreferredSize(new Dimension(180, 200));
		detailsScroll.setMinimumSize(new Dimension(180, 100));
		detailsScroll.setBorder(BorderFactory.createEtchedBorder());

		details.setText("");
		panel2.add(BorderLayout.CENTER, detailsScroll);

		mainPanel.add(BorderLayout.CENTER, panel2);

		// ------------------------------------------------------------------------------
		// - the east part
		// ------------------------------------------------------------------------------
		JPanel panel3 = new JPanel(new BorderLayout());
		panel3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 5, 0, 0, Color.darkGray), BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		GridBagLayout panel3Layout = new GridBagLayout();
		JPanel subPanel3 = new JPanel(panel3Layout);

		// Create the "delete" button
		buttonDelete = new JButton(Language.translate("Delete"));
		buttonDelete.addActionListener(actionListener);

		// n, ne, e, se, s, sw, w, nw, or center
		c = new GridBagConstraints();
		// A fresh constraints object so nothing from the centre panel, such as the east anchor or
		// the right inset, leaks into this panel.
		c.anchor = GridBagConstraints.WEST;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 0, 5, 0);
		c.weightx = 1.0;
		c.weighty = 0;
		panel3Layout.setConstraints(buttonDelete, c);
		subPanel3.add(buttonDelete);

		// Create the "match" button
		buttonMatch = new JButton(Language.translate("Associate"));
		buttonMatch.setToolTipText(Language.translate("Associate this unknown referring physician with the selected physician"));
		buttonMatch.addActionListener(actionListener);
		c.gridy = 1;
		panel3Layout.setConstraints(buttonMatch, c);
		subPanel3.add(buttonMatch);

		// Create the "unknowns" title
		JLabel unknownsTitle = new JLabel(Language.translate("Unknown physicians"));
		c.gridy = 2;
		panel3Layout.setConstraints(unknownsTitle, c);
		subPanel3.add(unknownsTitle);

		panel3.add(BorderLayout.NORTH, subPanel3);

		// Create the unknowns list
		listModel = new DefaultListModel<String>();
		// Filling the model before the JList exists works because the fill touches only listModel
		// and listedUnknowns.
		fillUnknownReferringsList();
		listUnknown = new JList<String>(listModel);
		listUnknown.setMinimumSize(new Dimension(90, 120));
		JScrollPane scrollUnknowns = new JScrollPane(listUnknown);
		scrollUnknowns.setMinimumSize(new Dimension(130, 150));

		panel3.add(BorderLayout.CENTER, scrollUnknowns);

		mainPanel.add(BorderLayout.EAST, panel3);

		// ------------------------------------------------------------------------------
		// - the window
		// ------------------------------------------------------------------------------
		getContentPane().setLayout(new BorderLayout());
		getRootPane().setBorder(BorderFactory.createBevelBorder(10));
		getContentPane().add(BorderLayout.CENTER, mainPanel);

		// pack sizes the window from the preferred sizes set above before it is positioned
		// relative to the application's reference frame.
		pack();
		AbstractDialog.positionRelativeToOwner(this, thisLorratecApplication.getReferenceFrame());
	}

	/***********************************************************************************************
	 * Fill the JList model with the unknownReferrings vector
	 **********************************************************************************************/
	private void fillUnknownReferringsList() {
		// Both containers are cleared together to keep the index pairing between the visible names
		// and the UnknownReferring objects.
		listModel.clear();
		listedUnknowns.clear();
		// An empty unknownReferrings leaves both containers empty.
		for (int i = 0; i < unknownReferrings.size(); i++) {
			listModel.addElement(((UnknownReferring) unknownReferrings.elementAt(i)).getName());
			listedUnknowns.addElement(unknownReferrings.elementAt(i));
		}
	}

	/***********************************************************************************************
	 * Updates the details panel with the selected doctor
	 **********************************************************************************************/
	private void updateDetailsView(Doctor doctor) {
		// Builds one line per fact and replaces the whole text area, so nothing from a previously
		// selected doctor remains.
		StringBuffer text = new StringBuffer();
		text.append(Language.translate("Name")).append(": ").append(doctor.getName()).append("\n");
		text.append(Language.translate("ID")).append(": ").append(doctor.getPrimaryIdentifierValue()).append("\n");
		if (doctor.receivesMedia()) {
			text.append(Language.translate("Receives media")).append("\n");
			// A null language is shown as the hospital language rather than printed as null.
			if (doctor.getLanguage() == null) {
				text.append(Language.translate("Medium language")).append(": ").append(Language.translate("hospital language")).append("\n");
			} else {
				text.append(Language.translate("Medium language")).append(": ").append(doctor.getLanguage()).append("\n");
			}
			// The int doctor id is boxed to look up the layout list; no entry means the hospital
			// layouts apply.
			Vector layouts = (Vector) referringsLayouts.get(doctor.getDoctorI());
			if (layouts == null) {
				text.append(Language.translate("Uses hospital layouts")).append("\n");
			} else {
				// One line per layout, using the first element of each couple; an empty vector
				// adds no layout line at all.
				for (int i = 0; i < layouts.size(); i++)
					text.append(Language.translate("Uses layouts")).append(": ").append(((couple) layouts.elementAt(i)).getFirst()).append("\n");
			}
		} else {
			text.append(Language.translate("Doesn't receive media")).append("\n");
		}
		details.setText(text.toString());
	}

	/***********************************************************************************************
	 * Retrieves the selected unknown referring physician in the listUnknown list.
	 * 
	 * @return the UnknownReferring or null
	 **********************************************************************************************/
	private UnknownReferring getSelectedUnknown() {
		// The entry shown at the selected row is returned. It returns null when nothing is
		// selected.
		int index = listUnknown.getSelectedIndex();
		// Also guards against the list and listedUnknowns getting out of step: an index past the
		// end of listedUnknowns yields null instead of throwing.
		if (index < 0 || index >= listedUnknowns.size())
			return null;
		return (UnknownReferring) listedUnknowns.elementAt(index);
	}

	/***********************************************************************************************
	 * Deletes the selected unknown referring physician
	 **********************************************************************************************/
	private void deleteUnknown() {
		UnknownReferring ref = getSelectedUnknown();
		if (ref == null) {
			LorratecDialog.dialog(Language.translate("Delete unknown referring"), Language.translate("You must select a referring physician"),
					Language.translate("OK"), null, parent, LorratecDialog.ICON_ERROR);
			return;
		}
		// The entry is flagged checked rather than removed on the server; the update call below
		// carries that flag.
		ref.setChecked(true);
		// listedUnknowns is shortened first because removing from listModel changes the JList
		// selection, after which getSelectedIndex would no longer point at the same row.
		listedUnknowns.removeElementAt(listUnknown.getSelectedIndex());
		listModel.removeElementAt(listUnknown.getSelectedIndex());
		// Update the unknown referring physician on the server
		workingThread.updateUnknownReferring(ref);
	}

	/***********************************************************************************************
	 * Bind an unknown referring physician with a valid one in the database
	 **********************************************************************************************/
	private void matchUnknown() {
		UnknownReferring unknownRef = getSelectedUnknown();
		if (unknownRef == null) {
			LorratecDialog.dialog(Language.translate("Match unknown referring"), Language.translate("You must select an 'unknown' referring physician"),
					Language.translate("OK"), null, parent, LorratecDialog.ICON_ERROR);
			return;
		}
		// The doctor comes from the table model's own record of the last selection, not from the
		// JTable's selection model.
		Doctor ref = tableModelRef.getLastSelectedDoctor();
		if (ref == null) {
			LorratecDialog.dialog(Language.translate("Match unknown referring"), Language.translate("You must select a referring physician"),
					Language.translate("OK"), null, parent, LorratecDialog.ICON_ERROR);
			return;
		}
		// A dialog result of 1 ends the method with nothing changed; any other result goes on to
		// associate the two.
		if (LorratecDialog.dialog(Language.translate("Match unknown referring"), Language.translate("Are you sure that you want to match these referring physicians ?")
				+ "\n" + unknownRef.getName() + " --> " + ref.getName(), Language.translate("Yes"), Language.translate("No"), parent, LorratecDialog.ICON_QUESTION) == 1)
			return;
		unknownRef.setChecked(true);
		// The unknown name is linked by doctor id, so the server can resolve it to that doctor
		// from now on.
		unknownRef.setAliasReferring(ref.getDoctorI());
		listedUnknowns.removeElementAt(listUnknown.getSelectedIndex());
		listModel.removeElementAt(listUnknown.getSelectedIndex());
		// Update the unknown referring physician on the server
		workingThread.updateUnknownReferring(unknownRef);
	}

	/***********************************************************************************************
	 * Edit a referring physician
	 **********************************************************************************************/
	private void editReferring() {
		Doctor ref = tableModelRef.getLastSelectedDoctor();
		if (ref == null) {
			LorratecDialog.dialog(Language.translate("Edit physician"), Language.translate("You must select a referring physician"),
					Language.translate("OK"), null, parent, LorratecDialog.ICON_ERROR);
			return;
		}
		// Passes the doctor, its current layout list (null when it uses the hospital layouts) and
		// all available layouts so the dialog can preselect them.
		NewReferring dialog = new NewReferring(ref, (Vector) referringsLayouts.get(ref.getDoctorI()), workingThread.getLayouts());
		dialog.setVisible(true);
		// Cancelling leaves the doctor, table and layout map untouched.
		if (!dialog.isOKselected())
			return;
		// A wait window stays open for the length of the blocking server call and is disposed
		// right after it returns.
		memo m = new memo(Language.translate("Synchronisation"), Language.translate("Synchronising the referring physician update with the server"),
				Language.translate("Please wait"));
		m.setVisible(true);
		Doctor newRef = dialog.getDoctor();
		Vector newLayouts = dialog.getDoctorLayouts();
		// updateReferring returns either a String, the untranslated error message, or, on success,
		// another object; only the String case is treated as failure here.
		Object result = workingThread.updateReferring(newRef, newLayouts);
		m.removeAll();
		m.dispose();
		// On success the fields are copied onto the existing Doctor object rather than swapping in
		// newRef, because the table model holds that same object and fillTable just redraws it.
		if (result instanceof String) {
			LorratecDialog.dialog(Language.translate("Edit physician"), Language.translate((String) result), Language.translate("OK"), null, parent,
					LorratecDialog.ICON_ERROR);
			return;
		}
		// ok, update the selected referring physician
		ref.setName(newRef.getName());
		ref.setPrimaryIdValue(newRef.getPrimaryIdentifierValue());
		ref.setReceivesMedia(newRef.receivesMedia());
		ref.setLanguage(newRef.getLanguage());
		// update the tableModelRef
		tableModelRef.fillTable();
		// update the referringsLayouts table
		referringsLayouts.remove(Integer.valueOf(ref.getDoctorI()));
		// The old entry was removed first, so a null layout list leaves the doctor with no entry
		// and the details view then reports hospital layouts.
		if (newLayouts != null)
			referringsLayouts.put(ref.getDoctorI(), newLayouts);
	}

	/***********************************************************************************************
	 * Create a new referring physician
	 **********************************************************************************************/
	private void newReferring() {
		// No doctor and no layouts are passed, so the dialog starts empty.
		NewReferring dialog = new NewReferring(null, null, workingThread.getLayouts());
		dialog.setVisible(true);
		if (!dialog.isOKselected())
			return;
		memo m = new memo(Language.translate("Synchronisation"), Language.translate("Synchronising the referring physician update with the server"),
				Language.translate("Please wait"));
		m.setVisible(true);
		Doctor newRef = dialog.getDoctor();
		Vector newLayouts = dialog.getDoctorLayouts();
		// For a new doctor a successful result is an Integer holding the id the server assigned; a
		// String is an error message.
		Object result = workingThread.updateReferring(newRef, newLayouts);
		m.removeAll();
		m.dispose();
		if (result instanceof String) {
			LorratecDialog.dialog(Language.translate("New referring physician"), Language.translate((String) result), Language.translate("OK"), null, parent,
					LorratecDialog.ICON_ERROR);
			return;
		}
		// ok, add the new referring physician to the table
		newRef.setDoctorI(((Integer) result).intValue());
		// The id is set on newRef just before this, so the table row and the layout map key below
		// both use the server id.
		tableModelRef.addDoctor(newRef, true);
		// update the referringsLayouts table
		if (newLayouts != null)
			referringsLayouts.put(newRef.getDoctorI(), newLayouts);
	}

	/***********************************************************************************************
	 * Retrieve information about referring physicians
	 **********************************************************************************************/
	private void refresh() {
		// Reloads from the server first; the getters below then return the freshly loaded
		// collections, which replace the references held by this dialog.
		workingThread.retrieveReferringsInformation();
		referrings = workingThread.getReferrings();
		referringsLayouts = workingThread.getAdditionalReferringsInfo();
		unknownReferrings = workingThread.getUnknownReferrings();
		tableModelRef.setDoctors(referrings);
		tableModelRef.fillTable();
		fillUnknownReferringsList();
	}

	/**********************************************************************************************
	 * The class for performing actions
	 **********************************************************************************************/
	class MyActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent event) {
			// Buttons are matched by identity against the fields set in buildTheGUI; any other
			// source is ignored.
			Object object = event.getSource();
			if (object == buttonDelete)
				deleteUnknown();
			else if (object == buttonEdit)
				editReferring();
			else if (object == buttonMatch)
				matchUnknown();
			else if (object == buttonNew)
				newReferring();
			else if (object == buttonRefresh)
				refresh();
			else if (object == buttonClose)
				dispose();
		}
	}

	/**********************************************************************************************
	 * The class for updating the details view as soon as an event is happening on the table
	 **********************************************************************************************/
	class myTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Skips the intermediate events fired while a drag selection is still in progress, so
			// the details are rebuilt only once per change.
			if (e.getValueIsAdjusting())
				return;
			ListSelectionModel selectionModel = referringsTable.getSelectionModel();
			// With multiple rows selected, only the lead row is shown; when the selection is
			// cleared the index is -1 and the previous details stay on screen.
			int row = selectionModel.getLeadSelectionIndex();
			if (row == -1)
				return;
			// The view row index is handed to the model as is to fetch the doctor.
			Doctor doctor = tableModelRef.getDoctorAt(row);
			updateDetailsView(doctor);
		}
	}
}
