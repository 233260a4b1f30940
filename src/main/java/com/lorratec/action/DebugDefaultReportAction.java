/*
 * Menu action that shows the report of the client's default report generator. When the client has
 * no generator, nothing happens and no message is shown to the user.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.report.MeasureTrackerReportGenerator;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.Language;

public class DebugDefaultReportAction extends Action {
	
	public static final String ID = "DebugDefaultReport";

	public DebugDefaultReportAction() {
		super(ID, Language.translate("View report"),"mt_report_16.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		MeasureTrackerReportGenerator reportGenerator=MeasureTrackerClient.getInstance().getDefaultReportGenerator();
		if (reportGenerator!=null){
			reportGenerator.displayReport();	
		}
	}

}
