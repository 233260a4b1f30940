/*
 * A modal dialog for creating or editing a physician: name, identifier, publishing language,
 * whether the physician receives media, and which layouts apply. The constructor builds the whole
 * GUI from the given doctor, that doctor's layout couples and the available layouts. The caller
 * shows the dialog, then reads isOKselected, getDoctor and getDoctorLayouts, which build their
 * results from the widgets' current state. Two check boxes drive the enabled state of the layout
 * controls through one item listener, and isBuilt stops those updates until construction is
 * finished.
 */
package lorratec.entity.tmpc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import lorratec.awt.AbstractDialog;
import lorratec.db.Correspondancies;
import lorratec.db.Doctor;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.couple;

public class NewReferring extends JDialog {
	/**
	 * Physician being edited; when null, the fields start empty.
	 */
	private Doctor ref = null;
	/**
	 * Layouts assigned to the physician, as couples whose first item is matched against layout
	 * names; null selects "Uses default layouts".
	 */
	private List refLayouts = null;
	/**
	 * Available layouts as LayoutLight entries; their names fill the list, so it must not be null.
	 */
	private Vector layouts = null;
	/**
	 * Set to true only by OK; Cancel sets it to false and closing the window leaves it unchanged.
	 */
	private boolean resultOK = false;
	/**
	 * Couples whose first item is the stored language code and whose second is the label shown.
	 * Combo index i+1 maps to entry i, because index 0 is "Hospital language".
	 */
	private List languages = null;

	/**
	 * Until this flag is set at the end of buildTheGUI, both update methods return without
	 * touching any widget.
	 */
	private boolean isBuilt = false;

	// GUI
	private JPanel mainPanel = null;
	// GUI: top panel
	private JPanel topPanel = null;
	private JLabel labelName = null;
	private JTextField textName = null;
	private JLabel labelId = null;
	private JTextField textId = null;

	private JLabel labelLanguage = null;
	private JComboBox comboLanguage = null;

	private JCheckBox checkExport = null;
	// GUI: central
	private JPanel centralPanel = null;
	private JLabel labelLayout = null;
	private JCheckBox checkDefaultLayouts = null;
	private DefaultListModel listModel = null;
	private JList listLayouts = null;
	// GUI: bottom
	private JPanel bottomPanel = null;
	private JPanel subPanelButtons = null;
	private JButton buttonOK = null;
	private JButton buttonCancel = null;

	private MyActionListener actionListener = null;
	private SymWindow aSymWindow = null;
	private SymMouse aSymMouse = null;
	private MyItemListener anItemListener = null;

	public NewReferring(Doctor ref, List refLayouts, Vector layouts) {
		this.ref = ref;
		this.refLayouts = refLayouts;
		this.layouts = layouts;
		buildTheGUI();
	}

