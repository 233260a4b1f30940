package com.lorratec.model.core.annotation.calculation;

import java.io.Serializable;

/**
 * A value of the measure of an annotation: its kind (a MeasureValueType name), the value as
 * displayed, its unit, the caption and description the user gave it, and whether it is the master
 * value.
 */
public class MeasureValue implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The unit of a value, as written for users (such as "mm").
	 */
	public static class Unit implements Serializable {
		private static final long serialVersionUID = 1L;

		private String unit;

		public Unit() {
		}

		public Unit(String unit) {
			this.unit = unit;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		@Override
		public String toString() {
			// Returns null when no unit was set.
			return unit;
		}
	}

	private String type;
	/**
	 * Kept as text, as displayed, so no number format or rounding is applied here.
	 */
	private String value;
	private Unit unit;
	private String caption;
	private String description;
	/**
	 * Marks the master value among the values of a measure; it is false unless set.
	 */
	private boolean master;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Unit getUnit() {
		return unit;
	}

	public void setUnit(Unit unit) {
		this.unit = unit;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}
}
