package com.lorratec.core.measure.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * One value of a measure: the value as displayed, the caption and description the user gave it,
 * its kind and unit, and whether it is the master value of the measure (the one followed and
 * compared).
 */
public class MeasureValueModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String value;
	private String caption;
	private MeasureValueType type;
	private String description;
	private String unit;
	private boolean masterValue;

	public MeasureValueModel() {
	}

	public MeasureValueModel(String value, String caption, MeasureValueType type, String description, String unit, boolean masterValue) {
		this.value = value;
		this.caption = caption;
		this.type = type;
		this.description = description;
		this.unit = unit;
		this.masterValue = masterValue;
	}

	/**
	 * Every field is an immutable string, an enum or a boolean, so copying the fields gives a full
	 * copy; a null other throws NullPointerException.
	 */
	public MeasureValueModel(MeasureValueModel other) {
		this(other.value, other.caption, other.type, other.description, other.unit, other.masterValue);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the value as a number (a decimal comma is read as a point), NaN when it is not one
	 */
	public double getDoubleValue() {
		if (value == null) {
			return Double.NaN;
		}
		try {
			// " 12,5 " gives 12.5, but "12.5 mm" and "1,234.5" (read as "1.234.5") both give NaN.
			return Double.parseDouble(value.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public MeasureValueType getType() {
		return type;
	}

	public void setType(MeasureValueType type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public boolean isMasterValue() {
		return masterValue;
	}

	public void setMasterValue(boolean masterValue) {
		this.masterValue = masterValue;
	}

	/**
	 * @return the value followed by its unit, e.g. "12.5 mm"
	 */
	public String getDisplayValue() {
		// A null value reads as empty, so a null value with unit "mm" gives " mm", with a leading
		// space.
		StringBuilder sb = new StringBuilder(value != null ? value : "");
		if (unit != null && !unit.isEmpty()) {
			sb.append(' ').append(unit);
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MeasureValueModel)) {
			return false;
		}
		MeasureValueModel other = (MeasureValueModel) obj;
		// Compares all six fields, masterValue included; hashCode uses the same fields and must
		// change with them.
		return masterValue == other.masterValue && type == other.type && Objects.equals(value, other.value) && Objects.equals(caption, other.caption)
				&& Objects.equals(description, other.description) && Objects.equals(unit, other.unit);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, caption, type, description, unit, masterValue);
	}

	@Override
	public String toString() {
		// Caption "D1", value "12.5" and unit "mm" give "D1: 12.5 mm"; a null or empty caption
		// drops the prefix.
		return (caption != null && !caption.isEmpty() ? caption + ": " : "") + getDisplayValue();
	}
}
