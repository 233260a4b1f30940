/*
 * Tells listeners, from a MeasureTrackerEvolutionManager, whether an evolution comparison is
 * available and between which base and target entries. The flag and both entries are stored as
 * given, so listeners should check isAvailable before relying on the entries.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerEvolutionManager;
import com.lorratec.model.MeasureTrackerEntry;

import lorratec.util.event.Event;

public class EvolutionChangedEvent extends Event<MeasureTrackerEvolutionManager> {
	
	private boolean isAvailable;
	private MeasureTrackerEntry base;
	private MeasureTrackerEntry target;

	public EvolutionChangedEvent(MeasureTrackerEvolutionManager source, boolean isAvailable, MeasureTrackerEntry base, MeasureTrackerEntry target) {
		super(source);
		this.isAvailable = isAvailable;
		this.base = base;
		this.target = target;
	}

	/**
	 * @return the isAvailable
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * The available base entry
	 * @return
	 */
	public MeasureTrackerEntry getBaseEntry() {
		return base;
	}
	
	/**
	 * The available target entry
	 * @return
	 */
	public MeasureTrackerEntry getTargetEntry() {
		return target;
	}
	

}
