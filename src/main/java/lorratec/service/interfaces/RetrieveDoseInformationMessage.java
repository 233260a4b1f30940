/*
 * Carries a request for dose information about a list of selected ids on behalf of a user, along
 * with four result tables that start out null. Unlike the other messages here, it keeps its data
 * in its own fields rather than in positional slots. The ids and the user are fixed at
 * construction through private setters. The four Object[][] tables have public setters, so they
 * can be filled after construction and read back through the getters.
 */
package lorratec.service.interfaces;

import java.util.List;

import lorratec.db.UserIdentification;
import lorratec.net.Message;

public class RetrieveDoseInformationMessage extends Message {
	static final long	serialVersionUID = 67217685L;

	private List<Integer> selectedIds;
	private UserIdentification userIdentification;
	private Object[][] mppsDoseData;
	private Object[][] ctDoseData;
	private Object[][] rxDoseData;
	private Object[][] dynamicDoseData;

	public RetrieveDoseInformationMessage(List<Integer> selectedIds, UserIdentification userIdentification) {
		this.setSelectedIds(selectedIds);
		this.setUserIdentification(userIdentification);
		
		// All four tables are null until set, so callers must check for null before reading them.
		this.setMppsDoseData(null);
		this.setCtDoseData(null);
		this.setRxDoseData(null);
		this.setDynamicDoseData(null);
	}
	
	public void setCtDoseData(Object[][] ctDoseData) {
		this.ctDoseData = ctDoseData;
	}
	public Object[][] getCtDoseData() {
		return this.ctDoseData;
	}

	public void setRxDoseData(Object[][] rxDoseData) {
		this.rxDoseData = rxDoseData;
	}
	public Object[][] getRxDoseData() {
		return this.rxDoseData;
	}
	
	public void setDynamicDoseData(Object[][] dynamicDoseData) {
		this.dynamicDoseData = dynamicDoseData;
	}
	public Object[][] getDynamicDoseData() {
		return this.dynamicDoseData;
	}
	
	public void setMppsDoseData(Object[][] mppsDoseData) {
		this.mppsDoseData = mppsDoseData;
	}
	public Object[][] getMppsDoseData() {
		return this.mppsDoseData;
	}
	
	private void setSelectedIds(List<Integer> selectedIds) {
		this.selectedIds = selectedIds;
	}
	public List<Integer> getSelectedIds() {
		return this.selectedIds;
	}
	
	/**
	 * Clears the very list passed to the constructor, not a copy, because the field holds that
	 * reference. It throws NullPointerException if the ids were null.
	 */
	public void clearSelectedIds() {
		this.getSelectedIds().clear();
	}
	
	private void setUserIdentification(UserIdentification userIdentification) {
		this.userIdentification = userIdentification;
	}
	public UserIdentification getUserIdentification() {
		return this.userIdentification;
	}
}
