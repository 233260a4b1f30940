/*
 * Immutable, serializable pair of non-negative DICOM group and sub-group numbers, with a helper
 * that turns a "0x"-prefixed hexadecimal string into the int the constructor expects.
 */
package lorratec.entity.tmaa.filter;

import java.io.Serializable;

public final class DicomField implements Serializable {
	private static final long serialVersionUID = 6885225767563266734L;
	private final int group;
	private final int subGroup;
	
	/**
	 * The 0x prefix is required, so "16" is rejected while "0x0010" gives 16. Values past
	 * Integer.MAX_VALUE, such as 0xFFFFFFFF, and any other decode failure become
	 * IllegalArgumentException.
	 */
	public static int stringToInt(String hexadecimalValueAsString) {
		if (hexadecimalValueAsString == null || ! hexadecimalValueAsString.trim().startsWith("0x")) {
			throw new IllegalArgumentException("Illegal hexadecimal value: " + hexadecimalValueAsString);
		}
		
		try {
			return Integer.decode(hexadecimalValueAsString);
		} catch (Exception e) {
			throw new IllegalArgumentException("Illegal hexadecimal value: " + hexadecimalValueAsString);
		}
	}
	
	/**
	 * Zero is accepted; only negative numbers are refused.
	 */
	public DicomField(int dicomGroup, int dicomSubGroup) {
		if (dicomGroup < 0) {
			throw new IllegalArgumentException("Illegal DICOM group: " + dicomGroup);
		}
		
		if (dicomSubGroup < 0) {
			throw new IllegalArgumentException("Illegal DICOM sub-group: " + dicomSubGroup);
		}
		
		group = dicomGroup;
		subGroup = dicomSubGroup;
	}
	
	public int getGroup() {
		return group;
	}
	
	public int getSubGroup() {
		return subGroup;
	}
}
