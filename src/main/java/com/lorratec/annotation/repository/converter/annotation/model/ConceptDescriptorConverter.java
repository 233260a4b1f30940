/*
 * Turns a Concept into a ConceptDescriptor through one shared instance, copying its URI, display
 * name and code, and taking the name and version of its code system when it has one.
 */
package com.lorratec.annotation.repository.converter.annotation.model;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.model.core.annotation.characterization.CodeSystem;
import com.lorratec.model.core.annotation.characterization.Concept;

/**
 * Makes the concept descriptor of a concept.
 */
public final class ConceptDescriptorConverter {

	private static final ConceptDescriptorConverter INSTANCE = new ConceptDescriptorConverter();

	private ConceptDescriptorConverter() {
	}

	public static ConceptDescriptorConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the descriptor, or null for null
	 */
	public ConceptDescriptor convert(Concept concept) {
		if (concept == null) {
			return null;
		}
		// A concept without a code system still gets a descriptor, with both the code system name
		// and version left null.
		CodeSystem codeSystem = concept.getCodeSystem();
		return new ConceptDescriptor(concept.getConceptUri(), concept.getDisplayName(), concept.getCode(), codeSystem != null ? codeSystem.getName() : null,
				codeSystem != null ? codeSystem.getVersion() : null);
	}
}
