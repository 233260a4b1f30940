/*
 * Signals that a MeasureTrackerClient changed visibility mode; it carries no data beyond its
 * source.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.util.event.Event;

public class ChangeVisibilityModeEvent extends Event<MeasureTrackerClient>{

	public ChangeVisibilityModeEvent(MeasureTrackerClient source) {
		super(source);
	}

}
