/*
 * Models an imaging-observation question in the same shape as the anatomic-entity one: a Component
 * with its own allowed terms, a list of ImagingObservationCharacteristic sub-questions and an
 * annotator-confidence flag. Lists are kept by reference, not copied. Each list starts null unless
 * supplied, is created as an ArrayList on the first add, and indexed reads return null while it is
 * absent. getCharacteristics exposes the characteristic list under the wider Component type.
 */
package com.lorratec.model.atb2;

import java.util.ArrayList;
import java.util.List;

public class ImagingObservation extends Component {
	
	private boolean annotatorConfidence;
	
	private List<ImagingObservationCharacteristic> imagingObservationCharacteristics;
	
	private List<AllowedTerm> allowedTerms;

	/**
	 * Shared settings go to Component; both lists are stored as the caller's objects, so changes
	 * the caller makes to them later show through this observation.
	 */
	public ImagingObservation(String id, String label, String explanatoryText, int minCardinality, int maxCardinality,
			boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, boolean annotatorConfidence,
			List<ImagingObservationCharacteristic> imagingObservationCharacteristics, List<AllowedTerm> allowedTerms,
			ComponentLayout layout) {
		super(id, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel,
				authors, questionType, layout);
		this.annotatorConfidence = annotatorConfidence;
		this.imagingObservationCharacteristics = imagingObservationCharacteristics;
		this.allowedTerms = allowedTerms;
	}

	public boolean isAnnotatorConfidence() {
		return annotatorConfidence;
	}

	public void setAnnotatorConfidence(boolean annotatorConfidence) {
		this.annotatorConfidence = annotatorConfidence;
	}

	/**
	 * Same list object as getCharacteristics returns, but typed by the concrete class so its
	 * specific methods stay reachable.
	 */
	public List<ImagingObservationCharacteristic> getImagingObservationCharacteristics() {
		return imagingObservationCharacteristics;
	}

	public void setImagingObservationCharacteristics(
			List<ImagingObservationCharacteristic> imagingObservationCharacteristics) {
		this.imagingObservationCharacteristics = imagingObservationCharacteristics;
	}
	
	/**
	 * @return the allowedTerms
	 */
	@Override
	public List<AllowedTerm> getAllowedTerms() {
		return allowedTerms;
	}

	/**
	 * @return the imagingObservationCharacteristics
	 */
	@Override
	public List<? extends Characteristic> getCharacteristics() {
		return imagingObservationCharacteristics;
	}

	/**
	 * @param allowedTerms the allowedTerms to set
	 */
	public void setAllowedTerms(List<AllowedTerm> allowedTerms) {
		this.allowedTerms = allowedTerms;
	}
	
	/**
	 * Null when no list exists; otherwise List.get throws IndexOutOfBoundsException for an index
	 * outside 0..size-1.
	 */
	public ImagingObservationCharacteristic getImagingObservationCharacteristic(int index) {
		if (imagingObservationCharacteristics == null) {
            return null;
        }

		return imagingObservationCharacteristics.get(index);
	}
	
	/**
	 * Creates the list on first use, so an observation built with a null list can be filled one
	 * item at a time.
	 */
	public void addImagingObservationCharacteristic(ImagingObservationCharacteristic imagingObservationCharacteristic) {
		if (imagingObservationCharacteristics == null) {
			imagingObservationCharacteristics = new ArrayList<ImagingObservationCharacteristic>();
        }

		imagingObservationCharacteristics.add(imagingObservationCharacteristic);
    }

	/**
	 * Null with no list; an out-of-range index on an existing list throws
	 * IndexOutOfBoundsException.
	 */
	public AllowedTerm getAllowedTerm(int index) {
		if (allowedTerms == null) {
            return null;
        }

		return allowedTerms.get(index);
	}
	
	/**
	 * Lazily creates the allowed-term list; the added term then appears through getAllowedTerms,
	 * because that method returns the same list.
	 */
	public void addAllowedTerm(AllowedTerm allowedTerm) {
		if (allowedTerms == null) {
			allowedTerms = new ArrayList<AllowedTerm>();
        }

		allowedTerms.add(allowedTerm);
    }

}
