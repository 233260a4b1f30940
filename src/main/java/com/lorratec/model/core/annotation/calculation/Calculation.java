package com.lorratec.model.core.annotation.calculation;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * What was computed for an annotation: its measure.
 */
public class Calculation implements Serializable {
	private static final long serialVersionUID = 1L;

	private Measure measure;

	public Measure getMeasure() {
		return measure;
	}

	public void setMeasure(Measure measure) {
		this.measure = measure;
	}

	/**
	 * @return the measure, as the semantic (RDF) side names it
	 */
	@JsonIgnore
	public Measure getSemanticMeasure() {
		// Same object as getMeasure; @JsonIgnore keeps it from being written twice in JSON.
		return measure;
	}
}
