/*
 * Pairs a FilterInstance with the name and display name of its tmaa. All three are fixed at
 * construction and have no setters.
 */
package lorratec.entity.tmaac;

import lorratec.entity.tmaa.FilterInstance;

public class FilterInstanceTmaacObject {

	private final FilterInstance filterInstance;
	private final String tmaaName;
	private final String tmaaDisplayName;
	
	public FilterInstanceTmaacObject(String tmaaName, FilterInstance filterInstance, String tmaaDisplayName) {
		this.tmaaName = tmaaName;
		this.filterInstance = filterInstance;
		this.tmaaDisplayName = tmaaDisplayName;
	}
	
	public FilterInstance getFilterInstance() {
		return filterInstance;
	}

	public String getTmaaName() {
		return tmaaName;
	}

	/**
	 * Requires equal tmaa names and filter instances that match by their own sameAs. The tmaa name
	 * of this object must not be null, or equals cannot be called.
	 */
	public boolean sameAs(FilterInstanceTmaacObject object){
		return this.getTmaaName().equals(object.getTmaaName()) 
				&& this.getFilterInstance().sameAs(object.getFilterInstance());
	}

	public String getTmaaDisplayName() {
		return tmaaDisplayName;
	}
}
