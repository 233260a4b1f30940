/*
 * Lists the three values an ROI can report. Each has a fixed id, which ROIManager stores, and a
 * display name translated once when the enum loads.
 */
package lorratec.om.image.layer.roi;

import lorratec.util.Language;

public enum ROIValueType {
    
    MIN("MIN", Language.translate("Min")),
    MAX("MAX", Language.translate("Max")),
    MEAN("MEAN", Language.translate("Mean"));
	
	private String id;
	private String name;
	
	ROIValueType(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public String getId() {
		return id;
	}

    public String getName() {
        return name;
    }

	/**
	 * Matches ignoring case, so "mean" gives MEAN. Null or any other string gives null.
	 */
	public static ROIValueType getTypeByName(String type) {
		if (type == null) {
			return null;
		}
		if ("MIN".equalsIgnoreCase(type)) {
			return MIN;
		}
		if ("MAX".equalsIgnoreCase(type)) {
			return MAX;
		}
		if ("MEAN".equalsIgnoreCase(type)) {
			return MEAN;
		}
		return null;
	}

}
