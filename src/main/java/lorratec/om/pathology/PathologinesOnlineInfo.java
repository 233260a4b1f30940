/*
 * Feeds the online info tool one group under the "Lorratec" path, whose single entry is this
 * object. Its table has one row per loaded classification, in the manager's id order. The popup
 * always offers Reload, which re-reads the folder in the current load mode and refreshes the
 * table. When exactly one row is selected, it also offers to open that classification's
 * representation GUI.
 */
package lorratec.om.pathology;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

/**
 * Lists the loaded classifications in the online info tool under "Lorratec", and offers reload and
 * GUI actions from its popup.
 */
class PathologinesOnlineInfo
		implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

	@Override
	public Vector getOnlineinfos() {
		// The group contains only this object, which also serves as its single info entry.
		Vector result = new Vector();
		result.addElement(this);
		return result;
	}

	@Override
	public Vector getPath() {
		Vector result = new Vector();
		result.addElement("Lorratec");
		return result;
	}

	@Override
	public String getName() {
		return "pathology classifications";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.generic.onlineinfo.IOnlineInfo#getTableModel()
	 */
	@Override
	public TableModel getTableModel() {
		// Starts with zero rows and five columns; rows are appended in the same order as the
		// manager's sorted list.
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] {
				"id", "name", "version", "file", "description" }, 0);
		for (PathologyClassification cl : PathologyClassificationManager
				.getInstance().getAvailableClassifications()) {
			// The version is turned into text, and a classification without a file shows a
			// translated placeholder instead of a path.
			model.addRow(new String[] { cl.getId(), cl.getName(),
					"" + cl.getVersion(),
					cl.getFile() != null ? cl.getFile().getPath() : Language.translate("No file"), cl.getDescription() });
		}
		return model;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see lorratec.generic.onlineinfo.IOnlineInfo#getColumnWidth()
	 */
	@Override
	public int[] getColumnWidth() {
		// auto size
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * lorratec.generic.onlineinfo.IOnlineInfoPopupListener#buildPopup(javax.swing
	 * .table.TableModel, int[], int, java.awt.Frame)
	 */
	@Override
	public JPopupMenu buildPopup(final TableModel model,
			final int[] selectedRows, int selectedCol, Frame parentFrame) {
		JPopupMenu menu = new JPopupMenu();

		JMenuItem reloadMenuItem = new JMenuItem("Reload");
		menu.add(reloadMenuItem);
		reloadMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Passing isCompletelyLoaded() keeps the current mode: a full load stays full,
					// while a description-only load stays description-only.
					PathologyClassificationManager
							.getInstance()
							.loadFromFiles(
									PathologyClassificationManager
											.getInstance()
											.isCompletelyLoaded());
					// Tells the tool this entry changed so the table is rebuilt from the reloaded
					// list.
					OnlineInfoManager.getOnlineInfoManager()
							.notifyOnlineInfoChanged(PathologinesOnlineInfo.this);
				} catch (Exception error) {
					// Failures are both logged and shown in an error dialog, so a manual reload
					// never fails silently.
					System_Out_Display.addSaveError(error,
							"Error while loading the pathology classifications");
					LorratecDialog
							.forceDialog(
									"Error",
									"The following error occurred while trying to reload the pathology classifications:\n"
											+ error.toString(),
									"OK", null, null, LorratecDialog.ICON_ERROR);
				}
			}
		});

		// Test selection: show the GUI of the selected classification
		if (selectedRows.length == 1) {
			// The row index is used directly as a list index, relying on the table rows having
			// been added in the manager's list order.
			final PathologyClassification selected = PathologyClassificationManager
					.getInstance().getAvailableClassifications()
					.get(selectedRows[0]);
			JMenuItem guiMenuItem = new JMenuItem(
					"Show GUI of " + selected.getName());
			guiMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Menu item does nothing when the classification has no representation, for
					// example after a description-only load.
					if (selected.getRepresentation() == null) {
						return;
					}
					IPathologyClassificationGUI gui = selected
							.getRepresentation()
							.getGUI(
									thisLorratecApplication.getReferenceFrame());
					if (gui == null) {
						return;
					}
					// The keyword is read as soon as setVisible returns and is only logged here,
					// not stored anywhere.
					gui.setVisible();
					System_Out_Display.addSaveMsg("Selected '"
							+ gui.getKeyword() + "' in '" + selected.getId()
							+ "'");
				}
			});
			menu.add(guiMenuItem);
		}
		return menu;
	}
}
