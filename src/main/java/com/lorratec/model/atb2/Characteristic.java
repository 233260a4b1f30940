/*
 * Abstract base for characteristic questions: a Component with an annotator-confidence flag and a
 * list of CharacteristicAllowedTerm answers. The list is stored by reference, created on the first
 * add if absent, and read by index with a null result when absent. getAllowedTerms hands the same
 * list to callers that work with the general Component type.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;

public abstract class Characteristic extends Component {

	private boolean annotatorConfidence;
	
	/**
	 * May be null until supplied or until addCharacteristicAllowedTerm creates it.
	 */
	private List<CharacteristicAllowedTerm> characteristicAllowedTerms;

	public Characteristic(String id, String label, String explanatoryText, int minCardinality, int maxCardinality,
			boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, boolean annotatorConfidence,
			List<CharacteristicAllowedTerm> characteristicAllowedTerms, ComponentLayout layout) {
		super(id, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel,
				authors, questionType, layout);
		this.annotatorConfidence = annotatorConfidence;
		this.characteristicAllowedTerms = characteristicAllowedTerms;
	}

	public boolean isAnnotatorConfidence() {
		return annotatorConfidence;
	}

	public void setAnnotatorConfidence(boolean annotatorConfidence) {
		this.annotatorConfidence = annotatorConfidence;
	}

	public List<CharacteristicAllowedTerm> getCharacteristicAllowedTerms() {
		return characteristicAllowedTerms;
	}

	public void setCharacteristicAllowedTerms(List<CharacteristicAllowedTerm> characteristicAllowedTerms) {
		this.characteristicAllowedTerms = characteristicAllowedTerms;
	}

	/**
	 * Returns null with no list; otherwise List.get throws IndexOutOfBoundsException for an index
	 * outside 0..size-1.
	 */
	public CharacteristicAllowedTerm getCharacteristicAllowedTerm(int index) {
		if (characteristicAllowedTerms == null) {
            return null;
        }

		return characteristicAllowedTerms.get(index);
	}
	
	/**
	 * Lazily creates an ArrayList so the first add on a null list succeeds.
	 */
	public void addCharacteristicAllowedTerm(CharacteristicAllowedTerm characteristicAllowedTerm) {
		if (characteristicAllowedTerms == null) {
			characteristicAllowedTerms = new ArrayList<CharacteristicAllowedTerm>();
        }

		characteristicAllowedTerms.add(characteristicAllowedTerm);
    }

	
	/**
	 * {@inheritDoc}
	 * Returns the characteristic allowed terms, viewed as plain Allowed Terms
	 */
	@Override
	public List<AllowedTerm> getAllowedTerms() {
		// Java generics are invariant, so the list is first widened to a wildcard type and then
		// cast. No copy is made: the result is this same list object, or null when none exists.
		List<? extends AllowedTerm> allowedTerms = characteristicAllowedTerms;
		return (List<AllowedTerm>) allowedTerms;
	}

}
