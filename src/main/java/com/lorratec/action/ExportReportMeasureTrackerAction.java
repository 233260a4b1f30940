package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.report.ReportType;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.Language;

/**
 * Export the current measure follow up report of the measure follow up
 * client in the requested type.
 */
public class ExportReportMeasureTrackerAction extends Action {
	public static final String ID = "ExportReportMFU";
	private ReportType reportType;

	public ExportReportMeasureTrackerAction(ReportType type) {
		// The label uses the enum constant name, for example "Export report to PDF".
		super(ID,
				Language.translateMessage("Export report to {0}", new Object[] { type.name() }),
				"mt_report_16.png");
		this.reportType = type;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// The type is fixed when the action is built; one instance exists for each menu entry.
		MeasureTrackerClient.getInstance().exportReport(reportType);
	}
}
