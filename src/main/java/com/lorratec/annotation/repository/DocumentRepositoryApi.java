/*
 * Stores document resources in the Jena TDB annotation store through DaoFactory and reads them
 * back by URI. storeResource turns a resource into a ResourceEntity, reads its stream as UTF-8
 * JSON text and hands that text to the DAO together with the semantic document. getResource asks
 * the DAO for the same JSON text and rebuilds a DocumentResource from it. The single shared
 * instance holds no state of its own.
 */
package com.lorratec.annotation.repository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.model.core.resources.DocumentResource;
import com.lorratec.model.core.resources.InvalidContentException;
import com.lorratec.model.core.resources.InvalidContentTypeException;
import com.lorratec.model.core.resources.Resource;
import com.lorratec.model.core.resources.ResourceEntity;
import com.lorratec.registry.services.exception.RegistryException;

/**
 * The repository of the documents (structured reports): stores and gives document resources by
 * URI.
 */
public final class DocumentRepositoryApi {

	private static final DocumentRepositoryApi INSTANCE = new DocumentRepositoryApi();

	private DocumentRepositoryApi() {
	}

	public static DocumentRepositoryApi getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores the document resource, replacing the former one of its URI.
	 * 
	 * @param sessionId the session storing it, or null
	 */
	public void storeResource(Resource resource, String sessionId) throws RegistryException {
		if (!(resource instanceof DocumentResource) || ((DocumentResource) resource).getSemanticDocument() == null) {
			throw new RegistryException("Only document resources with a document are stored here: " + resource);
		}
		DocumentResource documentResource = (DocumentResource) resource;
		// When the resource has no URI yet, the document builds one and is set back on the
		// resource, so the entity and the stored document below are made with that URI.
		if (documentResource.getUri() == null) {
			documentResource.getSemanticDocument().buildUri();
			documentResource.setSemanticDocument(documentResource.getSemanticDocument());
		}
		try {
			ResourceEntity entity = new ResourceEntity();
			documentResource.fillResourceEntity(entity);
			// The DAO gets the document twice: as the object itself and as the JSON text of the
			// entity, which getResource later reads back.
			String json = IOUtils.toString(entity.getInputStream(), StandardCharsets.UTF_8);
			DaoFactory.getInstance().getJenaTdbAnnotationDao().storeDocument(documentResource.getSemanticDocument(), json);
		} catch (InvalidContentException | InvalidContentTypeException | IOException e) {
			throw new RegistryException("Unable to store the document " + documentResource.getUri(), e);
		}
	}

	/**
	 * @return the document resource of the URI, or null when the repository has none
	 */
	public Resource getResource(String uri, String sessionId) throws RegistryException {
		// URI.create throws IllegalArgumentException for text that is not a valid URI, before the
		// store is asked anything.
		String json = DaoFactory.getInstance().getJenaTdbAnnotationDao().getSerializedData(URI.create(uri));
		if (json == null) {
			return null;
		}
		// The entity is labelled as a JSON document so that fromResourceEntity reads it the way
		// storeResource wrote it.
		ResourceEntity entity = new ResourceEntity(uri, Resource.ResourceType.DOCUMENT, "application/json");
		entity.setInputStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		DocumentResource resource = new DocumentResource();
		try {
			resource.fromResourceEntity(entity);
		} catch (InvalidContentException | InvalidContentTypeException e) {
			throw new RegistryException("Unable to read the document " + uri, e);
		}
		return resource;
	}
}
