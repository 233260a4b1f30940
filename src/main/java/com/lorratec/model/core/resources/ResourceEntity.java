/*
 * Holds a resource in its stored form, as plain fields that the resource classes fill when writing
 * and read back when parsing.
 */
package com.lorratec.model.core.resources;

import java.io.InputStream;

/**
 * A resource as stored: its id, kind, content type (MIME) and content.
 */
public class ResourceEntity {

	private String resourceId;
	private Resource.ResourceType resourceType;
	private String contentType;
	private InputStream inputStream;

	public ResourceEntity() {
	}

	/**
	 * Leaves the content null; set it with setInputStream, as fillResourceEntity does after these
	 * three values.
	 */
	public ResourceEntity(String resourceId, Resource.ResourceType resourceType, String contentType) {
		this.resourceId = resourceId;
		this.resourceType = resourceType;
		this.contentType = contentType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public Resource.ResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(Resource.ResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the content; it can be read once
	 */
	public InputStream getInputStream() {
		// The same stream object is handed out each time, so once a reader consumes it, a second
		// call to this getter yields no more bytes.
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
