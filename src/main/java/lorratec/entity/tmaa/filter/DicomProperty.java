/*
 * Pairs one or more DICOM tags with the string values read from a filter line. The string
 * constructor validates a hexadecimal group and sub-group and wraps them in a one-tag list, while
 * the list constructor takes prepared tags. Both constructors reject a null value array or any
 * null element, and the group and sub-group getters read only the first tag.
 */
package lorratec.entity.tmaa.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.DicomGroupSubgroup;

public class DicomProperty implements Serializable {

	private static final long serialVersionUID = 3271453077448368721L;
	
	/**
	 * The list constructor replaces this list with the caller's list, which may be null.
	 */
	private List<DicomGroupSubgroup> groupsSubgroups = new ArrayList<DicomGroupSubgroup>();
	private String[] values = null;
	
	/**
	 * Besides null, any string that isIllegalAsGroupOrSubGroup rejects throws here, for example
	 * "16" or "0xZZ".
	 */
	public DicomProperty(String dicomGroup, String dicomSubGroup, String[] associatedValues) {
		if (isIllegalAsGroupOrSubGroup(dicomGroup)) {
			throw new IllegalArgumentException("DICOM group should not be null");
		}
		
		if (isIllegalAsGroupOrSubGroup(dicomSubGroup)) {
			throw new IllegalArgumentException("DICOM sub-group should not be null");
		}
		
		if (areIllegalAssociatedValues(associatedValues)) {
			throw new IllegalArgumentException("Associated values should not be null");
		}
		
		groupsSubgroups.add(new DicomGroupSubgroup(dicomGroup, dicomSubGroup));
		values = associatedValues;
	}
	
	/**
	 * Only the values are checked; the tag list is stored as the same reference, so later changes
	 * by the caller show through getDicomTags.
	 */
	public DicomProperty(List<DicomGroupSubgroup> tags, String[] associatedValues) {
		if (areIllegalAssociatedValues(associatedValues)) {
			throw new IllegalArgumentException("Associated values should not be null");
		}
		this.groupsSubgroups = tags;
		values = associatedValues;
	}
	
	/**
	 * True for a null array or at the first null element found; an empty array passes.
	 */
	private boolean areIllegalAssociatedValues(String[] associatedValues) {
		boolean result = false;
		if (associatedValues != null) {
			for (String associatedValue : associatedValues) {
				if (associatedValue == null) {
					result = true;
					break;
				}
			}
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Legal only when the string starts with 0x and Integer.decode accepts it. "0x0010" is legal,
	 * while "16", " 0x10", "0x" and values that overflow an int are illegal.
	 */
	public static boolean isIllegalAsGroupOrSubGroup(String stringToValidate) {
		boolean result = true;
		
		if (stringToValidate != null && stringToValidate.startsWith("0x")) {
			try {
				Integer.decode(stringToValidate);
				result = false;
			} catch (NumberFormatException e) {
				//Utilise le 'true' par defaut
			}
		} 
		
		return result;
	}
	
	/**
	 * -1 means there is no tag list or it is empty, which only the list constructor can produce.
	 */
	public int getGroup() {
		if(groupsSubgroups!=null && !groupsSubgroups.isEmpty())
			return groupsSubgroups.get(0).getGroup();
		
		return -1;
	}
	
	public int getSubGroup() {
		if(groupsSubgroups!=null && !groupsSubgroups.isEmpty())
			return groupsSubgroups.get(0).getSgroup();
		return -1;	
	}
	
	public List<DicomGroupSubgroup> getDicomTags() {
		return groupsSubgroups;
	}
	
	public String[] getValues() {
		return values;
	}
	
	/**
	 * No bounds check is made, so an index outside 0 to getNumberOfValues()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getValue(int index) {
		return values[index];
	}
	
	public int getNumberOfValues() {
		return values.length;
	}
	
	/**
	 * Shows the tag list but only the count of values, not the values themselves.
	 */
	public String toString(){
		return groupsSubgroups + " " + values.length; 
	}
	
}
