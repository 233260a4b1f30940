/*
 * Presents one jar's manifest as an info item named after the jar file. The table lists the file
 * path followed by the manifest's main attributes, and the popup opens the containing folder.
 * isLorratecJar decides which branch of the path the item goes under, and isEmpty reports when no
 * attribute rows follow the file row.
 */
package lorratec.generic.onlineinfo.items;

import java.awt.Frame;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.jar.Manifest;

import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.util.FileActions;

/**
 * Shows one jar manifest's main attributes, filed under Version, or under Version/Other when the
 * jar is not a Lorratec one.
 */
public class ManifestOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {

    private final URL url;
    private File file;
    private final Manifest manifest;

    public ManifestOnlineInfo(URL url, Manifest manifest) {
        this.url = url;
        this.manifest = manifest;
        try {
            // A URL that is not a valid URI falls back to its raw path string, which is not
            // percent-decoded.
            this.file = new File(url.toURI());
        } catch (URISyntaxException e) {
            this.file = new File(url.getPath());
        }
    }

    @Override
    public Vector getPath() {
        Vector path = new Vector();
        path.addElement("Lorratec");
        path.addElement("Version");
        if (!isLorratecJar()) {
            path.addElement("Other");
        }
        return path;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public TableModel getTableModel() {
        DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Name", "Value" }, 0);
        // This row always comes first, before any attribute, which isEmpty relies on.
        model.addRow(new String[] { " File", file.getAbsolutePath() });
        manifest.getEntries();
        // Only the main attributes are listed; per-entry sections of the manifest are not shown.
        Iterator<Map.Entry<Object, Object>> entrySet = manifest.getMainAttributes().entrySet().iterator();
        while (entrySet.hasNext()) {
            Map.Entry<Object, Object> next = entrySet.next();
            if ("SHA1-Digest".equals(next.getKey().toString())) {
                continue; // skip
            }
            model.addRow(new Object[] { next.getKey(), next.getValue() });
        }
        return model;
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    public boolean isEmpty() {
        // Rebuilds the whole table just to count rows; a manifest whose only main attribute is
        // SHA1-Digest also counts as empty, because that attribute is skipped.
        return getTableModel().getRowCount() <= 1; // file is always added
    }

    public boolean isLorratecJar() {
        Iterator<Map.Entry<Object, Object>> attributeEntrySet = manifest.getMainAttributes().entrySet().iterator();
        while (attributeEntrySet.hasNext()) {
            Map.Entry<Object, Object> next = attributeEntrySet.next();
            String key = next.getKey().toString();

            // Both the attribute name and its value are compared ignoring case, so a vendor id of
            // "Lorratec" matches; any other vendor or a missing attribute returns false.
            if ("Implementation-Vendor-Id".equalsIgnoreCase(key)) {
                if ("lorratec".equalsIgnoreCase(next.getValue().toString())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
        JPopupMenu popupMenu = new JPopupMenu();
        // JPopupMenu.add(Action) builds the menu item from the action itself.
        popupMenu.add(new FileActions.OpenContainingFolderAction(file));
        return popupMenu;
    }
}
