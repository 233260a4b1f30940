package com.lorratec.core.measure.model;

/**
 * Kind of a measure drawn on an image. The constant name is what the object streams and the
 * annotations store; the label is the English name shown (through Language.translate) to users.
 */
public enum MeasureType {
	/**
	 * getType returns the first constant, in declaration order, whose name or label matches, so
	 * renaming a constant or a label stops stored annotations from matching it.
	 */
	GENERIC("Generic"),
	ANGLE("Angle"),
	COBB_ANGLE("Cobb angle"),
	RIGHT_ANGLE("Right angle"),
	DISTANCE("Distance"),
	SEGMENT("Segment"),
	LINE("Line"),
	POINT("Point"),
	POLYLINE("Polyline"),
	RECTANGLE("Rectangle"),
	CIRCLE("Circle"),
	ELLIPSE("Ellipse"),
	HEIGHT("Height"),
	HOUNSFIELD("Hounsfield"),
	DOSE_POINTER("RT Dose"),
	LABEL_TEXT("Label text"),
	QUICK_LABEL("Quick label"),
	ROI_CIRCLE("Circle ROI"),
	ROI_POLY("Polygonal ROI"),
	ROI_RECTANGLE("Rectangle ROI"),
	SHORT_AXIS("Short axis"),
	ECHO1("Echo 1"),
	ECHO2A("Echo 2a"),
	ECHO2B("Echo 2b"),
	ECHO3("Echo 3"),
	SUV("SUV"),
	VOLUME("Volume"),
	VOLUME_MASK("Volume with mask");

	private final String label;

	private MeasureType(String label) {
		this.label = label;
	}

	/**
	 * @return the English label, to be translated for display
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Finds the type written in an annotation, by constant name or by label, ignoring case.
	 * 
	 * @return the type, or null for a null or unknown text
	 */
	public static MeasureType getType(String type) {
		if (type == null) {
			return null;
		}
		// Only surrounding spaces are ignored: " cobb_angle " and "COBB ANGLE" both give
		// COBB_ANGLE, but "Cobb  angle" with two spaces gives null.
		String trimmed = type.trim();
		for (MeasureType measureType : values()) {
			if (measureType.name().equalsIgnoreCase(trimmed) || measureType.label.equalsIgnoreCase(trimmed)) {
				return measureType;
			}
		}
		return null;
	}
}
