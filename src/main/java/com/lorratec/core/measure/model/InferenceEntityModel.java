package com.lorratec.core.measure.model;

/**
 * Answer of a structured annotation document naming an inference drawn from the image.
 */
public class InferenceEntityModel extends DocPartDataModel {
	private static final long serialVersionUID = 1L;

	public InferenceEntityModel(ConceptDescriptor typeCode, ConceptDescriptor questionTypeCode, ConceptDescriptor answerCode, String comment) {
		// All four parts go to the base class; this class only adds the kind of answer.
		super(typeCode, questionTypeCode, answerCode, comment);
	}
}
