/*
 * Contract for a filter list view. The view can be refreshed with new rows and can link worklist
 * entries to the selected filters in a room. Entries may be given as a WkObject, a
 * WkObjectSerialize or a list, and a worklist entry can be looked up from filter instances.
 */
package lorratec.entity.tmaac;

import java.util.List;

import lorratec.entity.tmaa.FilterInstance;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;

public interface IFilterList {

	public void updateFilterInstances(List<FilterInstanceTmaacObject> filterInstances);
	
	public void associateWkAndFilter(WkObject wkObject, List<FilterInstanceTmaacObject> selectedFilters, String room);
	
	public void associateWkSerializeAndFilter(WkObjectSerialize wkObject, List<FilterInstanceTmaacObject> selectedFilters, String room);
	
	public void associateWkAndFilter(List<WkObject> wkObject, List<FilterInstanceTmaacObject> selectedFilters, String room);
	
	public WkObject getWkFromFilter(FilterInstance[] filterInstance);

}
