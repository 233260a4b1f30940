/*
 * Holds layout hints for a component: a list of Integer indexes and a count of allowed terms per
 * row. Both values are stored as given.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;

public class ComponentLayout {

	/**
	 * The only constructor always overwrites this empty list with its argument, which may be null.
	 */
	private List<Integer> inSameRowIndexes = new ArrayList<Integer>();
	/**
	 * Stored without bounds checks; zero or negative values are kept as passed in.
	 */
	private int allowedTermsByRow;
	
	public ComponentLayout(List<Integer> inSameRowIndexes, int allowedTermsByRow) {
		this.inSameRowIndexes = inSameRowIndexes;
		this.allowedTermsByRow = allowedTermsByRow;
	}
	
	public List<Integer> getInSameRowIndexes() {
		return inSameRowIndexes;
	}
	
	public void setInSameRowIndexes(List<Integer> inSameRowIndexes) {
		this.inSameRowIndexes = inSameRowIndexes;
	}
	
	public int getAllowedTermsByRow() {
		return allowedTermsByRow;
	}
	
	public void setAllowedTermsByRow(int allowedTermsByRow) {
		this.allowedTermsByRow = allowedTermsByRow;
	}

}
