/*
 * Reports a save's state from a MeasureTrackerDataModel source with two independent flags,
 * finished and error, so a listener can tell a finished save from one that hit an error.
 */
package com.lorratec.event;

import com.lorratec.model.MeasureTrackerDataModel;

import lorratec.util.event.Event;

public class SaveTrackerEvent extends Event<MeasureTrackerDataModel>
{
	private boolean	isSaveFinished, isThereAnError;

	public SaveTrackerEvent(MeasureTrackerDataModel source, boolean isSaveFinished,
			boolean isThereAnError)
	{
		super(source);
		this.isSaveFinished = isSaveFinished;
		this.isThereAnError = isThereAnError;
	}

	public boolean isSaveProcessFinished()
	{
		return isSaveFinished;
	}

	public boolean isThereAndError()
	{
		return isThereAnError;
	}
}
