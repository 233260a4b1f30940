package com.lorratec.core.measure.model;

import java.io.Serializable;

/**
 * An answer given in a structured annotation document: the concept that was chosen (type code),
 * the question it answers, the coded answer and the comment the user wrote.
 */
public class DocPartDataModel implements Serializable {
	/**
	 * Default serialization writes the four fields; ConceptDescriptor is Serializable too, so
	 * whole answers serialize with their codes.
	 */
	private static final long serialVersionUID = 1L;

	private ConceptDescriptor typeCode;
	private ConceptDescriptor questionTypeCode;
	private ConceptDescriptor answerCode;
	private String comment;

	public DocPartDataModel(ConceptDescriptor typeCode, ConceptDescriptor questionTypeCode, ConceptDescriptor answerCode, String comment) {
		// No value is checked, so nulls are stored as passed.
		this.typeCode = typeCode;
		this.questionTypeCode = questionTypeCode;
		this.answerCode = answerCode;
		this.comment = comment;
	}

	public ConceptDescriptor getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(ConceptDescriptor typeCode) {
		this.typeCode = typeCode;
	}

	public ConceptDescriptor getQuestionTypeCode() {
		return questionTypeCode;
	}

	public void setQuestionTypeCode(ConceptDescriptor questionTypeCode) {
		this.questionTypeCode = questionTypeCode;
	}

	public ConceptDescriptor getAnswerCode() {
		return answerCode;
	}

	public void setAnswerCode(ConceptDescriptor answerCode) {
		this.answerCode = answerCode;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
