package com.lorratec.core.measure.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The structured annotation of a measure: the kind of annotation (its code) and the answers given
 * in the annotation document, as anatomic entities, imaging observations and inferences.
 */
public class ImageAnnotationModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until set; getCodeMeaning then answers null.
	 */
	private ConceptDescriptor typeCode;
	/**
	 * These lists are final, with no setters: answers are added through the live getters, and the
	 * lists are never replaced.
	 */
	private final List<ImagingPhysicalEntityModel> imagingPhysicalEntityModels = new ArrayList<>();
	private final List<ImagingObservationEntityModel> imagingObservationEntityModels = new ArrayList<>();
	private final List<InferenceEntityModel> inferenceEntityModels = new ArrayList<>();

	public ConceptDescriptor getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(ConceptDescriptor typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * @return the meaning of the annotation code, or null without code
	 */
	public String getCodeMeaning() {
		// Null-safe, so a caller can ask the meaning before a code is set.
		return typeCode != null ? typeCode.getCodeMeaning() : null;
	}

	/**
	 * @return the anatomic entities; the list is live
	 */
	public List<ImagingPhysicalEntityModel> getImagingPhysicalEntityModels() {
		return imagingPhysicalEntityModels;
	}

	/**
	 * @return the imaging observations; the list is live
	 */
	public List<ImagingObservationEntityModel> getImagingObservationEntityModels() {
		return imagingObservationEntityModels;
	}

	/**
	 * @return the inferences; the list is live
	 */
	public List<InferenceEntityModel> getInferenceEntityModels() {
		return inferenceEntityModels;
	}
}
