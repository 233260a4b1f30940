/*
 * Represents a calculation question as a Component whose answers are CalculationType entries
 * rather than allowed terms or characteristics. Both of those Component hooks return null here.
 * The calculation types may be supplied whole or added one at a time, and a noMoreQuestion flag is
 * carried alongside them.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;

public class Calculation extends Component {
	
	private boolean noMoreQuestion;

	/**
	 * Null until supplied or until the first addCalculationType call; it is stored by reference.
	 */
	private List<CalculationType> calculationTypes;

	public Calculation(String id, String label, String explanatoryText, int minCardinality, int maxCardinality,
			boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, boolean noMoreQuestion,
			List<CalculationType> calculationTypes, ComponentLayout layout) {
		super(id, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel,
				authors, questionType, layout);
		this.noMoreQuestion = noMoreQuestion;
		this.calculationTypes = calculationTypes;
	}
	
	public boolean isNoMoreQuestion() {
		return noMoreQuestion;
	}

	public void setNoMoreQuestion(boolean noMoreQuestion) {
		this.noMoreQuestion = noMoreQuestion;
	}

	public List<CalculationType> getCalculationTypes() {
		return calculationTypes;
	}

	public void setCalculationTypes(List<CalculationType> calculationTypes) {
		this.calculationTypes = calculationTypes;
	}

	/**
	 * Returns null when no list exists; otherwise List.get throws IndexOutOfBoundsException for an
	 * index below 0 or at or beyond size.
	 */
	public CalculationType getCalculationType(int index) {
		if (calculationTypes == null) {
            return null;
        }

		return calculationTypes.get(index);
	}
	
	/**
	 * Creates an ArrayList on first use so a Calculation built with a null list can still be
	 * filled one by one.
	 */
	public void addCalculationType(CalculationType calculationType) {
		if (calculationTypes == null) {
			calculationTypes = new ArrayList<CalculationType>();
        }

		calculationTypes.add(calculationType);
    }
	
	/**
	 * {@inheritDoc}
	 * Always returns {@code null} because Calculation cannot have its own Allowed Terms
	 */
	@Override
	public List<AllowedTerm> getAllowedTerms() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 * Always returns {@code null} because Calculation cannot have its own Characteristics
	 */
	@Override
	public List<? extends Characteristic> getCharacteristics() {
		return null;
	}
	
}
