/*
 * Variant of the generate-report action that asks the client to generate the report and save it.
 * It gets its own ID, label and icon through the parent's protected constructor.
 */
package com.lorratec.action;

import com.lorratec.client.MeasureTrackerClient;

import java.awt.event.ActionEvent;

import lorratec.util.LanguageCommon;

public class GenerateReportAndSaveMeasureTrackerAction extends GenerateReportMeasureTrackerAction {
	public static final String ID = "GenerateAndSaveMFUReport";

	public GenerateReportAndSaveMeasureTrackerAction() {
		super(ID, LanguageCommon.translate("Generate report & Save"), "mt_report_16.png");
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Replaces the parent's generate-only call.
		MeasureTrackerClient.getInstance().generateReportAndSave();
	}
}
