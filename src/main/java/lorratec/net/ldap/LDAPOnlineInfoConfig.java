/*
 * Builds the online-info page that shows the current LDAP user configuration as a two-column
 * name/value table, and the popup menu offered on it. getTableModel reads the config from the
 * LDAPUserManager singleton on each call. It adds one row per setting, with empty rows as
 * separators and a numbered block for each configured group. The popup's reload action resets the
 * manager, fetches it again, then notifies OnlineInfoManager that this page changed. The other
 * popup items open the local ldap.cfg file, its folder and the extra-files folder.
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
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileActions;
import lorratec.util.StringUtilities;

/**
 * Online-info page that lists the LDAP user configuration as name/value rows under Lorratec > Users
 * > LDAP, with a popup to reload it or open its files.
 */
public class LDAPOnlineInfoConfig implements IOnlineInfo, IOnlineInfoPopupListener {

    @Override
    public TableModel getTableModel() {
        // Starts with no rows, so a null config leaves the table with only its header.
        DefaultTableModel defaultTableModel = new DefaultTableModel(new String[]{"name", "value"}, 0);
        LDAPUserConfig cfg = LDAPUserManager.getInstance().getLDAPConfig();

        if (cfg != null) {
            defaultTableModel.addRow(new String[]{"ldap.users.enabled", Boolean.toString(cfg.isEnabled())});

            // A disabled config shows just the enabled flag: no server, query or group rows are
            // added.
            if (!cfg.isEnabled()) {
                return defaultTableModel;
            }

            // An empty array still gives a full row, because DefaultTableModel pads short rows
            // with nulls up to the column count, so this acts as a blank separator.
            defaultTableModel.addRow(new String[]{});
            defaultTableModel.addRow(new String[]{"ldap.users.server.primary.url", cfg.getPrimaryServerURL()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.primary.auth.mode", cfg.getPrimaryServerAuthMode()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.primary.auth.login", cfg.getPrimaryServerLogin()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.primary.auth.password", cfg.getPrimaryServerPassword()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.primary.referral", cfg.getPrimaryServerReferral()});
            defaultTableModel.addRow(new String[]{});
            defaultTableModel.addRow(new String[]{"ldap.users.server.secondary.url", cfg.getSecondaryServerURL()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.secondary.auth.mode", cfg.getSecondaryServerAuthMode()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.secondary.auth.login", cfg.getSecondaryServerLogin()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.secondary.auth.password", cfg.getSecondaryServerPassword()});
            defaultTableModel.addRow(new String[]{"ldap.users.server.secondary.referral", cfg.getSecondaryServerReferral()});
            defaultTableModel.addRow(new String[]{});
            defaultTableModel.addRow(new String[]{"ldap.users.retry.timeout (in seconds)", Long.toString(cfg.getRetryErrorTimeout())});
            // Bypassed logins are joined with commas into one cell.
            defaultTableModel.addRow(new String[]{"ldap.users.login.bypass", StringUtilities.concatenateStrings(cfg.getLoginsToBypass(), ",")});
            // Shows the folder's absolute path, or the word none when no extra folder is set.
            defaultTableModel.addRow(new String[]{"ldap.users.extrafiles.folder", cfg.getExtraFolder() != null ? cfg.getExtraFolder().getAbsolutePath() : "none"});
            // This value is a fixed pattern written here, not read from the config.
            defaultTableModel.addRow(new String[]{"ldap.users.extrafiles.pattern", "^ldap.*\\.cfg$"});
            defaultTableModel.addRow(new String[]{"ldap.users.searchbase", cfg.getDefaultSearchBase()});
            defaultTableModel.addRow(new String[]{"ldap.users.attribute.multivalued.limit", Integer.toString(cfg.getMultivaluedAttributesLimit())});
            defaultTableModel.addRow(new String[]{"ldap.users.user.login.template", cfg.getUsernameTemplate()});
            defaultTableModel.addRow(new String[]{"ldap.users.user.attribute.name", cfg.getUserAttributeName()});
            defaultTableModel.addRow(new String[]{"ldap.users.user.attribute.login", cfg.getUserAttributeLogin()});
            defaultTableModel.addRow(new String[]{"ldap.users.user.attribute.mail", cfg.getUserAttributeMail()});
            defaultTableModel.addRow(new String[]{"ldap.users.user.attribute.dn", cfg.getUserAttributeDN()});
            defaultTableModel.addRow(new String[]{"ldap.users.user.dn.query", cfg.getUserDNQuery()});
            defaultTableModel.addRow(new String[]{"ldap.users.user.enable.filter", cfg.getUserEnableFilter()});

            defaultTableModel.addRow(new String[]{"ldap.users.group.attribute.member", cfg.getGroupAttributeMember()});

            defaultTableModel.addRow(new String[]{"ldap.users.override.all.roles", Boolean.toString(cfg.isOverrideAllRoles())});

            // iterate through groups

            List<LDAPUserConfigGroup> groups
                    = cfg.getGroups();
            if (groups != null
                    && !groups.isEmpty()) {

                // Numbering starts at 1 and each group's rows carry its number, so the second
                // group's rows read "#2 ldap.users.group.query" and so on. The "Group #n" header
                // row has only a name cell, and its value is padded to null.
                int i = 1;
                for (LDAPUserConfigGroup group : groups) {
                    defaultTableModel.addRow(new String[]{});
                    defaultTableModel.addRow(new String[]{"Group #" + i});
                    defaultTableModel.addRow(new String[]{"#" + i + " ldap.users.group.searchbase", group.getSearchBase()});
                    defaultTableModel.addRow(new String[]{"#" + i + " ldap.users.group.query", group.getGroupsQuery()});
                    defaultTableModel.addRow(new String[]{"#" + i + " ldap.users.userlist.query", group.getUsersQuery()});
                    defaultTableModel.addRow(new String[]{"#" + i + " ldap.users.group.lorratec.group", group.getLorratecGroup()});
                    // Roles are joined with commas, as in the bypass row.
                    defaultTableModel.addRow(new String[]{"#" + i + " ldap.users.group.lorratec.roles", StringUtilities.concatenateStrings(group.getLorratecRoles(), ",")});
                    i++;
                }
            }

        }

        return defaultTableModel;
    }

    @Override
    public Vector getPath() {
        // Same path as LDAPOnlineInfoListingUser; the two pages differ only by name.
        Vector path = new Vector();

        path.addElement("Lorratec");
        path.addElement("Users");
        path.addElement("LDAP");

        return path;
    }

    @Override
    public String getName() {
        return "Config";
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    /**
     * Non-static so that actionPerformed can pass the enclosing page to OnlineInfoManager. The
     * steps run in order: reset first, then getInstance, then the change notification, so the
     * notification comes after the manager has been obtained again.
     */
    public class ReloadLdapConfigAction extends AbstractAction {

        public ReloadLdapConfigAction() {
            super("Reload LDAP Config");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LDAPUserManager.reset();
            LDAPUserManager.getInstance();
            OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(LDAPOnlineInfoConfig.this);
        }
    }

    @Override
    public JPopupMenu buildPopup(TableModel tm, int[] selectedRows, int columnUnderPointer, Frame parentFrame) {
        JPopupMenu jm = new JPopupMenu();
        JMenuItem jmi;

        // The main config file is located from the localCfgPath application property. The same
        // File serves both the open-file and the open-folder items.
        File f = new File(thisLorratecApplication.getProperties("localCfgPath"), "ldap.cfg");

        jm.add(new JMenuItem(new ReloadLdapConfigAction()));
        jmi = new JMenuItem(new FileActions.OpenFileAction(f));
        jm.add(jmi);
        jmi = new JMenuItem(new FileActions.OpenContainingFolderAction(f));
        jm.add(jmi);

        // The extra-folder item is added only when a config exists and names an extra folder; the
        // config is fetched from the manager anew for each check.
        if (LDAPUserManager.getInstance().getLDAPConfig() != null
                && LDAPUserManager.getInstance().getLDAPConfig().getExtraFolder() != null) {
            f = LDAPUserManager.getInstance().getLDAPConfig().getExtraFolder();
            jmi = new JMenuItem(new FileActions.OpenContainingFolderAction(f));
            jm.add(jmi);
        }

        return jm;
    }
}
