package com.lorratec.model.atb2;

import java.util.List;

/**
 * Component defined by a single value string. It has neither allowed terms nor characteristics, so
 * both lookups return null.
 */
public class GeometricShape extends Component {
	
	private String value;
	
	private boolean noMoreQuestion;

	/**
	 * Value and flag are stored as given, and value may be null.
	 */
	public GeometricShape(String id, String label, String explanatoryText, int minCardinality, int maxCardinality,
			boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, String value, boolean noMoreQuestion, ComponentLayout layout) {
		super(id, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel,
				authors, questionType, layout);
		this.value = value;
		this.noMoreQuestion = noMoreQuestion;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isNoMoreQuestion() {
		return noMoreQuestion;
	}

	public void setNoMoreQuestion(boolean noMoreQuestion) {
		this.noMoreQuestion = noMoreQuestion;
	}
	
	/**
	 * {@inheritDoc}
	 * Always returns {@code null} because Geometric Shape cannot have its own Allowed Terms
	 */
	@Override
	public List<AllowedTerm> getAllowedTerms() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * Always returns {@code null} because Geometric Shape cannot have its own Characteristics
	 */
	@Override
	public List<? extends Characteristic> getCharacteristics() {
		return null;
	}

	
}
