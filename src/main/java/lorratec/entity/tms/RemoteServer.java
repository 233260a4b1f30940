/*
 * Turns one parsed XML document into the settings of a single remote server. The root element's
 * attributes give the names, the flags and the backup paths, and each child "user" element adds a
 * local-to-remote login mapping. computeRemoteUser uses that mapping to turn a local
 * UserIdentification into the identity to present on that server; admin identities are replaced by
 * the shared admin identification. The same object is also shown in the online information view as
 * a name/value table, with a popup that acts on its source file.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.w3c.dom.Element;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.util.FileActions;
import lorratec.util.NoCaseHashtable;
import lorratec.util.XmlUtilities;

public class RemoteServer implements IOnlineInfo, IOnlineInfoPopupListener
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    private String name = "";
    
    /**
     * Key under which RemoteServersList registers this server; it is also the suffix after "@" in
     * remote user names and the text returned by toString.
     */
    private String lorratecName = "";
    
    private String description = "";
    
    /**
     * Source file of the settings: shown as an absolute path in the table, and the target of both
     * popup actions.
     */
    private File file;
    
    /**
     * This flag and the other boolean settings are true only when their attribute is exactly
     * "yes"; "Yes", "true" or a missing attribute all give false.
     */
    private boolean searchable;
    
    private boolean synchronize;
    
    private boolean receivesPatientModif;
    
    private boolean updateReportStatus;
    
    private boolean synchronizeBackupPath;
    
    private String localBackupPath = "";
    
    private String remoteBackupPath = "";
    
    private boolean synchronizeUsers;
    
    private boolean synchronizeWorklists;
    
    /**
     * Raw comma-separated list of domains for which this server is the forward hop; it may hold
     * "*".
     */
    private String forward_hop;
    
    private boolean cleanupRecipients;
    
    /**
     * table of distant server logins
     * 
     */
    private NoCaseHashtable<String> remoteLoginTable = new NoCaseHashtable<String>();
    
    /**
     * Every setting is read once, here. A parse error raised while reading the description or the
     * user children is rethrown as IllegalArgumentException, so callers see an unchecked
     * exception.
     */
    public RemoteServer(XmlUtilities xml)
    {
        file = xml.getFile();
        try
        {
            Element docElement = xml.getDocumentElement();
            
            // A missing DOM attribute comes back as an empty string, so name and the other
            // attribute fields end up empty rather than null when absent.
            name = docElement.getAttribute("name");
            if (name != null)
                name = name.trim();
            lorratecName = docElement.getAttribute("lorratec_name");
            description = xml.getElementCData(docElement, "description", true);
            searchable = "yes".equals(docElement.getAttribute("searchable"));
            synchronize = "yes".equals(docElement.getAttribute("synchronize"));
            synchronizeUsers = "yes".equals(docElement.getAttribute("synchronize_users"));
            receivesPatientModif = "yes".equals(docElement.getAttribute("receives_patients_modifications"));
            updateReportStatus = "yes".equals(docElement.getAttribute("update_report_status"));
            synchronizeBackupPath = "yes".equals(docElement.getAttribute("synchronize_backup"));
            synchronizeWorklists = "yes".equals(docElement.getAttribute("synchronize_worklists"));
            cleanupRecipients = "yes".equals(docElement.getAttribute("cleanup_recipients"));
            // Kept untrimmed; RemoteServersList splits this on "," and trims each piece.
            forward_hop = docElement.getAttribute("forward_hop");
            
            localBackupPath = docElement.getAttribute("local_backup_path");
            remoteBackupPath = docElement.getAttribute("remote_backup_path");
            
            // A backup path given while synchronize_backup is not "yes" is only logged; both paths
            // are still stored and returned by their getters.
            if ((StringUtils.isNotEmpty(localBackupPath) || StringUtils.isNotEmpty(remoteBackupPath)))
            {
                if (!synchronizeBackupPath)
                {
                    LOGGER.error("No backup path should be specified if the synchronize_backup is 'no'");
                }
            }
            
            // Each "user" child maps local_login to remote_login. A repeated local login is put
            // again, so the later entry replaces the earlier one, and a missing attribute gives an
            // empty-string key or value.
            Vector childs = xml.GetChildNodesByTagName(docElement, "user");
            
            for (int i = 0; i < childs.size(); i++)
            {
                Element child = (Element) childs.elementAt(i);
                String local = child.getAttribute("local_login");
                String remote = child.getAttribute("remote_login");
                
                remoteLoginTable.put(local, remote);
            }
        }
        catch (XmlUtilities.XMLParsingException e)
        {
            throw new IllegalArgumentException(e.toString());
        }
    }
    
    /**
     * Parses the file first, so I/O and parse failures surface as the declared checked exceptions
     * before the constructor runs.
     */
    public static RemoteServer load(File file) throws IOException, XmlUtilities.XMLParsingException
    {
        XmlUtilities xml = new XmlUtilities(file);
        return new RemoteServer(xml);
    }
    
    /**
     * compute the user name to use on the remote server, suffixed with
     * "@" and the remote server's lorratec name
     * 
     * @param user
     *            the local user login
     * @return the remote user name, or null if user is null
     */
    private String computeRemoteUser(String user)
    {
        if (user == null)
            return null;
        
        // The mapping is keyed by the user name that the login resolves to, not by the raw login.
        String nameOfThisUser = UserParam.getUserNameOfLogin(user);
        if (nameOfThisUser.equals("VIEW_ALL_DOCS")) // virtual account, never rewritten
            return nameOfThisUser;
        
        String remoteUser = remoteLoginTable.get(nameOfThisUser);
        
        if (remoteUser == null)
            remoteUser = UserParam.getUserNameOfLogin(user);
        
        // Example: user name "jdoe" mapped to "john" with lorratec_name "srv" gives "john@srv";
        // unmapped gives "jdoe@srv".
        remoteUser = remoteUser + "@" + lorratecName;
        return remoteUser;
    }
    
    /**
     * Unlike computeRemoteUser, this looks up the raw instance login in the mapping and adds no
     * "@" suffix. An unmapped login "jdoe" gives whatever user name UserParam resolves for "jdoe".
     */
    private String computeRemoteUserInstance(String userInstanceLogin)
    {
        if (userInstanceLogin == null)
        {
            return null;
        }
        String remoteUser = remoteLoginTable.get(userInstanceLogin);
        
        if (remoteUser == null)
            remoteUser = UserParam.getUserNameOfLogin(userInstanceLogin);
        
        return remoteUser;
    }
    
    /**
     * The user id and the instance login are translated separately, so a null part in the input
     * stays null in the result.
     */
    public UserIdentification computeRemoteUser(UserIdentification userIdentification)
    {
        if (userIdentification.isAdmin())
            return UserIdentification.getAdminUserIdentification();
        return new UserIdentification(
                computeRemoteUser(userIdentification.getUserId()),
                computeRemoteUserInstance(userIdentification.getUserInstanceLogin()));
    }
    
    /**
     * Fixed two-level path that groups every remote server under the same node of the online
     * information view.
     */
    public Vector getPath()
    {
        Vector result = new Vector();
        result.addElement("lorratec");
        result.addElement("remote servers");
        return result;
    }
    
    /**
     * Rows come in a fixed order (name, description, file, each flag, the backup paths,
     * forward_hop), followed by one row per login mapping in the table's enumeration order. The
     * booleans go into the model as Boolean objects.
     */
    public TableModel getTableModel()
    {
        DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] {
                "Name", "Value" }, 0);
        model.addRow(new String[] { "name", getName() });
        model.addRow(new String[] { "description", getDescription() });
        model.addRow(new String[] { "file", getFile().getAbsolutePath() });
        
        model.addRow(new Object[] { "searchable", searchable });
        model.addRow(new Object[] { "synchronize", synchronize });
        model.addRow(new Object[] { "synchronize_users", synchronizeUsers });
        model.addRow(new Object[] { "synchronize_worklists",
                synchronizeWorklists });
        model.addRow(new Object[] { "receives_patients_modifications",
                receivesPatientModif });
        model.addRow(new Object[] { "update_report_status", updateReportStatus });
        model.addRow(new Object[] { "synchronize_backup", synchronizeBackupPath });
        model.addRow(new Object[] { "local_backup_path", localBackupPath });
        model.addRow(new Object[] { "remote_backup_path", remoteBackupPath });
        model.addRow(new Object[] { "cleanup_recipients", cleanupRecipients });
        model.addRow(new Object[] { "forward_hop", forward_hop });

        Enumeration keys = remoteLoginTable.keys();
        while (keys.hasMoreElements())
        {
            String login = (String) keys.nextElement();
            model.addRow(new Object[] { login + " -> ",
                    remoteLoginTable.get(login) });
        }
        return model;
    }
    
    public int[] getColumnWidth()
    {
        return null;
    }
    
    public File getFile()
    {
        return file;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public boolean isSearchable()
    {
        return searchable;
    }
    
    public boolean isPatientModifReceiver()
    {
        return receivesPatientModif;
    }
    
    public boolean isUpdateReportStatus()
    {
        return updateReportStatus;
    }
    
    public String getLorratecName()
    {
        return lorratecName;
    }
    
    public String getRemoteBackupPath()
    {
        return remoteBackupPath;
    }
    
    public String getLocalBackupPath()
    {
        return localBackupPath;
    }
    
    public boolean synchronizeBackupPath()
    {
        return synchronizeBackupPath;
    }
    
    public String getName()
    {
        return name;
    }
    
    public boolean isSynchronize()
    {
        return synchronize;
    }
    
    public boolean isSynchronizeWorklists()
    {
        return synchronizeWorklists;
    }
    
    public boolean isCleanupRecipients()
    {
        return cleanupRecipients;
    }
    
    /**
     * Returned untrimmed, with any commas, exactly as read from the forward_hop attribute.
     */
    public String getForwardHopDomain()
    {
        return forward_hop;
    }
    
    @Override
    public String toString()
    {
        // The lorratec name is what lists and menus show for this server.
        return lorratecName;
    }
    
    /**
     * Only the number of selected rows matters. With at least one row selected, the menu offers
     * open-file and open-containing-folder actions on this server's file, whatever row or column
     * was chosen. Otherwise an empty menu is returned, not null.
     */
    @Override
    public JPopupMenu buildPopup(TableModel model, int[] selectedRows,
            int selectedCol, Frame parentFrame)
    {
        JPopupMenu popupMenu = new JPopupMenu();
        if (selectedRows.length > 0)
        {
            popupMenu.add(new JMenuItem(new FileActions.OpenFileAction(file)));
            popupMenu.add(new JMenuItem(new FileActions.OpenContainingFolderAction(file)));
        }
        return popupMenu;
    }
    
    public boolean isSynchronizeUsers()
    {
        return synchronizeUsers;
    }    
}
