/*
 * Publishes the server's labels as a read-only table named "Labels", filed under the single path
 * element "Lorratec", with one row per label.
 */
package lorratec.om.label;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;

public class LabelsOnlineInfo implements IOnlineInfo {

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    @Override
    public String getName() {
        return "Labels";
    }

    @Override
    public Vector getPath() {
        Vector path = new Vector();
        path.addElement("Lorratec");
        return path;
    }

    @Override
    public TableModel getTableModel() {
        DefaultTableModel defaultTableModel = new DefaultReadOnlyTableModel(
                new String[]{"Id", "Name", "Type", "Visible", "Favorite", "Priority", "User/Role"}, 0);
        // getLabelList() builds a new LabelList holding the registry's labels, so looping over it
        // does not touch the registry's own list.
        LabelList labelList = ServerLabelManager.getInstance().getLabelList();
        for (Label label : labelList) {
            // Type shows "private" before "role", and "public" for anything else; User/Role shows
            // the user's login when a user is set, otherwise the role name, otherwise "-".
            defaultTableModel.addRow(new Object[]{ 
                label.getId(), label.getName(), 
                label.isPrivate() ? "private" : (label.isRole() ? "role" : "public"),  
                label.isVisible() ? "visible" : "hidden",
                label.isFavorite() ? "favorite" : "-",
                label.getPriority(),
                label.getUser() != null ? label.getUser().getLogin() : ((label.getRoleName() != null) ? label.getRoleName() : "-")
            });
        }
        return defaultTableModel;
    }
}
