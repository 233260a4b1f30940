package com.lorratec.annotation.registry;

import java.net.URI;
import java.util.List;

import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.registry.services.exception.RegistryException;
import com.lorratec.rsql.AnnotationFieldValueQuery;
import com.lorratec.rsql.AnnotationRegistryQueryVisitor;
import com.lorratec.rsql.RsqlQueryUtils;

/**
 * The registry of the annotations: finds the annotations matching an RSQL query built by
 * AnnotationRegistryQueryBuilder (one field equal to a value, deleted annotations excluded unless
 * asked).
 */
public final class AnnotationRegistryApi {

	private static final AnnotationRegistryApi INSTANCE = new AnnotationRegistryApi();

	private AnnotationRegistryApi() {
	}

	public static AnnotationRegistryApi getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the URIs of the annotations matching the query
	 * @throws RegistryException for a query the registry cannot run, or when the store is not
	 *             opened
	 */
	public List<URI> getAnnotations(String rsqlQuery) throws RegistryException {
		AnnotationFieldValueQuery query = parse(rsqlQuery);
		// The query's field is known not to be null here, because parse checks it.
		return DaoFactory.getInstance().getJenaTdbAnnotationDao().getAnnotationUris(query.getField(), query.getValue(), query.isExcludeDeleted());
	}

	/**
	 * This is package-private, because DocumentRegistryApi parses its queries with it too.
	 */
	static AnnotationFieldValueQuery parse(String rsqlQuery) throws RegistryException {
		try {
			AnnotationFieldValueQuery query = RsqlQueryUtils.getRootNode(rsqlQuery).accept(new AnnotationRegistryQueryVisitor(null));
			if (query == null || query.getField() == null) {
				throw new RegistryException("The query gives no field to search on: " + rsqlQuery);
			}
			return query;
		} catch (RuntimeException e) {
			throw new RegistryException("Invalid registry query: " + rsqlQuery, e);
		}
	}
}
