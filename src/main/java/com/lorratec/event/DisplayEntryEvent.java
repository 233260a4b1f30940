package com.lorratec.event;

import com.lorratec.client.MeasureTrackerDisplayerManager;
import com.lorratec.model.MeasureTrackerEntry;

import lorratec.util.event.Event;

/**
 * The event for the displayer manager.
 */
public class DisplayEntryEvent extends Event<MeasureTrackerDisplayerManager> {

	/**
	 * isDisplayed is the requested display state. mustBeSelected also asks the displayer to select
	 * the entry and scroll to it.
	 */
	private MeasureTrackerEntry entry;
	private boolean isDisplayed;
	private boolean mustBeSelected;

	/**
	 * Constructor
	 * @param source
	 * @param entry
	 * @param isDisplayed
	 * @param mustBeSelected
	 */
	public DisplayEntryEvent(MeasureTrackerDisplayerManager source, MeasureTrackerEntry entry, boolean isDisplayed, boolean mustBeSelected) {
		super(source);
		this.entry = entry;
		this.isDisplayed = isDisplayed;
		this.mustBeSelected = mustBeSelected;
	}
	
	/**
	 * @return the entry
	 */
	public MeasureTrackerEntry getEntry() {
		return entry;
	}
	
	/**
	 * @return the isDisplayed
	 */
	public boolean isDisplayed() {
		return isDisplayed;
	}
	
	/**
	 * Will return true if the displayer should display the measure, and set it in the scrollPane.
	 * @return
	 */
	public boolean mustBeSelected() {
		return mustBeSelected;
	}

}
