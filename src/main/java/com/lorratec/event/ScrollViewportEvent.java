/*
 * Carries one lesion from a LesionView source; the lesion is set once in the constructor and only
 * returned by the getter.
 */
package com.lorratec.event;

import com.lorratec.gui.LesionView;
import com.lorratec.model.MeasureTrackerLesion;

import lorratec.util.event.Event;

public class ScrollViewportEvent extends Event<LesionView>
{
	private MeasureTrackerLesion	lesion;

	public ScrollViewportEvent(LesionView source, MeasureTrackerLesion lesion)
	{
		super(source);
		this.lesion = lesion;
	}

	public MeasureTrackerLesion getMeasureTrackerLesion()
	{
		return lesion;
	}
}
