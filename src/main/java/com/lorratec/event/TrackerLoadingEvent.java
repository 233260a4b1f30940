/*
 * Reports tracker loading state from a MeasureTrackerClient source with two separate flags,
 * finished and in error; both are fixed at construction and read back through getters.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.util.event.Event;

public class TrackerLoadingEvent extends Event<MeasureTrackerClient>
{
	private boolean	isLoadingFinished, isInError;

	public TrackerLoadingEvent(MeasureTrackerClient source, boolean isFinished, boolean isInError)
	{
		super(source);
		isLoadingFinished = isFinished;
		this.isInError = isInError;
	}

	public boolean isLoadingFinished()
	{
		return isLoadingFinished;
	}

	public boolean isInError()
	{
		return isInError;
	}

}
