package com.lorratec.core.measure.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of a structured annotation document naming an imaging observation, with the characteristics given for it.
 */
public class ImagingObservationEntityModel extends DocPartDataModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Final and exposed live: characteristics are added through the getter, and the list is never
	 * replaced.
	 */
	private final List<ImagingObservationCharacteristicModel> characteristics = new ArrayList<>();

	public ImagingObservationEntityModel(ConceptDescriptor typeCode, ConceptDescriptor questionTypeCode, ConceptDescriptor answerCode, String comment) {
		super(typeCode, questionTypeCode, answerCode, comment);
	}

	/**
	 * @return the characteristics; the list is live
	 */
	public List<ImagingObservationCharacteristicModel> getImagingObservationCharacteristicModels() {
		return characteristics;
	}
}
