/*
 * Carries a single initialization flag from a MeasureTrackerDisplayerManager source; the flag is
 * fixed at construction and read through isInitialized.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerDisplayerManager;

import lorratec.util.event.Event;

public class SelectionInitializedEvent extends Event<MeasureTrackerDisplayerManager>
{
	private boolean	isInitialized;

	public SelectionInitializedEvent(MeasureTrackerDisplayerManager source, boolean isInitialized)
	{
		super(source);
		this.isInitialized = isInitialized;
	}

	public boolean isInitialized()
	{
		return isInitialized;
	}
}
