/*
 * Action that asks the client to generate the report of the current measure tracker. A protected
 * constructor lets subclasses reuse the class with their own ID, title and icon.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.Action;
import lorratec.util.LanguageCommon;

public class GenerateReportMeasureTrackerAction extends Action {
	public static final String ID = "GenerateMFUReport";

	public GenerateReportMeasureTrackerAction() {
		super(ID, LanguageCommon.translate("Generate report"), "mt_report_16.png");
	}

	/**
	 * Used by subclasses; the public constructor fixes the ID to GenerateMFUReport.
	 */
	protected GenerateReportMeasureTrackerAction(String actionName, String title, String iconfFileName) {
		super(actionName, title, iconfFileName);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		MeasureTrackerClient.getInstance().generateReport();
	}
}
