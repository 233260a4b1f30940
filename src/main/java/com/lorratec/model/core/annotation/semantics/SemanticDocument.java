package com.lorratec.model.core.annotation.semantics;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A document (structured report) gathering annotations made with an annotation template, known by
 * a URI under the instance base URI.
 */
public class SemanticDocument implements SemanticResource, Serializable {
	private static final long serialVersionUID = 1L;

	private URI uri;
	private String templateName;
	private List<SemanticAnnotation> semanticAnnotations = new ArrayList<>();

	@JsonIgnore
	public static URI getBaseURI() {
		// URI.resolve appends "Document/" only when the instance base URI ends with "/"; otherwise
		// it replaces the last segment of that base.
		return InstanceBaseUriSingleton.getInstance().resolve("Document/");
	}

	/**
	 * Makes the URI from the document id.
	 */
	public void buildUri(String documentId) {
		// The id is read as a relative URI reference: "abc" gives the base plus "Document/abc".
		// Text that is not a legal URI throws IllegalArgumentException.
		this.uri = getBaseURI().resolve(documentId);
	}

	/**
	 * Gives a new document its URI, from a new id; a document with a URI keeps it.
	 */
	@Override
	public void buildUri() {
		if (uri == null) {
			buildUri(UUID.randomUUID().toString());
		}
	}

	@Override
	public URI getUri() {
		return uri;
	}

	@Override
	public void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * @return the name of the template the document was made with
	 */
	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * @return the annotations; the list is live
	 */
	public List<SemanticAnnotation> getSemanticAnnotations() {
		return semanticAnnotations;
	}

	public void setSemanticAnnotations(List<SemanticAnnotation> semanticAnnotations) {
		// A null list becomes an empty one, so the getter never returns null.
		this.semanticAnnotations = semanticAnnotations != null ? semanticAnnotations : new ArrayList<>();
	}
}
