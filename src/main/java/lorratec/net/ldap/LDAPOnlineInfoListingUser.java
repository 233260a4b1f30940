/*
 * Builds an online-info page that lists the user DNs LDAPUserManager finds for each configured
 * LDAP group, plus a popup to synchronize users or open the config files. getTableModel hands back
 * a model holding a placeholder row and starts a SwingWorker whose construct queries the groups
 * one by one. Every change the worker makes to the model is queued with
 * SwingUtilities.invokeLater, so updates reach the table in the order they were queued.
 */
package lorratec.net.ldap;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.SwingWorker;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileActions;

class LDAPOnlineInfoListingUser implements IOnlineInfo, IOnlineInfoPopupListener {

    public LDAPOnlineInfoListingUser() {

    }

    @Override
    public TableModel getTableModel() {

        // The model is returned at once with a placeholder row and filled later, on the event
        // dispatch thread, with what a background worker finds.
        DefaultTableModel defaultTableModel = new DefaultTableModel(new String[]{"User"}, 0);

        defaultTableModel.addRow(new String[]{"Search in progress..."});

        final DefaultTableModel model = defaultTableModel;

        SwingWorker w = new SwingWorker() {

            @Override
            public Object construct() {
                boolean firstLineRemoved = false;

                // With no config the placeholder is replaced by a message and no groups are
                // queried.
                if (LDAPUserManager.getInstance().getLDAPConfig() == null) {
                    SwingUtilities.invokeLater(() -> model.removeRow(0));
                    SwingUtilities.invokeLater(() -> model.addRow(new String[]{"LDAP user management integration disabled!"}));
                    SwingUtilities.invokeLater(model::fireTableDataChanged);
                    return model;
                }

                for (LDAPUserConfigGroup gr : LDAPUserManager.getInstance().getLDAPConfig().getGroups()) {

                    List<String> l = null;

                    // A connection failure on any group adds an error row and stops the loop, so
                    // later groups are skipped. If it happens on the first group, the placeholder
                    // row stays above the error row.
                    try {
                        l = LDAPUserManager.getInstance().getAllLorratecUserDNInLDAP(gr);
                    } catch (LDAPException ex) {
                        SwingUtilities.invokeLater(() -> model.addRow(new String[]{"Connection error"}));
                        break;
                    }

                    // The placeholder is removed once, on the first group that answers. The
                    // removal is queued before that group's rows, so row 0 is still the
                    // placeholder when it runs.
                    if (!firstLineRemoved) {
                        SwingUtilities.invokeLater(() -> model.removeRow(0));
                        firstLineRemoved = true;
                    }

                    // Built in a local so the lambda captures a fixed value. A group whose query
                    // returns 3 DNs yields "GROUP::<group>  - 3 user(s)", and a null list counts
                    // as 0.
                    String[] groupRow = new String[]{"GROUP::" + gr.getLorratecGroup() + "  - " + (l != null ? l.size() : 0) + " user(s)"};
                    SwingUtilities.invokeLater(() -> model.addRow(groupRow));
                    SwingUtilities.invokeLater(() -> model.addRow(new String[]{""}));

                    if (l != null
                            && !l.isEmpty()) {
                        for (String userDN : l) {
                            SwingUtilities.invokeLater(() -> model.addRow(new String[]{userDN}));
                        }
                        SwingUtilities.invokeLater(() -> model.addRow(new String[]{""}));
                    }

                    SwingUtilities.invokeLater(() -> model.addRow(new String[]{""}));
                    // Queued after the group's rows, so each finished group is announced to the
                    // table in full.
                    SwingUtilities.invokeLater(model::fireTableDataChanged);

                }
                return model;
            }

        };

        w.start();

        return defaultTableModel;

    }

    @Override
    public Vector getPath() {
        Vector path = new Vector();

        path.addElement("Lorratec");
        path.addElement("Users");
        path.addElement("LDAP");

        return path;
    }

    @Override
    public String getName() {
        return "Lorratec users";
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    /**
     * Static, unlike the reload action, since it needs no enclosing page.
     */
    public static class ForceSyncUsersAction extends AbstractAction {

        public ForceSyncUsersAction() {
            super("Synchronize LDAP users");
        }

        /**
         * Asks the manager on each call, so the item's enabled state follows the current manager
         * rather than a value stored in the action.
         */
        @Override
        public boolean isEnabled() {
            return LDAPUserManager.getInstance().isEnabled();
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            SwingWorker sw = new SwingWorker() {
                @Override
                public Object construct() {
                    // Runs through the worker rather than on the caller's thread. The boolean
                    // result is dropped and the table is not refreshed here.
                    LDAPUserManager.getInstance().synchronizeLorratecUsers();
                    return null;
                }
            };
            sw.start();
        }
    }

    @Override
    public JPopupMenu buildPopup(TableModel tm, int[] selectedRows, int columnUnderPointer, Frame parentFrame) {
        JPopupMenu jm = new JPopupMenu();
        JMenuItem jmi;

        // Same file and folder items as the config page, with synchronization in place of reload.
        File f = new File(thisLorratecApplication.getProperties("localCfgPath"), "ldap.cfg");

        jm.add(new JMenuItem(new ForceSyncUsersAction()));
        jmi = new JMenuItem(new FileActions.OpenFileAction(f));
        jm.add(jmi);
        jmi = new JMenuItem(new FileActions.OpenContainingFolderAction(f));
        jm.add(jmi);
        if (LDAPUserManager.getInstance().getLDAPConfig() != null
                && LDAPUserManager.getInstance().getLDAPConfig().getExtraFolder() != null) {
            f = LDAPUserManager.getInstance().getLDAPConfig().getExtraFolder();
            jmi = new JMenuItem(new FileActions.OpenContainingFolderAction(f));
            jm.add(jmi);
        }

        return jm;
    }
}
