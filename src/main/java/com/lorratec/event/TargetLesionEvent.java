/*
 * Carries a lesion and the target status it should take, sent from a MeasureTrackerClient source.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class TargetLesionEvent extends Event<MeasureTrackerClient>
{
	private MeasureTrackerLesion	lesion;

	/**
	 * Holds only the new status; the event does not keep the previous status.
	 */
	private boolean					newTargetStatus;

	public TargetLesionEvent(MeasureTrackerClient source, MeasureTrackerLesion lesion,
			boolean newStatus)
	{
		super(source);
		this.lesion = lesion;
		this.newTargetStatus = newStatus;
	}

	public MeasureTrackerLesion getLesion()
	{
		return lesion;
	}

	public boolean isNewTargetStatus()
	{
		return newTargetStatus;
	}
}
