/*
 * Carries a new column count from a MeasureTrackerClient; unlike most events here, the count comes
 * before the source.
 */
package com.lorratec.event;

import com.lorratec.client.MeasureTrackerClient;

import lorratec.util.event.Event;

public class ChangeNumberOfColumnsEvent extends Event<MeasureTrackerClient> {
	
	private int nbColumns;

	public ChangeNumberOfColumnsEvent(int nbColumns, MeasureTrackerClient source) {
		super(source);
		
		this.nbColumns = nbColumns;
	}
	
	

	/**
	 * @return the nbColumns
	 */
	public int getNbColumns() {
		return nbColumns;
	}

}
