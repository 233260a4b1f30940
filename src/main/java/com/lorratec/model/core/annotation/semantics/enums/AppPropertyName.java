package com.lorratec.model.core.annotation.semantics.enums;

import java.net.URI;

/**
 * The properties of the RDF store common to all models.
 */
public enum AppPropertyName {
	RDF_TYPE(AppNamespace.RDF, "type");

	private final URI uri;

	private AppPropertyName(AppNamespace namespace, String localName) {
		this.uri = namespace.resolve(localName);
	}

	public URI getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return String.valueOf(uri);
	}
}
