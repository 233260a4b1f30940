/*
 * Tells listeners, from a MeasureTrackerClient, about report generation, with a flag telling
 * whether generation has finished.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.util.event.Event;

public class GenerateReportEvent extends Event<MeasureTrackerClient> {
	
	private boolean isGenerationFinished;

	public GenerateReportEvent(MeasureTrackerClient source, boolean isGenerationFinished) {
		super(source);
		this.isGenerationFinished = isGenerationFinished;
	}
	

	/**
	 * @return the isGenerationFinished
	 */
	public boolean isGenerationFinished() {
		return isGenerationFinished;
	}

}
