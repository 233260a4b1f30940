package com.lorratec.model.atb2;

import java.util.List;

/**
 * Characteristic of an anatomic entity. All state lives in Characteristic, and its answers are
 * CharacteristicAllowedTerm entries.
 */
public class AnatomicEntityCharacteristic extends Characteristic {

	public AnatomicEntityCharacteristic(String id, String label, String explanatoryText, int minCardinality,
			int maxCardinality, boolean shouldDisplay, boolean requireComment, String groupLabel, String authors,
			QuestionType questionType, boolean annotatorConfidence,
			List<CharacteristicAllowedTerm> characteristicAllowedTerms, ComponentLayout layout) {
		// Adds nothing beyond the shared Characteristic fields.
		super(id, label, explanatoryText, minCardinality, maxCardinality, shouldDisplay, requireComment, groupLabel,
				authors, questionType, annotatorConfidence, characteristicAllowedTerms, layout);
	}
	
	/**
	 * {@inheritDoc}
	 * Always returns {@code null} because Anatomic Entity Characteristic cannot have Characteristics of its own, but rather Allowed Terms
	 */
	@Override
	public List<? extends Characteristic> getCharacteristics() {
		return null;
	}

}
