/*
 * Builds the host conversion entry of the online info tree and the popup actions that edit the
 * conversion file behind it. getOnlineinfos yields an adapter only for a suitable reference
 * entity. The adapter shows the shared HostnameConvertTable model and builds a popup whose actions
 * all target one config file, resolved from the localCfgPath property. Add, modify and delete each
 * ask for confirmation, write the file through thisLorratecApplication, then call
 * initConvertTable(true) so the displayed table follows the file. Each action is disabled when
 * shell execution is unavailable, and modify and delete are also disabled when the file does not
 * exist.
 */
package lorratec.generic.onlineinfo.items;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import lorratec.entity.BasicEntity;
import lorratec.entity.tmwkl.tmwkl;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.HostnameConvertTable;
import lorratec.net.NamedSocketFactory;
import lorratec.util.Entity;
import lorratec.util.FileActions;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

/**
 * Online info group displaying the hostname conversion table. The info item is
 * only added when the reference entity is a basic entity other than tmwkl.
 */
public class HostConverterInfoGroup implements IOnlineInfoGroup {

    @Override
    public Vector getOnlineinfos() {
        Vector infos = new Vector();

        Entity entity = thisLorratecApplication.getReferenceEntity();
        // A non-basic entity, a tmwkl, or a null reference entity (instanceof is false for null)
        // leaves the vector empty, so no host converter item appears.
        if (entity instanceof BasicEntity && !(entity instanceof tmwkl)) {
            infos.addElement(new HostConverterInfoAdapter(((BasicEntity) entity).getNamedSocketFactory()));
        }

        return infos;
    }

    /**
     * Exposes the conversion table as one info item and supplies its right-click menu; the socket
     * factory it keeps is only handed on to the action constructors.
     */
    static class HostConverterInfoAdapter implements IOnlineInfo, IOnlineInfoPopupListener {

        public NamedSocketFactory socketFactory;

        HostConverterInfoAdapter(NamedSocketFactory factory) {
            socketFactory = factory;
        }

        @Override
        public String getName() {
            return "Host Converter";
        }

        @Override
        public Vector getPath() {
            Vector path = new Vector();
            path.addElement("Lorratec");
            return path;
        }

        @Override
        public TableModel getTableModel() {
            // The model comes from the shared HostnameConvertTable singleton, the same object the
            // actions reload after each change.
            return HostnameConvertTable.getInstance().getTableModel();
        }

        @Override
        public int[] getColumnWidth() {
            // One width for each of the three columns the popup reads: first hostname, second
            // hostname and comment, with the comment column widest.
            return new int[]{100, 100, 300};
        }

