/*
 * Lists all JVM system properties as a two-column read-only table, with this one class acting as
 * both the group and its single info item under the Java path.
 */
package lorratec.generic.onlineinfo.items;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.util.VectorUtilities;

public class JavaPropertiesInfoGroup implements IOnlineInfoGroup, IOnlineInfo {

    @Override
    public Vector getOnlineinfos() {
        Vector infos = new Vector();
        infos.addElement(this);
        return infos;
    }

    @Override
    public Vector getPath() {
        Vector path = new Vector();
        path.addElement("Java");
        return path;
    }

    @Override
    public String getName() {
        return "Properties";
    }

    @Override
    public TableModel getTableModel() {
        DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Name", "Value" }, 0);
        Properties props = System.getProperties();
        Enumeration keys = props.keys();
        Vector values = new Vector();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            values.addElement(key);
        }

        // Keys are sorted with String.compareTo, which compares character codes, so for example
        // "Path" sorts before "java.home" because uppercase letters come first.
        values = VectorUtilities.sort(values, new Comparator() {

            @Override
            public int compare(Object object1, Object object2) {
                return ((String) object1).compareTo((String) object2);
            }
        });

        for (int i = 0; i < values.size(); i++) {
            String key = (String) values.elementAt(i);
            // Each value is looked up again by key after sorting rather than being kept from the
            // enumeration.
            String value = System.getProperty(key);
            model.addRow(new String[] { key, value });
        }
        return model;
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }
}
