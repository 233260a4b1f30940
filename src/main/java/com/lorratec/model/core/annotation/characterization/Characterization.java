package com.lorratec.model.core.annotation.characterization;

import java.io.Serializable;

/**
 * A characterization of an annotation: the concept characterized (the question, such as the
 * type of lesion), the concept it has (the term chosen), the coded answer, the comment of the
 * user, and the kind of entity of the annotation document it comes from (such as
 * "ImagingObservationEntity"; a characteristic follows the entity it characterizes).
 */
public class Characterization implements Serializable {
	private static final long serialVersionUID = 1L;

	private Concept object;
	private Concept value;
	private String comment;
	private Concept answer;
	/**
	 * A plain string, compared as text rather than through an enum.
	 */
	private String kind;

	public Characterization() {
	}

	/**
	 * Leaves the answer and kind null; set them afterwards when the source has them.
	 */
	public Characterization(Concept object, Concept value, String comment) {
		this.object = object;
		this.value = value;
		this.comment = comment;
	}

	public Concept getObject() {
		return object;
	}

	public void setObject(Concept object) {
		this.object = object;
	}

	public Concept getValue() {
		return value;
	}

	public void setValue(Concept value) {
		this.value = value;
	}

	public Concept getAnswer() {
		return answer;
	}

	public void setAnswer(Concept answer) {
		this.answer = answer;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
