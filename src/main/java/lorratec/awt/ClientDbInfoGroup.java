/*
 * Shows one client-side search setting in the online information view and lets the user toggle it
 * from a popup menu. The object serves as its own group and its own single entry, so the group
 * lists just itself. The popup flips the application's pure-SQL search flag, then notifies the
 * online-info manager; getTableModel builds a new table from that flag on every call.
 */
package lorratec.awt;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

public class ClientDbInfoGroup implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

	public ClientDbInfoGroup() {
	}

	public Vector getOnlineinfos() {
		return VectorUtilities.newVector(this);
	}

	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
		JPopupMenu menu = new JPopupMenu();
		// The flag is read once, when the menu is built, and both the label and the toggle use
		// this snapshot, so a click sets the opposite of the state shown when the menu opened.
		final boolean isUsePureSql = thisLorratecApplication.isUsePureSqlSearch();
		final JMenuItem changeMenuItem
			= new JMenuItem(isUsePureSql
				? Language.translate("Switch to server accelerated search mode")
				: Language.translate("Switch to pure SQL search mode"));
		changeMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				thisLorratecApplication.setUsePureSqlSearch(!isUsePureSql);
				// The flag is already changed when the manager is told, so any later call to
				// getTableModel reports the new mode.
				OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(ClientDbInfoGroup.this);
			}
		});
		menu.add(changeMenuItem);

		return menu;
	}

	public Vector getPath() {
		return VectorUtilities.newVector("Lorratec");
	}

	public String getName() {
		return "Client DB parameters";
	}

	public TableModel getTableModel() {
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Variable", "Value"}, 0);

		// The row shows the accelerated mode, which is the inverse of the pure-SQL flag: a false
		// flag gives "On".
		model.addRow(new String[]{
			"Lucene accelerated search",
			(!thisLorratecApplication.isUsePureSqlSearch() ? "On" : "Off")
		});

		return model;
	}

	public int[] getColumnWidth() {
		return null;
	}

}
