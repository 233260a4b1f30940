package com.lorratec.model.core.annotation.semantics;

import java.io.Serializable;
import java.net.URI;

/**
 * An annotation as text (the document it was stored as), with the URI of the annotation.
 */
public class SemanticSerializedData implements Serializable {
	private static final long serialVersionUID = 1L;

	private URI annotationUri;
	private String data;

	/**
	 * The class has no setters, so the values come only from the two-argument constructor.
	 */
	public SemanticSerializedData() {
	}

	public SemanticSerializedData(URI annotationUri, String data) {
		this.annotationUri = annotationUri;
		this.data = data;
	}

	public URI getAnnotationUri() {
		return annotationUri;
	}

	public String getData() {
		return data;
	}
}
