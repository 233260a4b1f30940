package com.lorratec.model.core.annotation.semantics;

import com.lorratec.model.core.annotation.characterization.Concept;

/**
 * A concept as the RDF store holds it.
 */
public class SemanticConcept extends Concept {
	private static final long serialVersionUID = 1L;

	public SemanticConcept() {
	}

	/**
	 * Carries over the data of the concept through the Concept copy constructor.
	 */
	public SemanticConcept(Concept concept) {
		super(concept);
	}
}
