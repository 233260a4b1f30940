/*
 * Models an anatomic-entity question as a Component that carries its own allowed terms and a list
 * of AnatomicEntityCharacteristic sub-questions, plus an annotator-confidence flag. The lists
 * passed to the constructor or setters are stored by reference, not copied. Each list may be null
 * until its add method creates an ArrayList, and the indexed getters return null in that state
 * instead of throwing.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;

public class AnatomicEntity extends Component {

	private boolean annotatorConfidence;
	
	private List<AnatomicEntityCharacteristic> anatomicEntityCharacteristics;
	
	private List<AllowedTerm> allowedTerms;

	/**
	 * All shared settings go to Component. Both lists are kept as the caller's own objects, so
	 * later changes the caller makes to them show up here.
	 */
	public AnatomicEntity(String id, String label, String explanatoryText, int minCardinality, int maxCardinality,
			boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, boolean annotatorConfidence,
			List<AnatomicEntityCharacteristic> anatomicEntityCharacteristics, List<AllowedTerm> allowedTerms,
			ComponentLayout layout) {
		super(id, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel,
				authors, questionType, layout);
		this.annotatorConfidence = annotatorConfidence;
		this.anatomicEntityCharacteristics = anatomicEntityCharacteristics;
		this.allowedTerms = allowedTerms;
	}

	public boolean isAnnotatorConfidence() {
		return annotatorConfidence;
	}

	public void setAnnotatorConfidence(boolean annotatorConfidence) {
		this.annotatorConfidence = annotatorConfidence;
	}

	/**
	 * Returns the same list object that getCharacteristics exposes, typed by the concrete
	 * characteristic class.
	 */
	public List<AnatomicEntityCharacteristic> getAnatomicEntityCharacteristics() {
		return anatomicEntityCharacteristics;
	}

	public void setAnatomicEntityCharacteristics(List<AnatomicEntityCharacteristic> anatomicEntityCharacteristics) {
		this.anatomicEntityCharacteristics = anatomicEntityCharacteristics;
	}

	/**
	 * @return the allowedTerms
	 */
	@Override
	public List<AllowedTerm> getAllowedTerms() {
		return allowedTerms;
	}

	/**
	 * @return the anatomicEntityCharacteristics
	 */
	@Override
	public List<? extends Characteristic> getCharacteristics() {
		return anatomicEntityCharacteristics;
	}

	/**
	 * @param allowedTerms the allowedTerms to set
	 */
	public void setAllowedTerms(List<AllowedTerm> allowedTerms) {
		this.allowedTerms = allowedTerms;
	}
	
	/**
	 * Null when no list exists; otherwise an index outside 0..size-1 throws
	 * IndexOutOfBoundsException from List.get.
	 */
	public AnatomicEntityCharacteristic getAnatomicEntityCharacteristic(int index) {
		if (anatomicEntityCharacteristics == null) {
            return null;
        }

		return anatomicEntityCharacteristics.get(index);
	}
	
	/**
	 * Creates the list on first use, so an entity built with a null list can still be filled one
	 * item at a time.
	 */
	public void addAnatomicEntityCharacteristic(AnatomicEntityCharacteristic anatomicEntityCharacteristic) {
		if (anatomicEntityCharacteristics == null) {
			anatomicEntityCharacteristics = new ArrayList<AnatomicEntityCharacteristic>();
        }

		anatomicEntityCharacteristics.add(anatomicEntityCharacteristic);
    }
	

	/**
	 * Same null-then-get rule as the characteristic getter: null with no list,
	 * IndexOutOfBoundsException for a bad index.
	 */
	public AllowedTerm getAllowedTerm(int index) {
		if (allowedTerms == null) {
            return null;
        }

		return allowedTerms.get(index);
	}
	
	/**
	 * Lazily creates the allowed-term list; the added term becomes visible through
	 * getAllowedTerms, because that method returns the same list.
	 */
	public void addAllowedTerm(AllowedTerm allowedTerm) {
		if (allowedTerms == null) {
			allowedTerms = new ArrayList<AllowedTerm>();
        }

		allowedTerms.add(allowedTerm);
    }

}
