/*
 * Lists the loaded extensions, one row of index and text per extension, as a group containing only
 * itself under the Lorratec path. Its popup offers to open the extension file and the folder that
 * holds it.
 */
package lorratec.generic.onlineinfo.items;

import java.awt.Frame;
import java.io.File;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.util.FileActions;

/**
 * This online info holds extension information
 */
public class ExtensionInfoGroup implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

	public Vector getOnlineinfos() {
		Vector infos = new Vector();
		infos.addElement(this);
		return infos;
	}

	public Vector getPath() {
		Vector path = new Vector();
		path.addElement("Lorratec");
		return path;
	}

	public String getName() {
		return "Extensions";
	}

	public TableModel getTableModel() {
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Name", "value" }, 0);

		for (Extension extension : ExtensionManager.getExtensions()) {
			// Rows follow the order in which getExtensions returns the extensions.
			model.addRow(new String[] { extension.getIndex(), extension.toString() });
		}
		return model;
	}
	public int[] getColumnWidth() {
		return null;
	}

	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
		JPopupMenu popupMenu = new JPopupMenu();
		// The menu stays empty unless a row is selected and the extension file path is set and
		// non-empty.
		if (selectedRows.length > 0) {
			String fileName = ExtensionManager.getExtensionFilePath();
			if (fileName != null && !fileName.isEmpty()) {
				File file = new File(fileName);
				// Both items act on the single extension file, whichever rows are selected.
				popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
				popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
			}//fi
		}//fi
		return popupMenu;
	}

}
