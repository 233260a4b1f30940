package com.lorratec.core.measure.model;

/**
 * Answer of a structured annotation document naming a characteristic of an anatomic entity.
 */
public class ImagingPhysicalEntityCharacteristicModel extends DocPartDataModel {
	private static final long serialVersionUID = 1L;

	public ImagingPhysicalEntityCharacteristicModel(ConceptDescriptor typeCode, ConceptDescriptor questionTypeCode, ConceptDescriptor answerCode, String comment) {
		// All four parts go to the base class; this class adds no state, only the kind of answer.
		super(typeCode, questionTypeCode, answerCode, comment);
	}
}
