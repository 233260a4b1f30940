package com.lorratec.core.measure.model;

/**
 * Kind of a value of a measure. A measure holds at most one value of each kind.
 */
public enum MeasureValueType {
	/**
	 * getValueType matches constant names only, not labels, and reads unknown names as GENERIC, so
	 * renaming a constant turns its stored values into GENERIC.
	 */
	GENERIC("Value"),
	DISTANCE_D1("D1"),
	ANGLE_A1("A1"),
	HEIGHT("Height"),
	HOUNSFIELD("HU"),
	DOSE_POINTER("Dose"),
	LABEL_TEXT("Label"),
	QUICK_LABEL("Quick label"),
	ROI_MIN("Min"),
	ROI_MAX("Max"),
	ROI_MEAN("Mean"),
	ROI_STDDEV("StdDev"),
	SAX_LONG("Long axis"),
	SAX_SHORT("Short axis"),
	SAX_PRODUCT("Product"),
	SAX_SUM("Sum"),
	SUV_MAX("SUV max"),
	SUV_AVG("SUV avg"),
	SUV_9MAX("SUV 9max"),
	SUV_RAD("Radius"),
	SUV_VOL("Volume"),
	US_GP("GP"),
	US_GP_MAX("GP max"),
	US_GP_MEAN("GP mean"),
	US_SLOPE("Slope"),
	US_TVI("TVI"),
	US_V_MAX("V max"),
	US_V_MEAN("V mean"),
	US_X_DELTA("X delta"),
	US_Y_DELTA("Y delta"),
	US_Y_POS("Y pos"),
	VOLUME("Volume");

	private final String label;

	private MeasureValueType(String label) {
		this.label = label;
	}

	/**
	 * @return the English label of the value, to be translated for display
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Finds the value type written in an annotation by its constant name, ignoring case.
	 * 
	 * @return the type, GENERIC for an unknown name, null for null
	 */
	public static MeasureValueType getValueType(String type) {
		if (type == null) {
			return null;
		}
		for (MeasureValueType valueType : values()) {
			if (valueType.name().equalsIgnoreCase(type.trim())) {
				return valueType;
			}
		}
		// A null name gives null, but an empty or unknown name gives GENERIC.
		return GENERIC;
	}
}
