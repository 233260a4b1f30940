/*
 * Lets the user tick which columns a table shows, reorder them, and mark one column as primary
 * sort and, optionally, one as secondary sort, each ascending or descending. The constructor
 * copies the table model's full and displayed column lists and moves the displayed ones to the
 * front in their shown order. initDialog must then run to build the button column and the
 * check-box list, because the button handlers and the list listener reach each other's fields.
 * Each row is a ColumnChooserCheckBox whose tick, icon, direction and primary/secondary flag hold
 * the state, and getDisplayedColumn and getSortValue read that state back from the list.
 */
package lorratec.awt.columnchooser;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.ImageIconManager;
import lorratec.awt.browsercolumnchooser.CheckBoxList;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class AdvancedColumnChooserDialog extends AbstractOkCancelDialog {
	/**
	 * Every column of the table model, reordered so the displayed columns lead; constructCenter
	 * builds one row per entry in this order.
	 */
	private List<ColumnChooserPropertyDefinition> columnList;

	private DefaultListModel<JCheckBox> model = new DefaultListModel<JCheckBox>();
	private CheckBoxList checkBoxList = null;

	/**
	 * Columns shown when the dialog was built, in their shown order; used both for the reordering
	 * and to set each row's initial tick.
	 */
	private List<ColumnChooserPropertyDefinition> actualDisplayedColumns;
	private JButton moveUp = null;
	private JButton moveDown = null;

	private JButton sortPrimaryAscButton;
	private JButton sortPrimaryDescButton;
	private JButton sortSecAscButton;
	private JButton sortSecDescButton;
	private JButton noSortButton;

	/**
	 * Signed one-based row positions: 3 means row index 2 ascending, -3 the same row descending.
	 * sortPrimaryIndex is unboxed in constructCenter, so it must not be null; a null
	 * sortSecondaryIndex turns the secondary controls off.
	 */
	private Integer sortPrimaryIndex;
	private Integer sortSecondaryIndex;
	/**
	 * Fixed at construction; when false the two secondary buttons stay null, so every later use of
	 * them is guarded by this flag.
	 */
	private boolean secondaryIndexActivated;

	/**
	 * Any of these four icons may be null; constructEast then gives the button a text label
	 * instead, and the rows simply get a null icon.
	 */
	private final ImageIcon sortPrimaryAsc = ImageIconManager.getInstance().retrieveIconFromName("sortMainAsc.gif");
	private final ImageIcon sortPrimaryDesc = ImageIconManager.getInstance().retrieveIconFromName("sortMainDesc.gif");
	private final ImageIcon sortSecAsc = ImageIconManager.getInstance().retrieveIconFromName("sortSecAsc.gif");
	private final ImageIcon sortSecDesc = ImageIconManager.getInstance().retrieveIconFromName("sortSecDesc.gif");

	public AdvancedColumnChooserDialog(Frame parentFrame, String title, ColumnChooserTableModel columnChooserTableModel, Integer sortPrimaryIndex, Integer sortSecondaryIndex) {
		super(parentFrame, title);
		this.sortPrimaryIndex = sortPrimaryIndex;
		this.sortSecondaryIndex = sortSecondaryIndex;
		this.secondaryIndexActivated = sortSecondaryIndex != null;
		columnList = new ArrayList<ColumnChooserPropertyDefinition>();
		for (ColumnChooserTableColumn tableColumn : columnChooserTableModel.getTableColumns()) {
			columnList.add(new ColumnChooserPropertyDefinition("", tableColumn.getName()));
		}

		actualDisplayedColumns = new ArrayList<ColumnChooserPropertyDefinition>();
		for (ColumnChooserTableColumn tableColumn : columnChooserTableModel.getDisplayedColumns()) {
			actualDisplayedColumns.add(new ColumnChooserPropertyDefinition("", tableColumn.getName()));
		}
		// on déplace les colonnes affichées dans la liste :
		for (int i = 0; i < actualDisplayedColumns.size(); i++) {
			// lastIndexOf matches by equals, and both lists build entries the same way from the
			// column name. Example: all columns A, B, C, D and displayed D, B; i=0 moves D from 3
			// to 0, giving D, A, B, C; i=1 moves B from 2 to 1, giving D, B, A, C.
			int indexInCompleteColumnList = columnList.lastIndexOf(actualDisplayedColumns.get(i));
			if (indexInCompleteColumnList != -1) {
				columnList.add(i, columnList.remove(indexInCompleteColumnList));
			}
		}
	}

	@Override
	public void initDialog() {
		super.initDialog();

		JPanel panel = getMainPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		BorderLayout layout = new BorderLayout();
		panel.setLayout(layout);

		// constructEast runs first so the buttons exist before constructCenter installs the list
		// listener that enables them; the button handlers read checkBoxList, which exists only
		// once constructCenter has run. pack sizes the dialog after both panels are in.
		constructEast(panel);
		constructCenter(panel);

		pack();
	}

	/**
	 * True when no row is ticked, including an empty list; it tests the check boxes, not the
	 * list's row selection.
	 */
	private boolean allNotSelected(DefaultListModel<JCheckBox> model) {
		for (int i = 0; i < model.getSize(); i++)
			if (model.get(i).isSelected()) {
				return false;
			}
		return true;
	}

	private void constructEast(JPanel panel) {

		moveUp = new JButton(Language.translate("Move up"));
		moveUp.setEnabled(false);
		moveUp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Moving is a remove and re-insert, then the row is reselected so repeated clicks
				// keep moving the same column; row 0 cannot move up.
				int index = checkBoxList.getSelectedIndex();
				if (index == 0) {
					return;
				}
				JCheckBox boxTemp = model.remove(index);
				model.add(index - 1, boxTemp);
				checkBoxList.setSelectedIndex(index - 1);
			}
		});

		moveDown = new JButton(Language.translate("Move down"));
		moveDown.setEnabled(false);
		moveDown.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int index = checkBoxList.getSelectedIndex();
				// The last row cannot move down.
				if (index == checkBoxList.getModel().getSize() - 1) {
					return;
				}
				JCheckBox boxTemp = model.remove(index);
				model.add(index + 1, boxTemp);
				checkBoxList.setSelectedIndex(index + 1);
			}
		});

		if (sortPrimaryAsc == null) {
			sortPrimaryAscButton = new JButton("sortMainAsc");
		} else {
			sortPrimaryAscButton = new JButton(sortPrimaryAsc);
		}
		sortPrimaryAscButton.setToolTipText(Language.translate("Set the selected column as primary ascendant sorted"));
		sortPrimaryAscButton.setEnabled(false);

		if (sortPrimaryDesc == null) {
			sortPrimaryDescButton = new JButton("sortMainDesc");
		} else {
			sortPrimaryDescButton = new JButton(sortPrimaryDesc);
		}
		sortPrimaryDescButton.setEnabled(false);
		sortPrimaryDescButton.setToolTipText(Language.translate("Set the selected column as primary descendant sorted"));

		if (secondaryIndexActivated) {
			// We don't create theses button if we don't have to display them.
			if (sortSecAsc == null) {
				sortSecAscButton = new JButton("sortSecAsc");
			} else {

				sortSecAscButton = new JButton(sortSecAsc);
			}
			sortSecAscButton.setEnabled(false);
			sortSecAscButton.setToolTipText(Language.translate("Set the selected column as secondary ascendant sorted"));

			if (sortSecDesc == null) {
				sortSecDescButton = new JButton("sortSecDesc");
			} else {
				sortSecDescButton = new JButton(sortSecDesc);
			}
			sortSecDescButton.setEnabled(false);
			sortSecDescButton.setToolTipText(Language.translate("Set the selected column as secondary descendant sorted"));
		}

		// Enabled from the start, unlike the other buttons: it sets worklistColumnSort to an empty
		// string, saves that name as a user parameter and closes the dialog.
		noSortButton = new JButton(Language.translate("No sort"));
		noSortButton.setEnabled(true);
		noSortButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				thisLorratecApplication.setProperty("worklistColumnSort", "");

				List<String> list = new ArrayList<String>();
				list.add("worklistColumnSort");
				thisLorratecApplication.saveUserParameters(null, list);

				closeDialog();
			}
		});

		// Layout: row 0 move up and row 1 move down across two cells, row 2 the primary ascending
		// and descending pair, row 3 No sort, row 4 the secondary pair. One GridBagConstraints is
		// reused, so the insets and horizontal fill apply to every button, and weightx 1.0, once
		// set in row 2, carries on to the later cells.
		JPanel eastPanel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(4, 2, 0, 2);
		eastPanel.add(moveUp, gbc);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		eastPanel.add(moveDown, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		eastPanel.add(sortPrimaryAscButton, gbc);

		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0;
		eastPanel.add(sortPrimaryDescButton, gbc);

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		eastPanel.add(noSortButton, gbc);

		if (secondaryIndexActivated) {
			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.gridwidth = 1;
			eastPanel.add(sortSecAscButton, gbc);

			gbc.gridx = 1;
			gbc.gridy = 4;
			gbc.gridwidth = 1;
			gbc.weightx = 1.0;
			eastPanel.add(sortSecDescButton, gbc);
		}

		// The four sort handlers differ only in icon, level (true for primary, false for
		// secondary) and direction, all passed to changeBoxIcon for the selected row.
		sortPrimaryAscButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeBoxIcon(sortPrimaryAsc, true, true);
			}
		});

		sortPrimaryDescButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeBoxIcon(sortPrimaryDesc, true, false);
			}
		});

		if (secondaryIndexActivated) {
			sortSecAscButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					changeBoxIcon(sortSecAsc, false, true);
				}
			});

			sortSecDescButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					changeBoxIcon(sortSecDesc, false, false);
				}
			});
		}
		panel.add(eastPanel, BorderLayout.EAST);

	}

	/**
	 * Gives the selected row, which must exist, the requested level and direction. A secondary
	 * request on the primary row is ignored, and repeating the same secondary request on the row
	 * that holds it clears it, so that button toggles. Otherwise the previous holder of the level
	 * loses it and the selected row takes icon, direction and level and is ticked. Example: with
	 * primary on B, primary ascending on C clears B and marks C; on B itself it just switches B's
	 * direction; on the secondary row it becomes primary and no secondary remains.
	 */
	private void changeBoxIcon(ImageIcon icon, boolean sortMain, boolean sortAsc) {
		ColumnChooserCheckBox oldValue = getColumnChooserCheckBox(sortMain);
		ColumnChooserCheckBox newValue = (ColumnChooserCheckBox) model.get(checkBoxList.getSelectedIndex());

		if (!sortMain && newValue.isPrimarySort() != null && newValue.isPrimarySort()) {
			return;
		}

		if (newValue.isPrimarySort() != null && !sortMain && newValue.isPrimarySort().equals(sortMain) && newValue.isAscSort() == sortAsc) {
			newValue.setIcon(null);
			newValue.setAscSort(false);
			newValue.setSortMain(null);
		} else {
			if (oldValue != null) {
				oldValue.setIcon(null);
				oldValue.setAscSort(false);
				oldValue.setSortMain(null);
			}

			newValue.setIcon(icon);
			newValue.setAscSort(sortAsc);
			newValue.setSortMain(sortMain);
			newValue.setSelected(true);
		}
		// The rows are components drawn by the list, so the list is repainted for the changed
		// icons to show.
		checkBoxList.repaint();
	}

	/**
	 * Returns the first row whose level equals the argument: true finds the primary row, false the
	 * secondary one; null when none matches. The argument must be non-null, since equals is called
	 * on it.
	 */
	private ColumnChooserCheckBox getColumnChooserCheckBox(Boolean primarySort) {
		for (int i = 0; i < model.getSize(); i++) {
			ColumnChooserCheckBox box = (ColumnChooserCheckBox) model.get(i);
			if (primarySort.equals(box.isPrimarySort())) {
				return box;
			}
		}
		return null;
	}

	private void constructCenter(JPanel panel) {
		for (int i = 0; i < columnList.size(); i++) {
			ColumnChooserPropertyDefinition currentBrowserConfiguration = columnList.get(i);
			ColumnChooserCheckBox item = new ColumnChooserCheckBox(currentBrowserConfiguration);
			item.setSelected(actualDisplayedColumns.contains(currentBrowserConfiguration));

			// Example: sortPrimaryIndex -2 gives 2 - 1 = 1, so row 1 gets the descending primary
			// icon; 0 matches no row. The primary test comes first, so if both indices name one
			// row it gets only the primary role.
			if ((Math.abs(sortPrimaryIndex) - 1) == i) {
				if (sortPrimaryIndex < 0) {
					item.setIcon(sortPrimaryDesc);
					item.setAscSort(false);
				} else {
					item.setIcon(sortPrimaryAsc);
					item.setAscSort(true);
				}
				item.setSortMain(true);
			} else if (secondaryIndexActivated && (Math.abs(sortSecondaryIndex) - 1) == i) {
				if (sortSecondaryIndex < 0) {
					item.setIcon(sortSecDesc);
					item.setAscSort(false);
				} else {
					item.setIcon(sortSecAsc);
					item.setAscSort(true);
				}
				item.setSortMain(false);
			} else {
				item.setIcon(null);
			}
			model.addElement(item);
		}
		JScrollPane scrollPane = new JScrollPane();
		checkBoxList = new CheckBoxList(model);
		scrollPane.setViewportView(checkBoxList);

		// Runs on each selection change of the list and re-reads all ticks: OK, the sort buttons
		// and the move buttons are enabled only while at least one row is ticked.
		checkBoxList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (allNotSelected(model)) {
					getOkButton().setEnabled(false);
					sortPrimaryAscButton.setEnabled(false);
					sortPrimaryDescButton.setEnabled(false);
					if (secondaryIndexActivated) {
						sortSecAscButton.setEnabled(false);
						sortSecDescButton.setEnabled(false);
					}
					moveUp.setEnabled(false);
					moveDown.setEnabled(false);
				} else {
					getOkButton().setEnabled(true);
					sortPrimaryAscButton.setEnabled(true);
					sortPrimaryDescButton.setEnabled(true);
					if (secondaryIndexActivated) {
						sortSecAscButton.setEnabled(true);
						sortSecDescButton.setEnabled(true);
					}
					moveUp.setEnabled(true);
					moveDown.setEnabled(true);
				}
			}
		});

		panel.add(scrollPane, BorderLayout.CENTER);

	}

	@Override
	protected boolean validateInput() throws Exception {
		return true;
	}

	/**
	 * Definitions of the ticked rows in current row order; the LinkedHashSet keeps that order and
	 * drops equal duplicates. Needs initDialog to have built checkBoxList.
	 */
	public Set<ColumnChooserPropertyDefinition> getDisplayedColumn() {
		Set<ColumnChooserPropertyDefinition> displayedColumn = new LinkedHashSet<ColumnChooserPropertyDefinition>();
		for (int i = 0; i < checkBoxList.getModel().getSize(); i++) {
			ColumnChooserCheckBox box = (ColumnChooserCheckBox) checkBoxList.getModel().getElementAt(i);
			if (box.isSelected()) {
				displayedColumn.add(box.getPropertyDefinition());
			}
		}
		return displayedColumn;
	}

	public String getSortValue() {
		Integer sortMain = null;
		Integer sortSec = null;
		String result = "";

		// Positions are counted among the ticked rows, as the table shows its columns, in the same
		// signed one-based form as the constructor. Example: rows A, B (unticked), C, D with the
		// primary sort on C descending and the secondary on D ascending give "-2,3".
		int shown = 0;
		for (int i = 0; i < checkBoxList.getModel().getSize(); i++) {
			ColumnChooserCheckBox box = (ColumnChooserCheckBox) checkBoxList.getModel().getElementAt(i);
			if (box.isSelected()) {
				shown++;
			}
			if (box.isPrimarySort() != null && box.isPrimarySort()) {
				sortMain = box.isAscSort() ? shown : -shown;
			} else if (box.isPrimarySort() != null && !box.isPrimarySort()) {
				sortSec = box.isAscSort() ? shown : -shown;
			}
		}

		// Without a primary sort the result is empty even if a secondary one is set; otherwise it
		// is "p" or "p,s".
		if (sortMain == null) {
			return result;
		} else {
			result = String.valueOf(sortMain);
			if (sortSec != null) {
				result += "," + sortSec;
			}
		}

		return result;
	}
}