	private void buildTheGUI() {
		// The listeners are created first because the widget setup below registers them.
		actionListener = new MyActionListener();
		aSymWindow = new SymWindow();
		aSymMouse = new SymMouse();
		anItemListener = new MyItemListener();

		addWindowListener(aSymWindow);
		setTitle(Language.translate("Edit physician"));

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));

		// GUI: top
		GridBagLayout topPanelLayout = new GridBagLayout();
		topPanel = new JPanel(topPanelLayout);

		labelName = new JLabel(Language.translate("Name"));
		// One constraints object is reused for every widget. GridBagLayout.setConstraints copies
		// it, so later changes to gridx, gridy, width or weight leave earlier widgets unaffected.
		GridBagConstraints c = new GridBagConstraints();

		c.anchor = GridBagConstraints.WEST;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.insets = new Insets(0, 0, 5, 10);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.weighty = 0.3;

		topPanelLayout.setConstraints(labelName, c);
		topPanel.add(labelName);

		labelId = new JLabel(Language.translate("ID"));
		c.gridy = 1;
		topPanelLayout.setConstraints(labelId, c);
		topPanel.add(labelId);

		labelLanguage = new JLabel(Language.translate("Language"));
		c.gridy = 2;
		topPanelLayout.setConstraints(labelLanguage, c);
		topPanel.add(labelLanguage);

		// The fields go in column 1 with weightx 1.0, so they take the extra width.
		textName = new JTextField();
		if (this.ref != null) {
			textName.setText(this.ref.getName());
		}
		textName.setPreferredSize(new Dimension(150, 20));
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 1.0;
		topPanelLayout.setConstraints(textName, c);
		topPanel.add(textName);

		textId = new JTextField();
		if (this.ref != null) {
			// The stored identifier is shown as entered.
			textId.setText(this.ref.getPrimaryIdentifierValue());
		}
		textId.setPreferredSize(new Dimension(150, 20));
		c.gridy = 1;
		topPanelLayout.setConstraints(textId, c);
		topPanel.add(textId);

		comboLanguage = new JComboBox();
		this.languages = Correspondancies.getPublishingLanguages();
		// Index 0 means no specific language; getDoctor maps it back to null.
		comboLanguage.addItem(Language.translate("Hospital language"));
		for (int i = 0; i < this.languages.size(); i++) {
			comboLanguage.addItem(((couple) this.languages.get(i)).getSecond());
			// The doctor's stored code is compared with each couple's first item; with no match,
			// index 0 stays selected.
			if ((this.ref != null) && (this.ref.getLanguage() != null) && this.ref.getLanguage().equals(((couple) this.languages.get(i)).getFirst())) {
				comboLanguage.setSelectedIndex(i + 1);
			}
		}
		comboLanguage.setPreferredSize(new Dimension(200, 20));
		c.gridy = 2;
		topPanelLayout.setConstraints(comboLanguage, c);
		topPanel.add(comboLanguage);

		// Starts checked and is overwritten with the physician's receivesMedia once the GUI is
		// built.
		checkExport = new JCheckBox(Language.translate("Receives media"), true);
		checkExport.addItemListener(anItemListener);
		c.gridx = 0;
		c.gridy = 3;
		// Spans both columns under the labels and fields.
		c.gridwidth = 2;
		topPanelLayout.setConstraints(checkExport, c);
		topPanel.add(checkExport);

		mainPanel.add("North", topPanel);

		// GUI: central
		centralPanel = new JPanel(new BorderLayout());
		JPanel subPanelLayoutLeft = new JPanel(new BorderLayout());
		labelLayout = new JLabel(Language.translate("Layouts"));
		subPanelLayoutLeft.add("North", labelLayout);

		checkDefaultLayouts = new JCheckBox(Language.translate("Uses default layouts"), false);
		checkDefaultLayouts.addItemListener(anItemListener);
		subPanelLayoutLeft.add("Center", checkDefaultLayouts);
		centralPanel.add("West", subPanelLayoutLeft);

		JPanel subPanelLayoutRight = new JPanel(new BorderLayout());
		listModel = new DefaultListModel();
		// The model is filled before the JList is created on it.
		this.fillLayouts();
		listLayouts = new JList(listModel);
		// The physician's own layouts are preselected, so OK keeps them.
		for (int i = 0; this.refLayouts != null && i < this.refLayouts.size(); i++) {
			// Layouts are matched by name, because the list model holds layout names.
			int index = listModel.indexOf(((couple) this.refLayouts.get(i)).getFirst());
			listLayouts.addSelectionInterval(index, index);
		}
		listLayouts.addMouseListener(aSymMouse);
		JScrollPane scrollLayouts = new JScrollPane(listLayouts);
		scrollLayouts.setMaximumSize(new Dimension(160, 200));
		subPanelLayoutRight.add("Center", scrollLayouts);
		centralPanel.add("Center", subPanelLayoutRight);

		mainPanel.add("Center", centralPanel);

		// GUI: bottom
		bottomPanel = new JPanel(new BorderLayout());
		subPanelButtons = new JPanel(new FlowLayout());
		buttonOK = new JButton(Language.translate("OK"));
		buttonOK.addActionListener(actionListener);
		subPanelButtons.add(buttonOK);

		buttonCancel = new JButton(Language.translate("Cancel"));
		buttonCancel.addActionListener(actionListener);
		subPanelButtons.add(buttonCancel);

		bottomPanel.add("Center", subPanelButtons);
		mainPanel.add("South", bottomPanel);

		getContentPane().setLayout(new BorderLayout());
		getRootPane().setBorder(BorderFactory.createBevelBorder(10));
		getContentPane().add("Center", mainPanel);

		setSize(350, 320);
		AbstractDialog.positionRelativeToOwner(this, thisLorratecApplication.getReferenceFrame());
		setModal(true);

		// The flag is set before the physician's settings are applied, so the setSelected calls
		// below fire item events that do update the layout controls.
		isBuilt = true;
		if (this.ref != null) {
			checkExport.setSelected(this.ref.receivesMedia());
		}
		// With no assigned layouts, checking the defaults box disables the layout list through the
		// item listener.
		if (this.refLayouts == null) {
			checkDefaultLayouts.setSelected(true);
		}
	}

	private void fillLayouts() {
		for (int i = 0; i < this.layouts.size(); i++) {
			listModel.addElement(((LayoutLight) this.layouts.elementAt(i)).getName());
		}
	}

	/**
	 * When media export is off, the defaults check box is disabled; the list's enabled state is
	 * then recomputed from the defaults box alone.
	 */
	private void updateGUIFromExport() {
		if (!isBuilt) {
			return;
		}
		boolean state = checkExport.isSelected();
		checkDefaultLayouts.setEnabled(state);
		updateGUIFromDefaultLayout(!state);
	}

	private void updateGUIFromDefaultLayout(boolean forceDisabled) {
		if (!isBuilt) {
			return;
		}
		// The list can be edited only while default layouts are not used.
		boolean state = !checkDefaultLayouts.isSelected();
		listLayouts.setEnabled(state);
	}

	public boolean isOKselected() {
		return resultOK;
	}

	/**
	 * Builds a new Doctor from the current field values instead of changing ref, and copies the
	 * edited physician's DoctorI onto it.
	 */
	public Doctor getDoctor() {
		Doctor doctor = new Doctor(textName.getText(), textId.getText(), null);
		if (this.ref != null) {
			doctor.setDoctorI(this.ref.getDoctorI());
		}
		doctor.setReceivesMedia(checkExport.isSelected());
		if (comboLanguage.getSelectedIndex() == 0) {
			doctor.setLanguage(null);
		} else {
			// For example, combo index 2 maps to languages entry 1 and stores that couple's code.
			doctor.setLanguage((String) ((couple) this.languages.get(comboLanguage.getSelectedIndex() - 1)).getFirst());
		}
		return doctor;
	}

	/**
	 * Returns null both when defaults are checked and when nothing is selected. Otherwise it
	 * returns one couple per selected layout name, each with a null second item.
	 */
	public Vector getDoctorLayouts() {
		if (checkDefaultLayouts.isSelected()) {
			return null;
		}
		Vector layouts = new Vector();
		Object[] values = listLayouts.getSelectedValues();

		if (values.length == 0) {
			return null;
		}
		for (int i = 0; i < values.length; i++) {
			layouts.addElement(new couple(values[i], null));
		}
		return layouts;
	}

	/**
	 * Both buttons only hide the modal dialog, which returns control to the code that showed it;
	 * only OK sets the result to true.
	 */
	private class MyActionListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			if (object == NewReferring.this.buttonOK) {
				resultOK = true;
				NewReferring.this.setVisible(false);
			} else if (object == NewReferring.this.buttonCancel) {
				resultOK = false;
				NewReferring.this.setVisible(false);
			}
		}
	}

	private class SymMouse extends java.awt.event.MouseAdapter {
		public void mouseClicked(MouseEvent event) {
			Object object = event.getSource();
			if (object == NewReferring.this.listLayouts) {
			}
		}
	}

	/**
	 * Closing the window hides the dialog like Cancel but leaves resultOK as it was.
	 */
	private class SymWindow extends java.awt.event.WindowAdapter {
		public void windowClosing(WindowEvent event) {
			Object object = event.getSource();
			if (object == NewReferring.this) {
				Frame1_WindowClosing(event);
			}
		}
	}

	void Frame1_WindowClosing(WindowEvent event) {
		this.setVisible(false);
	}

	/**
	 * Each check box change is sent to the update method for that box.
	 */
	private class MyItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			Object source = e.getItemSelectable();

			if (source == checkExport) {
				updateGUIFromExport();
			} else if (source == checkDefaultLayouts) {
				updateGUIFromDefaultLayout(false);
			}
		}
	}
}
