package lorratec.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.net.ConnectionInfo;

/**
 * Tracks the open incoming connections (MomoRMIImpl services) of the server with the time of
 * their last activity, and lists them in the online infos under the "Lorratec" path.
 */
public class MomoRmiImplOnlineInfo implements IOnlineInfo {

	private static MomoRmiImplOnlineInfo instance = null;

	/** Open services and the time of their last activity. */
	private final Map<MomoRMIImpl, Date> lastActivities = new LinkedHashMap<>();

	private MomoRmiImplOnlineInfo() {
	}

	/**
	 * The instance, registered in the online infos when first asked for.
	 */
	public static synchronized MomoRmiImplOnlineInfo getInstance() {
		// The instance is created under the class lock, so it is registered in the online infos
		// only once.
		if (instance == null) {
			instance = new MomoRmiImplOnlineInfo();
			OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(instance);
		}
		return instance;
	}

	/**
	 * Records an activity of the service, which is added when unknown.
	 */
	public synchronized void onTouch(MomoRMIImpl service) {
		// A service stays listed, and referenced, until onClose is called for it.
		lastActivities.put(service, new Date());
	}

	public synchronized void onClose(MomoRMIImpl service) {
		lastActivities.remove(service);
	}

	/**
	 * The connection infos of the open services that have one.
	 */
	public synchronized Collection<ConnectionInfo> getInfos() {
		// Builds a new list under the lock, so the caller can iterate it without holding the lock.
		List<ConnectionInfo> infos = new ArrayList<>();
		for (MomoRMIImpl service : lastActivities.keySet()) {
			if (service.getConnectionInfo() != null) {
				infos.add(service.getConnectionInfo());
			}
		}
		return infos;
	}

	@Override
	public Vector<String> getPath() {
		Vector<String> path = new Vector<String>();
		path.addElement("Lorratec");
		return path;
	}

	@Override
	public String getName() {
		return "Incoming connections";
	}

	@Override
	public synchronized TableModel getTableModel() {
		DefaultTableModel model = new DefaultReadOnlyTableModel(
				new String[] { "Client", "Host", "Address", "User", "Connected", "Last activity" }, 0);
		for (Map.Entry<MomoRMIImpl, Date> entry : lastActivities.entrySet()) {
			ConnectionInfo info = entry.getKey().getConnectionInfo();
			if (info == null) {
				// Services without connection info are left out, as in getInfos.
				continue;
			}
			Vector<String> row = new Vector<String>();
			row.add(info.getClientEntity());
			row.add(info.getHostName());
			row.add(info.getAddress() != null ? info.getAddress().getHostAddress() : null);
			// Shows the login when there is a user instance, otherwise the OS user.
			row.add(info.getUserInstance() != null ? info.getUserInstance().getLogin() : info.getOSUser());
			row.add(info.getWhen() != null ? info.getWhen().toString() : null);
			row.add(entry.getValue().toString());
			model.addRow(row);
		}
		return model;
	}

	/**
	 * Null leaves the column widths to the table.
	 */
	@Override
	public int[] getColumnWidth() {
		return null;
	}
}
