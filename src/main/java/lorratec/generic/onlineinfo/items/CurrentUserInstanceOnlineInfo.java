/*
 * Shows the logged-in user's login, group, status values and roles as name/value rows under the
 * Lorratec path. register creates the single shared instance and hands it to the online info
 * manager, while getTableModel reads the current user afresh on each call.
 */
package lorratec.generic.onlineinfo.items;

import java.util.List;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserRole;

public class CurrentUserInstanceOnlineInfo implements IOnlineInfo {

	/**
	 * Set by register and null until register is first called.
	 */
	public static CurrentUserInstanceOnlineInfo instance = null;

	public int[] getColumnWidth() {
		return null;
	}

	public String getName() {
		return "Current user";
	}

	public Vector getPath() {
		Vector path = new Vector();
		path.addElement("Lorratec");
		return path;
	}

	public TableModel getTableModel() {
		DefaultTableModel defaultTableModel = new DefaultReadOnlyTableModel(new String[] { "Name", "Value" }, 0);
		UserInstance userInstance = thisLorratecApplication.getCurrentUserInstance();
		// With no current user the table has only its headers and no rows.
		if (userInstance != null) {
			defaultTableModel.addRow(new String[] { "Login", userInstance.getLogin() });
			defaultTableModel.addRow(new String[] { "Group name", userInstance.getGroupName() });
			defaultTableModel.addRow(new String[] { "Group login", userInstance.getGroupLogin() });
			defaultTableModel.addRow(new String[] { "Status", userInstance.getStatus().toString() });
			defaultTableModel.addRow(new String[] { "TMHomeStatus", userInstance.getTmHomeStatus().toString() });
			List<UserRole> roles = userInstance.getRoles();
			// Adds one Role row per role, as the name and description joined by a dash; a null
			// role list adds none.
			if (roles != null) {
				for (UserRole role : roles) {
					defaultTableModel.addRow(new String[] { "Role", role.getName() + " - " + role.getDescription() });
				}
			}
		}
		return defaultTableModel;
	}

	public static void register() {
		// Later calls leave the existing instance in place, so it is registered only once.
		if (instance == null) {
			instance = new CurrentUserInstanceOnlineInfo();
			OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(instance);
		}
	}
}
