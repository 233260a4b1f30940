/*
 * Menu group that offers one report export action per report type. The group is created with the
 * client's current window, so the client should already have its window when the group is built.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.report.ReportType;

import lorratec.awt.actions.ActionGroup;
import lorratec.util.LanguageCommon;

public class ExportReportMeasureTrackerActionGroup extends ActionGroup {
	public static final String ID = "ExportMFUGroup";

	public ExportReportMeasureTrackerActionGroup() {
		super(ID, null, LanguageCommon.translate("Export report"), "mt_report_16.png", MeasureTrackerClient
				.getInstance().getWindow());
		// Exactly four entries, added in this order: PDF, DOC, XLS, CSV.
		addAction(new ExportReportMeasureTrackerAction(ReportType.PDF));
		addAction(new ExportReportMeasureTrackerAction(ReportType.DOC));
		addAction(new ExportReportMeasureTrackerAction(ReportType.XLS));
		addAction(new ExportReportMeasureTrackerAction(ReportType.CSV));
	}
}
