/*
 * Modal dialog that lists a PresetManager's presets through the manager's own list model and
 * offers buttons to add, edit, remove and mark a default preset. Widgets are built on each
 * setVisible(true), so the display flags must be set before showing. Button clicks and the window
 * close box go through the inner SymAction and SymWindow listeners to handlers that delegate to
 * the manager. The properties, remove and default buttons are enabled only while an item is
 * selected, and the default preset carries a translated suffix. A main method runs the dialog
 * standalone on folders under the working directory.
 */
package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.awt.AbstractDialog;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomprint.ui.layout.DicomPrintLayoutPresetManager;
import lorratec.runtime.ExitCode;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Special dialog for the preset administration (remove or add modification.)
 */
public class PresetsDialog extends JDialog {

	private PresetManager presetMgr;
	/**
	 * Shared with the manager; the dialog never alters the model directly, so the list shows
	 * whatever the manager puts in it.
	 */
	private ListModel listModel;
	
	private JPanel centralPanel = null;
	private JPanel buttonsPanel = null;
	private JList list = null;
	private JButton buttonAdd = null;
	private JButton buttonProperties = null;
	private JButton buttonDelete = null;
	private JButton buttonSetDefault = null;
	private JButton buttonClose = null;

	/**
	 * Parent for the child dialogs opened from here and reference for positioning; it is null when
	 * started from main.
	 */
	private Frame owner = null;

	private SymAction actionListener = null;
	private SymWindow aSymWindow = null;
	
	/**
	 * Read only when the widgets are built on setVisible(true).
	 */
	private boolean displayDefaultButton = true;
	private boolean displayAddButton = true;
	
	/** 
	 * Creates a new window
	 */
	public PresetsDialog(Frame owner, String title, PresetManager presetManager, String propertiesText ) {
		// Modal, so setVisible(true) blocks the caller until the dialog is disposed.
		super(owner, title, true);		
	
		this.owner = owner;
		this.presetMgr = presetManager;
		this.propertiesText = propertiesText;
		listModel = presetMgr.getListModel();
	}

	public PresetsDialog(Frame owner, String title, PresetManager presetManager) {
		// The default label "Properties" is translated only when the button is built.
		this(owner, title, presetManager, "Properties");
	}
	
	@Override
	public void setVisible(boolean b) {
		// Widgets are created here rather than in the constructor, so the display flags set after
		// construction still apply.
		if (b) {
			buildTheGui();
		}
		super.setVisible(b);
	}

