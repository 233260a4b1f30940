/*
 * Turns a concept descriptor into a concept: its code system, designator and version go into a
 * CodeSystem, and the code value, meaning and URI go into the Concept itself.
 */
package com.lorratec.annotation.repository.converter.annotation.measuredatamodel;

import com.lorratec.core.measure.model.ConceptDescriptor;
import com.lorratec.model.core.annotation.characterization.CodeSystem;
import com.lorratec.model.core.annotation.characterization.Concept;

/**
 * Makes the concept of a concept descriptor.
 */
public final class ConceptConverter {

	private static final ConceptConverter INSTANCE = new ConceptConverter();

	private ConceptConverter() {
	}

	public static ConceptConverter getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the concept, or null for null
	 */
	public Concept convert(ConceptDescriptor descriptor) {
		// A null descriptor gives null instead of an empty concept.
		if (descriptor == null) {
			return null;
		}
		CodeSystem codeSystem = new CodeSystem(descriptor.getCodeSystem(), descriptor.getCodingSchemeDesignator(), descriptor.getCodingSchemeVersion());
		return new Concept(codeSystem, descriptor.getCodeValue(), descriptor.getCodeMeaning(), descriptor.getUri());
	}
}
