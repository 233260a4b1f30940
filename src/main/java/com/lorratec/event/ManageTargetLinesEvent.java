/*
 * Signals that a MeasureTrackerClient asked to manage target lines; it carries no data.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.util.event.Event;

public class ManageTargetLinesEvent extends Event<MeasureTrackerClient> {

	public ManageTargetLinesEvent(MeasureTrackerClient source) {
		super(source);
	}

}
