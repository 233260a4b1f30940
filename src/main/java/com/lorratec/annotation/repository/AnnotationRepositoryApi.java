package com.lorratec.annotation.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.annotation.repository.event.StoredAnnotationEvent;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.annotation.semantics.SemanticSerializedData;
import com.lorratec.model.core.resources.AnnotationResource;
import com.lorratec.model.core.resources.InvalidContentException;
import com.lorratec.model.core.resources.InvalidContentTypeException;
import com.lorratec.model.core.resources.Resource;
import com.lorratec.model.core.resources.ResourceEntity;
import com.lorratec.registry.services.exception.RegistryException;

import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;

/**
 * The repository of the annotations: stores and gives annotation resources by URI, and tells its
 * listeners of each annotation stored ({@link StoredAnnotationEvent}).
 */
public final class AnnotationRepositoryApi {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final AnnotationRepositoryApi INSTANCE = new AnnotationRepositoryApi();

	private final IEventProducer eventProducer = new DefaultEventProducer();

	private AnnotationRepositoryApi() {
	}

	public static AnnotationRepositoryApi getInstance() {
		return INSTANCE;
	}

	public IEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * Stores the annotation resource, replacing the former one of its URI.
	 * 
	 * @param sessionId the session storing it, for the log, or null
	 */
	public void storeResource(Resource resource, String sessionId) throws RegistryException {
		// A null resource fails the instanceof test, so it gets this exception too.
		if (!(resource instanceof AnnotationResource) || ((AnnotationResource) resource).getAnnotation() == null) {
			throw new RegistryException("Only annotation resources with an annotation are stored here: " + resource);
		}
		AnnotationResource annotationResource = (AnnotationResource) resource;
		try {
			ResourceEntity entity = new ResourceEntity();
			// The resource writes itself into the entity. That text, read as UTF-8, is both what
			// is stored and what the event carries.
			annotationResource.fillResourceEntity(entity);
			String json = IOUtils.toString(entity.getInputStream(), StandardCharsets.UTF_8);
			// The annotation is stored before the log and the event, so listeners hear only of
			// annotations the store took. A failure here fires no event.
			DaoFactory.getInstance().getJenaTdbAnnotationDao().storeAnnotation(annotationResource.getAnnotation(), json);
			LOGGER.debug("Annotation {} stored (session {})", annotationResource.getUri(), sessionId);
			eventProducer.fireEvent(new StoredAnnotationEvent(new SemanticSerializedData(annotationResource.getUri(), json)));
		} catch (InvalidContentException | InvalidContentTypeException | IOException e) {
			throw new RegistryException("Unable to store the annotation " + annotationResource.getUri(), e);
		}
	}

	/**
	 * @return the annotation resource of the URI, or null when the repository has none
	 */
	public Resource getResource(String uri, String sessionId) throws RegistryException {
		// URI.create throws IllegalArgumentException on a malformed uri.
		String json = getSerializedData(URI.create(uri), sessionId);
		if (json == null) {
			return null;
		}
		// The entity is typed as an annotation in JSON, so fromResourceEntity reads it as the text
		// that storeResource wrote.
		ResourceEntity entity = new ResourceEntity(uri, Resource.ResourceType.ANNOTATION, "application/json");
		// The text is encoded as UTF-8, the charset storeResource decoded it with.
		entity.setInputStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		AnnotationResource resource = new AnnotationResource();
		try {
			resource.fromResourceEntity(entity);
		} catch (InvalidContentException | InvalidContentTypeException e) {
			throw new RegistryException("Unable to read the annotation " + uri, e);
		}
		return resource;
	}

	/**
	 * @return the text the annotation is stored as, or null when the repository has none
	 */
	public String getSerializedData(URI annotationUri, String sessionId) throws RegistryException {
		// The read is logged before the store is asked, so URIs with no annotation are logged too.
		LOGGER.debug("Annotation {} read (session {})", annotationUri, sessionId);
		return DaoFactory.getInstance().getJenaTdbAnnotationDao().getSerializedData(annotationUri);
	}
}
