/*
 * Lists the local host's canonical name and IP address in a read-only two-column table under
 * "System". A new model is built on each getTableModel call, so the values come from a lookup made
 * at that moment.
 */
package lorratec.generic.onlineinfo.items;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

public class NetworkOnlineInfo implements IOnlineInfo {

	@Override
	public int[] getColumnWidth() {
		return null;
	}

	@Override
	public String getName() {
		return "Network";
	}

	@Override
	public Vector getPath() {
		return VectorUtilities.newVector("System");
	}

	@Override
	public TableModel getTableModel() {
		DefaultTableModel result = new DefaultReadOnlyTableModel(new String[] {"Property","Value"},0);
		// If a lookup throws UnknownHostException, an "Error" row follows any row already added
		// and the exception goes to the save-error log.
		try {
			result.addRow(new Object[] {"hostname",InetAddress.getLocalHost().getCanonicalHostName()});
			result.addRow(new Object[] {"address",InetAddress.getLocalHost().getHostAddress()});
		} catch (UnknownHostException e) {
			result.addRow(new String[] {"Error","Error"});
			System_Out_Display.addSaveError(e);
		}
		return result;
	}

}
