package com.lorratec.annotation.registry;

import java.net.URI;

import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.registry.services.exception.RegistryException;
import com.lorratec.rsql.AnnotationFieldValueQuery;
import com.lorratec.rsql.dictionary.QueryField;

/**
 * The registry of the documents: finds the document of an annotation.
 */
public final class DocumentRegistryApi {

	private static final DocumentRegistryApi INSTANCE = new DocumentRegistryApi();

	private DocumentRegistryApi() {
	}

	public static DocumentRegistryApi getInstance() {
		return INSTANCE;
	}

	/**
	 * @param rsqlQuery a query on the annotation URI (QueryField.ANNOTATION_URI)
	 * @return the URI of the document holding the annotation, or null
	 * @throws RegistryException for another query, or when the store is not opened
	 */
	public URI getDocument(String rsqlQuery) throws RegistryException {
		AnnotationFieldValueQuery query = AnnotationRegistryApi.parse(rsqlQuery);
		// Only ANNOTATION_URI queries are taken. Whether deleted annotations are excluded plays no
		// part here.
		if (query.getField() != QueryField.ANNOTATION_URI) {
			throw new RegistryException("Documents are found by annotation URI only: " + rsqlQuery);
		}
		// URI.create throws IllegalArgumentException on a malformed value, not a
		// RegistryException.
		return DaoFactory.getInstance().getJenaTdbAnnotationDao().getDocumentUriOfAnnotation(URI.create(query.getValue()));
	}
}
