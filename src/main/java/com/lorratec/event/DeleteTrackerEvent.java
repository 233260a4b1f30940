/*
 * Its source is the list of tracker data models being deleted, not a client object.
 */
package com.lorratec.event;

import com.lorratec.model.MeasureTrackerDataModel;

import java.util.List;

import lorratec.util.event.Event;

public class DeleteTrackerEvent extends Event<List<MeasureTrackerDataModel>> {

	/**
	 * @param source
	 */
	public DeleteTrackerEvent(List<MeasureTrackerDataModel> source) {
		super(source);
	}

}
