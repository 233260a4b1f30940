package com.lorratec.model.atb2;

import java.util.List;

/**
 * Characteristic of an imaging observation. All state lives in Characteristic, and its answers are
 * CharacteristicAllowedTerm entries.
 */
public class ImagingObservationCharacteristic extends Characteristic {

	public ImagingObservationCharacteristic(String id, String label, String explanatoryText, int minCardinality,
			int maxCardinality, boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, boolean annotatorConfidence,
			List<CharacteristicAllowedTerm> characteristicAllowedTerms, ComponentLayout layout) {
		// Adds nothing beyond the shared Characteristic fields.
		super(id, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel,
				authors, questionType, annotatorConfidence, characteristicAllowedTerms, layout);
	}

	/**
	 * {@inheritDoc}
	 * Always returns {@code null} because Imaging Observation Characteristic cannot have Characteristics of their own, but rather Allowed Terms
	 */
	@Override
	public List<? extends Characteristic> getCharacteristics() {
		return null;
	}
	
	

}
