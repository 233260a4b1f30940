package com.lorratec.model.core.annotation.semantics;

import java.net.URI;

/**
 * A resource stored in the RDF store, known by its URI.
 */
public interface SemanticResource {

	/**
	 * Computes the URI of the resource from its identity.
	 */
	void buildUri();

	/**
	 * The URI as built by buildUri or given by setUri.
	 */
	URI getUri();

	void setUri(URI uri);
}
