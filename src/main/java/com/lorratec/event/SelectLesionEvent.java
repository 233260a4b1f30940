/*
 * Carries the lesion chosen in a MeasureTrackerClient; the lesion reference is set in the
 * constructor and has no setter.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class SelectLesionEvent extends Event<MeasureTrackerClient>
{
	private MeasureTrackerLesion lesion;

	public SelectLesionEvent(MeasureTrackerClient source, MeasureTrackerLesion lesion)
	{
		super(source);
		this.lesion = lesion;
	}

	public MeasureTrackerLesion getLesion()
	{
		return lesion;
	}
}
