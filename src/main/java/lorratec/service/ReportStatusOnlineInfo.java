/*
 * Builds a read-only table of the reports that the report status listener list currently holds
 * open. getTableModel walks a map of maps, and each inner UpdateReportStatusInfo becomes one row
 * whose six cells follow the column order from ReportInfos.getColumnNames. A new model is built on
 * each call, so the table shows the listener's state at that moment.
 */
package lorratec.service;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;

/**
 * Lists every report currently held open, as tracked by the report status listener, in a read-only
 * table under the "Lorratec" path.
 */
public class ReportStatusOnlineInfo implements IOnlineInfo {

	public ReportStatusOnlineInfo() {
		super();
	}

	public Vector<String> getPath() {
		Vector<String> path = new Vector<String>();
		path.addElement("Lorratec");
		return path;
	}

	public String getName() {
		return "Report status";
	}
	
	/**
	 * Both map keys are ignored and only the inner values make rows. Two inner entries for the
	 * same report give two rows. An empty outer map, or empty inner maps, give a table with
	 * headers and zero rows.
	 */
	public TableModel getTableModel() {
		DefaultTableModel dtGC = new DefaultReadOnlyTableModel(ReportInfos.getColumnNames(), 0);
		Map<String, Map<String, UpdateReportStatusInfo>> openedReports = MomoRMIImpl.getReportStatusListenerList().getOpenedReports();
		Iterator<Entry<String, Map<String, UpdateReportStatusInfo>>> iterOpenedReports = openedReports.entrySet().iterator();
		while (iterOpenedReports.hasNext()) {
			Entry<String, Map<String, UpdateReportStatusInfo>> entry = iterOpenedReports.next();
			Map<String, UpdateReportStatusInfo> reportsInfo = entry.getValue();
			Iterator<Entry<String, UpdateReportStatusInfo>> iterReportsInfo = reportsInfo.entrySet().iterator();
			
			while (iterReportsInfo.hasNext()) {
				Entry<String, UpdateReportStatusInfo> infoEntry = iterReportsInfo.next();
				UpdateReportStatusInfo reportInfo = infoEntry.getValue();
				// Cell order must match the six column names: IP, doctor name, user login, user id
				// (shown under Group), exam index (shown under Accession number), and study UID.
				Vector<String> v = new Vector<String>();
				v.add(reportInfo.getIp());
				v.add((reportInfo.getDoctor()).getName());
				v.add(reportInfo.getUserIdentification().getUserInstanceLogin());
				v.add(reportInfo.getUserIdentification().getUserId());
				v.add(reportInfo.getExamIndex());
				v.add(reportInfo.getStudyInstanceUid());
				dtGC.addRow(v);
			}
		}
		return dtGC;
	}

	public int[] getColumnWidth() {
		return null;
	}

	/**
	 * Holds the column header list. Each call returns a new array, so a caller that changes one
	 * array does not affect later tables.
	 */
	private static class ReportInfos {
		public static String[] getColumnNames(){
			String[] s = 	{"IP",
							"Doctor",
							"User",
							"Group",
							"Accession number",
							"Study Instance UID"};
			return s;
		}
	}
}
