/*
 * Shows the application's RMI registry as a read-only table with one row per bound name and the
 * string form of its remote object. When there is no registry or nothing is bound, a single status
 * row is shown instead.
 */
package lorratec.generic.onlineinfo.items;

import java.rmi.Remote;
import java.rmi.registry.Registry;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.thisLorratecApplication;

public class JavaRmiRegistryOnlineInfo implements IOnlineInfo {

    public JavaRmiRegistryOnlineInfo() {
    }

    @Override
    public Vector getPath() {
        Vector path = new Vector();
        path.addElement("Java");
        return path;
    }

    @Override
    public String getName() {
        return "Rmi Registry";
    }

    @Override
    public TableModel getTableModel() {
        DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Name", "Remote" }, 0);
        Registry registry = thisLorratecApplication.getRegistry();
        try {
            if (registry == null) {
                model.addRow(new String[] { "No registry", "" });
            } else if (registry.list().length == 0) {
                model.addRow(new String[] { "Nothing registered in the registry", "" });
            } else {
                // list() is called a second time here, so the loop works on a fresh snapshot of
                // the bound names.
                for (String name : registry.list()) {
                    Remote lookup = registry.lookup(name);
                    // String concatenation turns a null lookup result into the text "null" rather
                    // than throwing.
                    model.addRow(new String[] { name, "" + lookup });
                }
            }
        } catch (Exception exception) {
            // Any failure, such as a remote error or a name unbound between list and lookup,
            // appends one error row after the rows already added instead of propagating.
            model.addRow(new String[] { "Error while listing: ", exception.getLocalizedMessage() });
        }

        return model;
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }
}
