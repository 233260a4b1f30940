/*
 * Carries one semantic document between the model and the stored form of a resource entity, in the
 * same way the annotation resource does. setSemanticDocument keeps resourceId equal to the
 * document's URI text. fillResourceEntity writes the document, with its annotations, as JSON
 * bytes. fromResourceEntity validates the kind and then the content type before parsing, and
 * stores the result through the setter.
 */
package com.lorratec.model.core.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorratec.model.core.annotation.semantics.SemanticDocument;
import com.lorratec.model.core.json.JacksonTMObjectMapper;

/**
 * Resource holding a document; its id is the URI of a document and it is stored as JSON.
 */
public class DocumentResource extends Resource {
	private static final long serialVersionUID = 1L;

	private static final String CONTENT_TYPE = "application/json";

	private SemanticDocument semanticDocument;

	public DocumentResource() {
		this.type = ResourceType.DOCUMENT;
	}

	public DocumentResource(SemanticDocument semanticDocument) {
		// Runs the no-argument constructor first so the kind is set before the content.
		this();
		setSemanticDocument(semanticDocument);
	}

	public SemanticDocument getSemanticDocument() {
		return semanticDocument;
	}

	public void setSemanticDocument(SemanticDocument semanticDocument) {
		this.semanticDocument = semanticDocument;
		// Call buildUri on the document before this setter. Otherwise the id stays null, since
		// buildUri only fills the document's own URI.
		this.resourceId = semanticDocument != null && semanticDocument.getUri() != null ? semanticDocument.getUri().toString() : null;
	}

	/**
	 * @return the URI of the content, or null
	 */
	@JsonIgnore
	public URI getUri() {
		return semanticDocument != null ? semanticDocument.getUri() : null;
	}

	@Override
	public void fillResourceEntity(ResourceEntity resourceEntity) throws InvalidContentTypeException, InvalidContentException {
		try {
			byte[] bytes = new JacksonTMObjectMapper().writeValueAsBytes(semanticDocument);
			resourceEntity.setResourceId(resourceId);
			resourceEntity.setResourceType(type);
			resourceEntity.setContentType(CONTENT_TYPE);
			// The stream wraps the bytes just written, and each call makes a new one.
			resourceEntity.setInputStream(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw new InvalidContentException("An error occurs during the serialization of the JSON content", e);
		}
	}

	@Override
	public void fromResourceEntity(ResourceEntity entity) throws InvalidContentTypeException, InvalidContentException {
		// A wrong kind is reported before the content type is looked at, so it raises
		// InvalidContentException even when the type is JSON.
		if (entity == null || entity.getResourceType() != this.type) {
			throw new InvalidContentException("The provided resource entity is not valid for this kind of resource");
		}
		if (!CONTENT_TYPE.equals(entity.getContentType())) {
			throw new InvalidContentTypeException("The content type [" + entity.getContentType() + "] is not supported by this resource");
		}
		try {
			setSemanticDocument(new JacksonTMObjectMapper().readValue(entity.getInputStream(), SemanticDocument.class));
		} catch (IOException e) {
			throw new InvalidContentException("An error occurs during the deserialization of the JSON content", e);
		}
	}
}
