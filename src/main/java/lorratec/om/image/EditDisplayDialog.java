/*
 * Modal dialog for managing the display layout presets held by DisplayLayoutManager. The list
 * mirrors the manager's presets in priority order and is rebuilt from it after a move; add, edit
 * and remove act on the manager first and then on the list model. Moves only mark the dialog as
 * changed, and the new priorities are saved together when Close is pressed. The selection decides
 * which buttons are enabled, and the owner viewer supplies the current display, which is
 * preselected when a single study is shown.
 */
package lorratec.om.image;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.awt.AbstractDialog;
import lorratec.awt.ImageIconManager;
import lorratec.om.image.display.DisplayLayout;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class EditDisplayDialog extends JDialog {

	/**
	 * Just for javac
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Model backing the list; its order is the order returned by getAllPreset.
	 */
	private DefaultListModel<DisplayLayout> listModel;
	private JList<DisplayLayout> displayList;
	/**
	 * Viewer the dialog was opened from; when it is null, Add is disabled and no current display
	 * is shown.
	 */
	private ImageSliceViewer owner;

	private JButton buttonProperties, buttonDelete;
	private JButton buttonUp, buttonDown;

	/**
	 * Set once a move changes the order; it tells CloseAction to save all presets.
	 */
	private boolean presetsMoved;

	/** Creates the display layout editing dialog */
	public EditDisplayDialog(final ImageSliceViewer owner) {
		super(owner, Language.translate("Edit display layout"), true);
		this.setSize(300, 300);
		this.owner = owner;
		this.listModel = new DefaultListModel<>();

		// The model is filled before the GUI is built, so the preselection in buildTheGui can find
		// the current preset in it.
		this.refreshDisplay();
		this.buildTheGui();

	}

	private void refreshDisplay() {
		// Clearing first avoids duplicates when this runs again after a move. Each preset is cast
		// to DisplayLayout, so the manager must hold only that type.
		this.listModel.clear();
		for (final Info info : DisplayLayoutManager.getInstance().getAllPreset())
			this.listModel.addElement((DisplayLayout) info);
	}

	private void buildTheGui() {
		JScrollPane scrollList;
		JPanel centralPanel = new JPanel();
		centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));
		BorderLayout centralLayout = new BorderLayout();
		centralLayout.setVgap(20);
		centralPanel.setLayout(centralLayout);

		this.displayList = new JList<>(this.listModel);
		this.displayList.setCellRenderer(DisplayLayoutManager.getInstance().getCellRenderer());
		this.displayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		scrollList = new JScrollPane(this.displayList);
		scrollList.setPreferredSize(new Dimension(250, 250));
		centralPanel.add("Center", scrollList);

		String currentDisplay = null;
		if (this.owner != null) {
			currentDisplay = Language.translate("Current display") + ": ";
			// With exactly one displayed study, its preset is looked up by display name and
			// selected; with several, only the combined display name appears in the text.
			if (this.owner.getDisplayedStudies().size() == 1) {
				DisplayedStudy stu = this.owner.getDisplayedStudies().get(0);
				this.displayList.setSelectedValue(
						DisplayLayoutManager.getInstance().getPreset(ImageSliceViewer.getDisplayName(stu)), true);

				currentDisplay += ImageSliceViewer.getDisplayName(stu);
			}
			else
				currentDisplay += ImageSliceViewer.getDisplayName(this.owner.getDisplayedStudies());
		}

		// Registered after the preselection, so that selection does not pass through it;
		// checkButtonsEnabled at the end of construction sets the initial button state instead.
		this.displayList.addListSelectionListener(new SelectionListener());

		// the buttons
		JPanel buttonsPanel = new JPanel();
		final GridLayout buttonsLayout = new GridLayout(0, 1);
		buttonsLayout.setVgap(10);
		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));
		buttonsPanel.setLayout(buttonsLayout);

		JButton buttonAdd = new JButton(Language.translate("Add") + " ...");
		buttonAdd.addActionListener(new AddAction());
		buttonAdd.setMinimumSize(new Dimension(70, 20));
		buttonAdd.setMaximumSize(new Dimension(130, 30));
		buttonAdd.setEnabled(this.owner != null);
		buttonsPanel.add(buttonAdd);

		this.buttonProperties = new JButton(Language.translate("Properties") + " ...");
		this.buttonProperties.addActionListener(new PropertiesAction());
		this.buttonProperties.setMinimumSize(new Dimension(70, 20));
		this.buttonProperties.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(this.buttonProperties);

		this.buttonDelete = new JButton(Language.translate("Remove"));
		this.buttonDelete.addActionListener(new RemoveAction());
		this.buttonDelete.setMinimumSize(new Dimension(70, 20));
		this.buttonDelete.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(this.buttonDelete);

		buttonsPanel.add(Box.createVerticalGlue());
		buttonsPanel.add(Box.createVerticalGlue());

		this.buttonUp = new JButton(Language.translate("Up"), ImageIconManager.getInstance().retrieveIconFromName("sortMainAsc.gif"));
		this.buttonUp.addActionListener(new PropertiesUpDown());
		this.buttonUp.setActionCommand("UP");
		this.buttonUp.setMinimumSize(new Dimension(70, 20));
		this.buttonUp.setMaximumSize(new Dimension(130, 20));
		buttonsPanel.add(this.buttonUp);

		this.buttonDown = new JButton(Language.translate("Down"),
				ImageIconManager.getInstance().retrieveIconFromName("sortMainDesc.gif"));
		this.buttonDown.addActionListener(new PropertiesUpDown());
		this.buttonDown.setActionCommand("DOWN");
		this.buttonDown.setMinimumSize(new Dimension(70, 20));
		this.buttonDown.setMaximumSize(new Dimension(130, 20));
		buttonsPanel.add(this.buttonDown);

		buttonsPanel.add(Box.createVerticalGlue());

		// close button
		JButton buttonClose = new JButton(Language.translate("Close"));
		buttonClose.addActionListener(new CloseAction());
		buttonClose.setMinimumSize(new Dimension(70, 20));
		buttonClose.setMaximumSize(new Dimension(130, 30));
		buttonsPanel.add(buttonClose);

		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
		infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));

		JTextArea info = new JTextArea(Language.translate("Configurations are displayed according to their priority.")
				+ "\n"
				+ Language.translate("Top configuration is checked in first to match the images.")
				+ "\n"
				+ Language.translate("Use the Up and Down arrows to change the priority."));
		info.setEditable(false);
		// Appended after a blank line, and only when there is an owner.
		if (currentDisplay != null) info.setText(info.getText() + "\n\n" + currentDisplay);
		infoPanel.add(info);

		// place the central panel and buttons panel
		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setHgap(15);
		this.getContentPane().setLayout(mainLayout);

		this.getRootPane().setBorder(BorderFactory.createBevelBorder(10));

		this.getContentPane().add("Center", centralPanel);
		this.getContentPane().add("East", buttonsPanel);

		this.getContentPane().add("North", infoPanel);

		this.checkButtonsEnabled();

	}

	@Override
	public void setVisible(final boolean b) {

		// Positions the dialog next to its owner before showing it; since the dialog is modal, the
		// super call blocks until it is closed.
		if (b) AbstractDialog.positionRelativeToOwner(this, this.owner);
		super.setVisible(b);

	}

	private void checkButtonsEnabled() {
		// Every selection-based button follows the selection; with nothing selected only Add (when
		// there is an owner) and Close remain usable.
		final boolean isSelected = (this.displayList.getSelectedValue() != null);

		this.buttonProperties.setEnabled(isSelected);
		this.buttonDelete.setEnabled(isSelected);
		this.buttonUp.setEnabled(isSelected);
		this.buttonDown.setEnabled(isSelected);

	}

	private class CloseAction implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Priorities changed by moves are written in a single save here rather than on each
			// move.
			if (EditDisplayDialog.this.presetsMoved)
				/* update all preset priorities in one time */
				DisplayLayoutManager.getInstance().saveAllPresets();
			EditDisplayDialog.this.dispose();
		}

	}

	private class RemoveAction implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent event) {
			// A result of 1, the second option (Cancel), aborts before anything is removed.
			if (LorratecDialog.dialog(Language.translate("Remove a display"),
					Language.translate("Are you sure that you want to remove this display ?"),
					Language.translate("OK"), Language.translate("Cancel"), EditDisplayDialog.this.owner,
					LorratecDialog.ICON_QUESTION) == 1) return;
			final DisplayLayout displayLayout = EditDisplayDialog.this.displayList.getSelectedValue();
			if (displayLayout == null) return;
			// remove from preset manager
			final DisplayLayoutManager displayLayoutManager = DisplayLayoutManager.getInstance();
			// The preset is destroyed in the manager, then taken out of the list returned by
			// getAllPreset, then out of the model, so no full refresh of the list is needed.
			displayLayoutManager.destroyInfo(displayLayout);
			List<Info> allDisplayPresets = displayLayoutManager.getAllPreset();

			if (allDisplayPresets != null && !allDisplayPresets.isEmpty()) allDisplayPresets.remove(displayLayout);

			EditDisplayDialog.this.listModel.removeElement(displayLayout);

		}

	}

	private class AddAction implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent event) {
			// The new layout takes the next analysis number: if the highest existing number is 4,
			// it gets 5. It is registered and listed only if showDisplay returns true.
			DisplayLayout d = new DisplayLayout(EditDisplayDialog.this.owner, DisplayLayoutManager.getInstance()
					.getMaxAnalysisNumber() + 1);
			if (d.showDisplay(EditDisplayDialog.this.owner, false)) {
				DisplayLayoutManager.getInstance().addNewPreset(d);
				d.setName(d.getName());
				EditDisplayDialog.this.listModel.addElement(d);
			}
		}

	}

	private class PropertiesAction implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent event) {
			DisplayLayout d = EditDisplayDialog.this.displayList.getSelectedValue();
			if (d == null) return;
			// modifyPreset is called only when showDisplay returns true; the model already holds
			// this same object, so the model is left untouched.
			if (d.showDisplay(EditDisplayDialog.this.owner, true)) DisplayLayoutManager.getInstance().modifyPreset(d);

		}

	}

	private class PropertiesUpDown implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent event) {
			final String command = event.getActionCommand();
			// Both arrow buttons share this listener; any command other than "UP" moves the preset
			// down.
			EditDisplayDialog.this.moveUpDown("UP".equals(command));
		}

	}

	private void moveUpDown(final boolean up) {
		DisplayLayout d = this.displayList.getSelectedValue();
		if (d == null) return;

		// When movePreset reports no change, nothing is refreshed and the changed flag stays as it
		// was.
		boolean changed = DisplayLayoutManager.getInstance().movePreset(d, up);

		if (changed) {
			// The model is rebuilt in the manager's new order and the moved preset is reselected
			// and scrolled into view, so repeated moves keep acting on it.
			this.refreshDisplay();
			this.displayList.setSelectedValue(d, true);

			this.presetsMoved = true;
		}
	}

	private class SelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {
			EditDisplayDialog.this.checkButtonsEnabled();
		}

	}

}
