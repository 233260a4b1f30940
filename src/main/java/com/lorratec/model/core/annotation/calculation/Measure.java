package com.lorratec.model.core.annotation.calculation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The measure of an annotation: its kind (a MeasureType name) and its values.
 */
public class Measure implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private List<MeasureValue> values = new ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the values; the list is live
	 */
	public List<MeasureValue> getValues() {
		return values;
	}

	public void setValues(List<MeasureValue> values) {
		// The list is kept as given, not copied. Null gives an empty list, so getValues never
		// returns null.
		this.values = values != null ? values : new ArrayList<>();
	}
}