	/**
	 * Standalone run: points the local and private preset properties at folders under the working
	 * directory, creates them, and shows the print-layout presets non-modally; closing the window
	 * exits the process.
	 */
	public static void main(String[] args) {
		
		File presetDir = new File(System.getProperty("user.dir"), "Presets");
		thisLorratecApplication.setProperty("localPresetPath", presetDir.getAbsolutePath());
		presetDir.mkdirs();
		
		File privateDir = new File(System.getProperty("user.dir") + File.separator+ "Private", "Presets");
		thisLorratecApplication.setProperty("privateKeyPath", privateDir.getAbsolutePath());
		privateDir.mkdirs();
		PresetsDialog dlg = new PresetsDialog(null,
				 "test", 
				 DicomPrintLayoutPresetManager.getPresetManager()); 
		dlg.setModal(false);
		dlg.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(ExitCode.OK.getExitCode());
			}
		});
		dlg.setVisible(true);
	}

	private void buildTheGui() {		
		
		actionListener = new SymAction();
		aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		
		//
		//Central Panel
		centralPanel = new JPanel();
		centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));
		BorderLayout centralLayout = new BorderLayout();
		centralLayout.setVgap(20);
		centralPanel.setLayout(centralLayout);

		list = new JList(listModel);
		list.setCellRenderer(new DicomPrinterCellRenderer());
		// Single selection, since every handler acts on getSelectedValue only.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scrollList = new JScrollPane(list);

		centralPanel.add(BorderLayout.CENTER, scrollList);

		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				onSelectionChanged();
			}
		});
		
		// A double-click selects the item nearest the pointer, as given by locationToIndex, and
		// opens its properties.
		MouseListener mouseListener = new MouseAdapter() {
		     public void mouseClicked(MouseEvent e) {
		         if (e.getClickCount() == 2) {
		             int index = list.locationToIndex(e.getPoint());
		             list.setSelectedIndex(index);
		             onProperties();
		         }
		     }
		 };
		  list.addMouseListener(mouseListener);

		//
		//Button panel
		buttonsPanel = new JPanel();
		// Zero rows and one column: each button and glue gets an equal-height cell stacked
		// vertically, and the three glue components leave empty cells that push Close to the
		// bottom.
		GridLayout buttonsLayout = new GridLayout(0, 1);
		buttonsLayout.setVgap(10);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));
		buttonsPanel.setLayout(buttonsLayout);

		//Add
		buttonAdd = new JButton(Language.translate("Add") + " ...");
		buttonAdd.addActionListener(actionListener);
		buttonAdd.setMinimumSize(new Dimension(70, 20));
		buttonAdd.setMaximumSize(new Dimension(130, 30));
		if (displayAddButton) {
			buttonsPanel.add(buttonAdd);
		}

		//Properties
		String theProperties = Language.translate(propertiesText) + " ...";
		buttonProperties = new JButton(theProperties);
		buttonProperties.addActionListener(actionListener);
		buttonProperties.setMinimumSize(new Dimension(70, 20));
		buttonProperties.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonProperties);

		//Remove
		buttonDelete = new JButton(Language.translate("Remove"));
		buttonDelete.addActionListener(actionListener);
		buttonDelete.setMinimumSize(new Dimension(70, 20));
		buttonDelete.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonDelete);

		//Default
		buttonSetDefault = new JButton(Language.translate("Set As Default"));
		buttonSetDefault.addActionListener(actionListener);
		buttonSetDefault.setMinimumSize(new Dimension(70, 20));
		buttonSetDefault.setMaximumSize(new Dimension(130, 30));
		if (displayDefaultButton) {
			buttonsPanel.add(buttonSetDefault);
		}
		
		//
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());
		
		//Close
		buttonClose = new JButton(Language.translate("Close"));
		buttonClose.addActionListener(actionListener);
		buttonClose.setMinimumSize(new Dimension(70, 20));
		buttonClose.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonClose);

		
		//
		//Main panel
		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setHgap(15);
		getContentPane().setLayout(mainLayout);
		getRootPane().setBorder(BorderFactory.createBevelBorder(10));
		getContentPane().add(BorderLayout.CENTER, centralPanel);
		getContentPane().add(BorderLayout.EAST, buttonsPanel);

		setMinimumSize(new Dimension(300, 200));
		setPreferredSize(new Dimension(450, 300));
		this.pack();

		AbstractDialog.positionRelativeToOwner(this, owner);
		
		// Sets the initial button states, since no item is selected yet.
		onSelectionChanged();
		
		// Escape disposes the dialog, just like Close.
		AbstractDialog.addEscapeActionListener(this, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}

	//	AWT Listeners
	//	===============================
	class SymWindow extends java.awt.event.WindowAdapter {
		public void windowClosing(java.awt.event.WindowEvent event) {
			Object object = event.getSource();
			if (object == PresetsDialog.this)
				Frame1_WindowClosing(event);
		}
	}
	/**
	 * Shared close path for the window close box and the Close button; dispose ends a blocking
	 * modal setVisible(true) call.
	 */
	void Frame1_WindowClosing(java.awt.event.WindowEvent event) {
		dispose();
	}
	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			if (object == buttonClose)
				Frame1_WindowClosing(null);
			else if (object == buttonProperties)
				onProperties();
			else if (object == buttonAdd)
				onAdd();
			else if (object == buttonDelete)
				onRemove();
			else if (object == buttonSetDefault)
				onSetDefault();
		}
	}

	/**
	 * Remove the selected item 
	 */
	void onRemove() {
		// Index 1 is the second button, Cancel; any other answer goes on with the removal.
		int rep = LorratecDialog.dialog(
				Language.translate("Remove"),
				Language.translate("Are you sure that you want to remove this item ?"),
				Language.translate("OK"),
				Language.translate("Cancel"),
				owner,
				LorratecDialog.ICON_QUESTION);

		//1: cancelled by the user
		if (rep == 1) {
			return;
		}

		Info ci = (Info) list.getSelectedValue();
		if (ci != null) {
			// The manager removes the preset; the button states are then recomputed because the
			// selection may be gone.
			presetMgr.destroyInfo(ci);
			onSelectionChanged();
		}
	}
	
	/**
	 * Set the selected item as default 
	 */
	void onSetDefault() {
		Info ci = (Info) list.getSelectedValue();
		if (ci != null) {
			// The default is stored by name and the renderer matches it by name, so presets
			// sharing that name would all show the suffix.
			presetMgr.setDefaultPreset(ci.getName(), owner);
			presetMgr.updateGui();
		}
	}

	/**
	 * Add a new item 
	 */
    private void onAdd() {
		// The list picks up any new preset through the shared model; only the button states are
		// recomputed here.
		presetMgr.openNewPresetDialog(owner);
		onSelectionChanged();
	}
	
    /**
     * Listener for changes
     */
	private void onSelectionChanged() {
		boolean isSelected = list.getSelectedValue() != null;
		buttonProperties.setEnabled(isSelected);
		buttonDelete.setEnabled(isSelected);
		buttonSetDefault.setEnabled(isSelected);
	}
	
    /**
     * Properties: allow to modify the selected item 
     */
	private void onProperties() {

		//--Get the preset
		Info info = (Info) list.getSelectedValue();
		// Editing happens in the preset's own dialog; nothing here saves or refreshes afterwards.
		if (info != null) {
			//--Open the properties
			info.openDialog(owner);
		}
	}
	
	
	
	/**
	 * Display the item with the default tag 
	 */
	private class DicomPrinterCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(
				JList list,
				Object value, 
				int index,
				boolean isSelected,
				boolean cellHasFocus) {

			// Shows the preset name instead of toString, for example "Standard (Default)" when the
			// name equals the manager's default preset; a null value renders as an empty string.
			Info info = (Info) value;
			String s = (info != null) ? info.getName() : "";
			if (info != null && info.getName().equals(presetMgr.getDefaultPreset()))
				s += " (" + Language.translate("Default") + ")";

			return super.getListCellRendererComponent(list, s, index, isSelected, cellHasFocus);
		}
	}

	
	/**
	 * Must be called before setVisible(true) to affect the buttons.
	 */
	public void setDisplayDefaultButton(boolean displayDefaultButton) {
		this.displayDefaultButton = displayDefaultButton;
	}

	
	public void setDisplayAddButton(boolean displayAddButton) {
		this.displayAddButton = displayAddButton;
	}
	
	/**
	 * Untranslated label for the properties button, passed to Language.translate when the widgets
	 * are built.
	 */
	private String propertiesText = null;
}
