package com.lorratec.model.core.resources;

import java.io.Serializable;
import java.util.Objects;

/**
 * A resource of the repositories (annotation, document, linked DICOM files), known by its id and
 * kind, stored as the content of a resource entity.
 */
public abstract class Resource implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kind of a resource.
	 */
	public enum ResourceType {
		ANNOTATION,
		DOCUMENT,
		DICOM_TMS
	}

	protected ResourceType type;
	protected String resourceId;

	public ResourceType getType() {
		return type;
	}

	public String getResourceId() {
		return resourceId;
	}

	/**
	 * Changes only the id; the subclass setters reset it from the content's URI.
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Writes the resource as the content of the entity.
	 */
	public abstract void fillResourceEntity(ResourceEntity resourceEntity) throws InvalidContentTypeException, InvalidContentException;

	/**
	 * Reads the resource from the content of the entity.
	 */
	public abstract void fromResourceEntity(ResourceEntity entity) throws InvalidContentTypeException, InvalidContentException;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass, not instanceof: resources of two classes never compare equal, even with the
		// same kind and id.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Resource that = (Resource) o;
		return type == that.type && Objects.equals(resourceId, that.resourceId);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal resources hash alike.
		return Objects.hash(type, resourceId);
	}
}
