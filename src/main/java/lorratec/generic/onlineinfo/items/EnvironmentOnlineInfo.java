/*
 * Lists the process environment variables as a table under the System path, one row per variable.
 */
package lorratec.generic.onlineinfo.items;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.util.VectorUtilities;

public class EnvironmentOnlineInfo implements IOnlineInfo {

	public int[] getColumnWidth() {
		return null;
	}

	public String getName() {
		return "Environment";
	}

	public Vector getPath() {
		return VectorUtilities.newVector("System");
	}

	public TableModel getTableModel() {
		DefaultTableModel result = new DefaultReadOnlyTableModel(new String[] { "Variable", "Value" }, 0);
		Map<String, String> env = System.getenv();
		ArrayList<String> keys = new ArrayList<String>(env.keySet());
		// Uses natural String order, so names sort case-sensitively with uppercase before
		// lowercase, e.g. PATH before home.
		Collections.sort(keys);
		for (String var : keys) {
			// Reads each value by name again rather than from the map taken above.
			result.addRow(new String[] {var, System.getenv(var)});
		}
		return result;
	}

}
