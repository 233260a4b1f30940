/*
 * Carries one semantic annotation between the model and the stored form of a resource entity.
 * setAnnotation keeps resourceId equal to the annotation's URI text. fillResourceEntity writes the
 * annotation as JSON bytes into an entity. fromResourceEntity checks the entity's kind and content
 * type before parsing it back through setAnnotation, so the id follows the parsed URI.
 */
package com.lorratec.model.core.resources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorratec.model.core.annotation.semantics.SemanticAnnotation;
import com.lorratec.model.core.json.JacksonTMObjectMapper;

/**
 * Resource holding an annotation; its id is the URI of an annotation and it is stored as JSON.
 */
public class AnnotationResource extends Resource {
	private static final long serialVersionUID = 1L;

	private static final String CONTENT_TYPE = "application/json";

	private SemanticAnnotation annotation;

	public AnnotationResource() {
		// The kind is fixed here, and fromResourceEntity rejects entities of any other kind.
		this.type = ResourceType.ANNOTATION;
	}

	public AnnotationResource(SemanticAnnotation annotation) {
		this();
		setAnnotation(annotation);
	}

	public SemanticAnnotation getAnnotation() {
		return annotation;
	}

	public void setAnnotation(SemanticAnnotation annotation) {
		this.annotation = annotation;
		// A null annotation, or one without a URI, leaves the id null. A URI built on the
		// annotation after this call does not reach resourceId.
		this.resourceId = annotation != null && annotation.getUri() != null ? annotation.getUri().toString() : null;
	}

	/**
	 * @return the URI of the content, or null
	 */
	@JsonIgnore
	public URI getUri() {
		return annotation != null ? annotation.getUri() : null;
	}

	@Override
	public void fillResourceEntity(ResourceEntity resourceEntity) throws InvalidContentTypeException, InvalidContentException {
		try {
			// Serializing before touching the entity leaves it unchanged when writing fails.
			byte[] bytes = new JacksonTMObjectMapper().writeValueAsBytes(annotation);
			resourceEntity.setResourceId(resourceId);
			resourceEntity.setResourceType(type);
			resourceEntity.setContentType(CONTENT_TYPE);
			resourceEntity.setInputStream(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw new InvalidContentException("An error occurs during the serialization of the JSON content", e);
		}
	}

	@Override
	public void fromResourceEntity(ResourceEntity entity) throws InvalidContentTypeException, InvalidContentException {
		if (entity == null || entity.getResourceType() != this.type) {
			throw new InvalidContentException("The provided resource entity is not valid for this kind of resource");
		}
		// This is an exact, case-sensitive match, so "application/json; charset=UTF-8" is
		// rejected.
		if (!CONTENT_TYPE.equals(entity.getContentType())) {
			throw new InvalidContentTypeException("The content type [" + entity.getContentType() + "] is not supported by this resource");
		}
		try {
			setAnnotation(new JacksonTMObjectMapper().readValue(entity.getInputStream(), SemanticAnnotation.class));
		} catch (IOException e) {
			throw new InvalidContentException("An error occurs during the deserialization of the JSON content", e);
		}
	}
}