        @SuppressWarnings("serial")
        @Override
        public JPopupMenu buildPopup(final TableModel model, final int[] selectedRows, final int selectedCol, final Frame parentFrame) {
            // Reload, open file and add are always present; modify and delete are added only when
            // exactly one row is selected, since they take their old values from that row.
            final JPopupMenu menu = new JPopupMenu();

            // reloading menu item
            JMenuItem reloadMenuItem = new JMenuItem("Reload");
            reloadMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Re-reads the conversion table, passing the same true argument the save and
                    // delete actions use after writing.
                    HostnameConvertTable.getInstance().initConvertTable(true);
                }
            });
            menu.add(reloadMenuItem);

            // open file menu item
            String path = thisLorratecApplication.getProperties("localCfgPath");
            String filename = "hostConverter.lorratec.cfg";
            // Without the localCfgPath property the bare filename is used, so it resolves against
            // the working directory; with the property set to /opt/cfg on a Unix system the file
            // is /opt/cfg/hostConverter.lorratec.cfg.
            String filePath = (path != null ? (path + File.separator + filename) : filename);
            final File file = new File(filePath);
            // Open file, add, modify and delete all share this one File object, so they always act
            // on the same path.
            menu.add(new JMenuItem(new FileActions.OpenFileAction(file)));

            // add menu item
            menu.add(new JMenuItem(new AddHostnameAction(file, parentFrame, socketFactory)));

            // modify menu item
            if (selectedRows.length == 1) {
                // Columns 0, 1 and 2 are cast to String, so the model must hold strings there;
                // these old values prefill the modify dialog, and column 0 is the key later
                // deleted.
                String hostname1Old = (String) model.getValueAt(selectedRows[0], 0);
                String hostname2Old = (String) model.getValueAt(selectedRows[0], 1);
                String commentOld = (String) model.getValueAt(selectedRows[0], 2);
                menu.add(new JMenuItem(new ModifyHostnameAction(file, parentFrame, socketFactory, hostname1Old, hostname2Old, commentOld)));
            }

            // delete menu item
            if (selectedRows.length == 1) {
                String hostname1Old = (String) model.getValueAt(selectedRows[0], 0);
                // Only the first hostname is passed, because it is the key the delete action
                // removes from the file.
                menu.add(new JMenuItem(new DeleteHostnameAction(file, parentFrame, socketFactory, hostname1Old)));
            }

            return menu;
        }
    }

    /**
     * Edits one conversion by removing the entry stored under the old first hostname and then
     * saving the dialog's values, which also covers a changed first hostname.
     */
    public static class ModifyHostnameAction extends AbstractAction {

        private final File file;
        private final Frame parentFrame;
        private String hostname1Old;
        private String hostname2Old;
        private final String commentOld;

        public ModifyHostnameAction(File file, Frame parentFrame, NamedSocketFactory socketFactory, String hostname1, String hostname2,
                String comment) {
            super(Language.translate("Modify value"));
            this.file = file;
            this.parentFrame = parentFrame;
            hostname1Old = hostname1;
            hostname2Old = hostname2;
            commentOld = comment;
            // Both checks can only disable, so either a missing file or unavailable shell
            // execution leaves the menu item greyed out.
            if (!file.exists()) {
                setEnabled(false);
            }
            if (!thisLorratecApplication.isShellExecuteAvailable()) {
                setEnabled(false);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AddOrModifyHostnameOnlineInfoDialog addHostnameDialog = new AddOrModifyHostnameOnlineInfoDialog(parentFrame, false, "New value",
                hostname1Old, hostname2Old, commentOld);
            addHostnameDialog.setVisible(true);
            // Cancelling the dialog leaves the file untouched.
            if (!addHostnameDialog.isOkResult()) {
                return;
            }
            String hostname1 = addHostnameDialog.getHostname1();
            String hostname2 = addHostnameDialog.getHostname2();
            String comment = addHostnameDialog.getComment();
            if (LorratecDialog.okCancelDialog("Save IP/hostname conversion", "Save conversion of '" + hostname1 + " in " + hostname2 + "'\n in file :"
                + file.getPath() + "?", parentFrame, LorratecDialog.ICON_QUESTION)) {
                try {
                    List<String> hostnameToBeDeleted = new ArrayList<String>();
                    // The old key is deleted before saving so that a renamed first hostname does
                    // not leave its previous entry behind; when the name is unchanged, the entry
                    // is simply written again.
                    hostnameToBeDeleted.add(hostname1Old);
                    thisLorratecApplication.deleteTheseParameters(file.getPath(), hostnameToBeDeleted);
                    thisLorratecApplication.saveThisParameter(file.getPath(), hostname1, hostname2, comment);
                    System_Out_Display.addSaveMsg("IP/Hostname conversion between " + hostname1 + " and " + hostname2 + " (" + comment
                        + ") saved in " + file.getPath());
                    // Reloading after the write makes the shown table match the file.
                    HostnameConvertTable.getInstance().initConvertTable(true);
                } catch (IOException e1) {
                    // A failed write is both logged and shown to the user; no reload happens, so
                    // the table keeps its previous content.
                    String errorMessage = "Error while saving IP/hostname conversion " + hostname1 + "/" + hostname2 + " in " + file.getPath()
                        + ":" + e1.getMessage();
                    System_Out_Display.addSaveError(e1, errorMessage);
                    LorratecDialog.errorDialog(parentFrame, "Saving error", errorMessage);
                }
            }
        }
    }

    /**
     * Removes the conversion keyed by one hostname after the user confirms.
     */
    public static class DeleteHostnameAction extends AbstractAction {

        private final File file;
        private final Frame parentFrame;
        private final String hostname;

        public DeleteHostnameAction(File file, Frame parentFrame, NamedSocketFactory socketFactory, String hostname) {
            super(Language.translate("Delete value"));
            this.file = file;
            this.parentFrame = parentFrame;
            this.hostname = hostname;
            if (!file.exists()) {
                setEnabled(false);
            }
            if (!thisLorratecApplication.isShellExecuteAvailable()) {
                setEnabled(false);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<String> hostnameToBeDeleted = new ArrayList<String>();
            hostnameToBeDeleted.add(hostname);
            // The list is built beforehand, but the file is only touched when the user confirms.
            if (LorratecDialog
                .okCancelDialog("Delete IP/hostname conversion", "Delete conversion for hostname '" + hostname + "'\n in file :" + file.getPath()
                    + "?", parentFrame, LorratecDialog.ICON_QUESTION)) {
                try {
                    thisLorratecApplication.deleteTheseParameters(file.getPath(), hostnameToBeDeleted);
                    System_Out_Display.addSaveMsg("Conversion for hostname " + hostname + " deleted from " + file.getPath());
                    HostnameConvertTable.getInstance().initConvertTable(true);
                } catch (IOException e1) {
                    String errorMessage = "Error while deleting conversion for hostname " + hostname + " in " + file.getPath() + ":"
                        + e1.getMessage();
                    System_Out_Display.addSaveError(e1, errorMessage);
                    LorratecDialog.errorDialog(parentFrame, "Saving error", errorMessage);
                }
            }
        }
    }

    /**
     * Adds a new conversion entry; unlike modify and delete, it first creates a missing file, so
     * the action can still be offered when no file exists yet.
     */
    public static class AddHostnameAction extends AbstractAction {

        private final File file;
        private final Frame parentFrame;

        @SuppressWarnings("unused")
        public AddHostnameAction(File file, Frame parentFrame, NamedSocketFactory socketFactory) {
            super(Language.translate("Add value"));
            this.file = file;
            this.parentFrame = parentFrame;
            if (!file.exists()) {
                // try to create the missing file, disabled if it already appeared meanwhile
                try {
                    if (!file.createNewFile()) {
                        setEnabled(false);
                    }
                } catch (IOException e1) {
                    // When creation fails with an I/O error, the error is only logged and the
                    // action keeps its enabled state, subject to the shell check below.
                    System_Out_Display.addSaveError(e1);
                }
            }
            if (!thisLorratecApplication.isShellExecuteAvailable()) {
                setEnabled(false);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Null prefill values give an empty dialog for a new entry.
            AddOrModifyHostnameOnlineInfoDialog addHostnameDialog = new AddOrModifyHostnameOnlineInfoDialog(parentFrame, false, "New value", null,
                null, null);
            addHostnameDialog.setVisible(true);
            if (!addHostnameDialog.isOkResult()) {
                return;
            }
            String hostname1 = addHostnameDialog.getHostname1();
            String hostname2 = addHostnameDialog.getHostname2();
            String comment = addHostnameDialog.getComment();
            if (LorratecDialog.okCancelDialog("Save IP/hostname conversion", "Save conversion of '" + hostname1 + " in " + hostname2 + "'\n in file :"
                + file.getPath() + "?", parentFrame, LorratecDialog.ICON_QUESTION)) {
                try {
                    // Unlike the modify action, nothing is deleted first; the entry is written
                    // straight to the file.
                    thisLorratecApplication.saveThisParameter(file.getPath(), hostname1, hostname2, comment);
                    System_Out_Display.addSaveMsg("IP/Hostname conversion between " + hostname1 + " and " + hostname2 + " (" + comment
                        + ") saved in " + file.getPath());
                    HostnameConvertTable.getInstance().initConvertTable(true);
                } catch (IOException e1) {
                    String errorMessage = "Error while saving IP/hostname conversion " + hostname1 + "/" + hostname2 + " in " + file.getPath()
                        + ":" + e1.getMessage();
                    System_Out_Display.addSaveError(e1, errorMessage);
                    LorratecDialog.errorDialog(parentFrame, "Saving error", errorMessage);
                }
            }
        }
    }
}
