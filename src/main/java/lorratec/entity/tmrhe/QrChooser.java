/*
 * Modal dialog that lets the user pick, create or remove query/retrieve presets and then open a
 * query/retrieve window for the chosen one. Presets come from the shared qrPresetManager. A single
 * click copies a preset into the five text fields, and Save builds a new preset from those fields
 * under a name asked for by SaveNewPreset. OK or a double click runs start(), which disposes this
 * dialog and opens QueryRetrieveSCUOpen or QueryRetrieve depending on application properties. Call
 * setCommander before showing the dialog: Cancel can exit the program only through the commander,
 * and QueryRetrieve receives the commander from start().
 */
package lorratec.entity.tmrhe;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

import lorratec.awt.AbstractDialog;
import lorratec.awt.QueryRetrieveSCUOpen;
import lorratec.awt.SaveNewPreset;
import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.Viewer;
import lorratec.om.image.PresetManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class QrChooser
				extends JDialog
{
	/**
	 * Single shared manager, the same instance getPresetManager() returns; Save and Remove both go
	 * through it.
	 */
	static qrPresetManager cipm = qrPresetManager.getPresetManager();
	/**
	 * When non-null, the dialog is positioned relative to this viewer instead of the owner.
	 */
	Viewer thisViewer = null;
	/**
	 * The list of preset presented to the user
	 */
	private JList list1 = null;
	/**
	 * The list model used by list1
	 */
	private ListModel listModel = null;
	/**
	 * "Database AE title"
	 */
	private JTextField textHisAE = null;
	/**
	 * Destination (move) AE title, mapped to QrInfo.getMoveAeTitle().
	 */
	private JTextField textDestAE = null;
	/**
	 * The database IP
	 */
	private JTextField textIPAddress = null;
	/**
	 * The database port
	 */
	private JTextField textIPport = null;
	/**
	 * OK button
	 */
	private JButton buttonSend = null;
	/**
	 * All four buttons share the one SymAction listener, which dispatches by comparing the event
	 * source to each field.
	 */
	private JButton buttonSave = null;
	private JButton buttonDelete = null;
	private JButton buttonCancel = null;

	private JTextField textMyAE = null;
	private SymAction actionListener = null;
	private SymMouse aSymMouse = null;
	private JFrame parent = null;
	/**
	 * Sent as mode 1 (true) or 0 (false) to QueryRetrieveSCUOpen; the QueryRetrieve path does not
	 * use it.
	 */
	private boolean worklistQR = false;
	/**
	 * Stays null unless setCommander is called; with null, Cancel only closes the dialog.
	 */
	private TMRCommander myCommander = null;

	public QrChooser(JFrame owner)
	{
		this(owner, false);
	}

	public QrChooser(JFrame owner, boolean worklistQR)
	{
		// The true flag makes the dialog modal, so a caller's setVisible(true) blocks until the
		// dialog is disposed.
		super(owner, Language.translate("Choose your Query/Retrieve preset"), true);
		this.worklistQR = worklistQR;
		parent = owner;
		buildTheGUI();
	}

	private void buildTheGUI()
	{
		actionListener = new SymAction();
		aSymMouse = new SymMouse();
		JPanel aJPanel;
		JPanel centralPanel = new JPanel();

		GridLayout g;
		BorderLayout b;

		centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));
		b = new BorderLayout();
		b.setVgap(20);
		centralPanel.setLayout(b);

		// The list of presets
		listModel = qrPresetManager.getPresetManager().getListModel();
		list1 = new JList(listModel);
		list1.addMouseListener(aSymMouse);
		// Rows are drawn with the generic preset renderer from PresetManager.
		list1.setCellRenderer(new PresetManager.PresetCellRenderer());
		JScrollPane scrollList = new JScrollPane(list1);
		centralPanel.add("Center", scrollList);

		// The text fields
		aJPanel = new JPanel();
		// Zero rows with two columns lets the grid grow as needed, so each label sits beside its
		// field, giving five label/field rows in the order they are added.
		g = new GridLayout(0, 2);
		g.setHgap(10);
		g.setVgap(10);
		aJPanel.setLayout(g);

		// first line : My AE title
		JLabel labelMyAE = new JLabel(Language.translate("My AE Title"));
		aJPanel.add(labelMyAE);
		textMyAE = new JTextField();
		aJPanel.add(textMyAE);
		// second line : His AE title
		JLabel labelHisAE = new JLabel(Language.translate("Database AE Title"));
		aJPanel.add(labelHisAE);
		textHisAE = new JTextField();
		aJPanel.add(textHisAE);
		// third line : IP address
		JLabel labelIPAddress = new JLabel(Language.translate("IP Address"));
		aJPanel.add(labelIPAddress);
		textIPAddress = new JTextField();
		aJPanel.add(textIPAddress);
		// fourth line : IP port
		JLabel labelIPport = new JLabel(Language.translate("IP Port"));
		aJPanel.add(labelIPport);
		textIPport = new JTextField();
		aJPanel.add(textIPport);
		// fifth line : Move AE title
		JLabel labelDestAE = new JLabel(Language.translate("Destination AE Title"));
		aJPanel.add(labelDestAE);
		textDestAE = new JTextField();
		aJPanel.add(textDestAE);

		centralPanel.add("South", aJPanel);

		// The buttons
		aJPanel = new JPanel();
		// A single column gives seven equal cells: Save, Remove, three empty glue cells, OK,
		// Cancel, which pushes OK and Cancel toward the bottom.
		g = new GridLayout(0, 1);
		g.setVgap(10);
		aJPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));
		aJPanel.setLayout(g);

		buttonSave = new JButton(Language.translate("Save") + " ...");
		buttonSave.addActionListener(actionListener);
		buttonSave.setMinimumSize(new Dimension(70, 20));
		buttonSave.setMaximumSize(new Dimension(130, 30));
		aJPanel.add(buttonSave);

		buttonDelete = new JButton(Language.translate("Remove"));
		buttonDelete.addActionListener(actionListener);
		buttonDelete.setMinimumSize(new Dimension(70, 20));
		buttonDelete.setMaximumSize(new Dimension(130, 30));
		aJPanel.add(buttonDelete);

		aJPanel.add(Box.createVerticalGlue());
		aJPanel.add(Box.createVerticalGlue());
		aJPanel.add(Box.createVerticalGlue());

		buttonSend = new JButton(Language.translate("OK"));
		buttonSend.addActionListener(actionListener);
		buttonSend.setDefaultCapable(true);
		// Enter in any text field therefore triggers OK and thus start().
		getRootPane().setDefaultButton(buttonSend);
		buttonSend.setMinimumSize(new Dimension(70, 20));
		buttonSend.setMaximumSize(new Dimension(130, 30));
		aJPanel.add(buttonSend);

		buttonCancel = new JButton(Language.translate("Cancel"));
		buttonCancel.addActionListener(actionListener);
		buttonCancel.setMinimumSize(new Dimension(70, 20));
		buttonCancel.setMaximumSize(new Dimension(130, 30));
		aJPanel.add(buttonCancel);

		// The main layout
		b = new BorderLayout();
		b.setHgap(15);
		getContentPane().setLayout(b);
		getRootPane().setBorder(BorderFactory.createBevelBorder(10));
		getContentPane().add("Center", centralPanel);
		getContentPane().add("East", aJPanel);
		// Packing first gives the dialog its real size before it is positioned.
		pack();
		AbstractDialog.positionRelativeToOwner(this,thisViewer != null ? thisViewer : getOwner());
	}

	class SymAction
					implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == buttonSend)
			{
				Done_Action(event);
			}
			else if (object == buttonCancel)
			{
				dispose();
				// The program exits only when a commander was supplied and it was not started
				// through a socket; otherwise Cancel just closes the dialog.
				if (myCommander != null && !myCommander.haveIBeenStartedViaSocket())
				{
					myCommander.exitProgram();
				}
			}
			else if (object == buttonSave)
			{
				Save_Action();
			}
			else if (object == buttonDelete)
			{
				Remove_Action();
			}
		}
	}

	void Done_Action(ActionEvent event)
	{
		start();
	}

	class SymMouse
					extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			Object object = event.getSource();
			// A double click first delivers an event with click count 1, so the fields are filled
			// before the count-2 event calls start().
			if ((object == list1) & (event.getClickCount() < 2))
			{
				list1_MouseClick(event);
			}
			if ((object == list1) & (event.getClickCount() >= 2))
			{
				start();
			}

		}
	}

	void list1_MouseClick(MouseEvent event)
	{
		// With nothing selected the fields are left as they were.
		QrInfo ci = (QrInfo) list1.getSelectedValue();
		if (ci != null)
		{
			textIPAddress.setText(ci.getIp());
			textIPport.setText(ci.getPort());
			textMyAE.setText(ci.getMyAeTitle());
			textHisAE.setText(ci.getHisAeTitle());
			textDestAE.setText(ci.getMoveAeTitle());
		}
	}

	void Save_Action()
	{
		// The field values are captured here under the name "temp"; the real name is applied in
		// validateInput.
		final QrInfo i = new QrInfo(
						textIPAddress.getText(),
						textIPport.getText(),
						textMyAE.getText(),
						textHisAE.getText(),
						textDestAE.getText(),
						"temp");

		SaveNewPreset sp = new SaveNewPreset(cipm,
						Language.translate("Save a preset"),
						Language.translate("Enter the name of the new preset"),
						parent)
		{
			// Runs when the user confirms a name; the preset is added only if the base validation
			// passes, rebuilt with the typed name from getText().
			protected boolean validateInput() throws Exception
			{
				if (!super.validateInput())
					return false;

				QrInfo ci = new QrInfo(
								i.getIp(),
								i.getPort(),
								i.getMyAeTitle(),
								i.getHisAeTitle(),
								i.getMoveAeTitle(),
								getText());
				cipm.addNewPreset(ci);
				return true;
			}

		};

		// The values were captured into i above, so clearing the fields afterwards does not change
		// what gets saved.
		sp.setVisible(true);
		textIPport.setText("");
		textIPAddress.setText("");
		textMyAE.setText("");
		textHisAE.setText("");
		textDestAE.setText("");
	}

	void Remove_Action()
	{
		// Confirmation is asked only in interactive mode; otherwise removal proceeds at once.
		if (thisLorratecApplication.isUserInteractive())
		{
			int ans = LorratecDialog.dialog(Language.translate("Remove a preset"),
							Language.translate("Are you sure that you want to remove this preset ?"),
							Language.translate("OK"),
							Language.translate("Cancel"),
							parent,
							LorratecDialog.ICON_QUESTION);

			// 1 : the user chose "Cancel"
			if (ans == 1)
			{
				return;
			}
		}

		QrInfo ci = (QrInfo) list1.getSelectedValue();
		cipm.destroyInfo(ci);
	}

	/**
	 * Opens the query/retrieve window for the selected preset
	 */
	public void start()
	{
		// The selection is read when start() runs, so the preset used is whichever one is
		// highlighted at that moment.
		QrInfo ci = (QrInfo) list1.getSelectedValue();
		if (ci == null)
		{
			LorratecDialog.dialog(Language.translate("Error"), //
							Language.translate("Impossible to do the query/retrieve.")
											+ "\n"
											+ Language
											.translate("Please select first a preset in the list."),
							Language.translate("OK"), null, parent,
							LorratecDialog.ICON_ERROR);
			return;
		}
		if (ci == null)
		{

			LorratecDialog.dialog(Language.translate("Error"), //
							Language.translate("Impossible to do the query/retrieve.")
											+ "\n"
											+ Language
											.translate("Please select first a preset in the list."),
							Language.translate("OK"), null, parent,
							LorratecDialog.ICON_ERROR);
			return;
		}

		// Any one of these settings selects the advanced window. For example, globalName "tmwkl"
		// with both flags false still takes this branch.
		if (thisLorratecApplication.getBooleanProperty("prototype", false)
						|| thisLorratecApplication.getBooleanProperty("QRAdvancedInterface", false)
						|| "tmwkl".equals(thisLorratecApplication.getProperties("globalName")))
		{
			dispose();
			new QueryRetrieveSCUOpen(worklistQR ? 1 : 0,ci).setVisible(true);
		}
		else
		{
			// The chooser is disposed before the window is shown, and the commander is handed over
			// only after setVisible returns.
			final QueryRetrieve qr = new QueryRetrieve(ci);
			dispose();
			qr.setVisible(true);
			qr.setCommander(myCommander);
		}
	}

	/**
	 * Static access to the same manager that backs the list.
	 */
	public static qrPresetManager getPresetManager()
	{
		return cipm;
	}

	/**
	 * Provide the TM-R Commander used on cancel and by the query/retrieve window
	 */
	public void setCommander(TMRCommander commander)
	{
		myCommander = commander;
	}
}
