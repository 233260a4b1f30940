package lorratec.worklist;

import java.io.Serializable;

/**
 * A value of a worklist entry that has no field of its own: read from the source message
 * (sourceOfData names the fields it comes from) and answered in the DICOM attribute it is meant
 * for (destinationDicomAttribute, such as "(0010,1002)" or a keyword).
 */
public class WorklistDiscretionaryData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * All three fields stay null until set.
	 */
	private String value;

	private String sourceOfData;

	private String destinationDicomAttribute;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getSourceOfData() {
		return sourceOfData;
	}

	public void setSourceOfData(String sourceOfData) {
		this.sourceOfData = sourceOfData;
	}

	public String getDestinationDicomAttribute() {
		return destinationDicomAttribute;
	}

	public void setDestinationDicomAttribute(String destinationDicomAttribute) {
		this.destinationDicomAttribute = destinationDicomAttribute;
	}

	@Override
	public String toString() {
		// Unset fields print as "null", for example "(0010,1002)=null (from null)".
		return destinationDicomAttribute + "=" + value + " (from " + sourceOfData + ")";
	}
}
