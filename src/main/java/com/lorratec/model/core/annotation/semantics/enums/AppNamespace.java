package com.lorratec.model.core.annotation.semantics.enums;

import java.net.URI;

/**
 * The namespaces of the models (ontologies) of the RDF store.
 */
public enum AppNamespace {
	LORRATEC("http://lorratec.com/model/"),
	RDF("http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
	RDFS("http://www.w3.org/2000/01/rdf-schema#"),
	XSD("http://www.w3.org/2001/XMLSchema#");

	private final URI uri;

	private AppNamespace(String uri) {
		this.uri = URI.create(uri);
	}

	public URI getUri() {
		return uri;
	}

	/**
	 * @return the local name in the namespace
	 */
	public URI resolve(String localPart) {
		String base = uri.toString();
		// "#" namespaces are not hierarchical for URI.resolve: the local name is appended
		return base.endsWith("#") ? URI.create(base + localPart) : uri.resolve(localPart);
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
