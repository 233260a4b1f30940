package com.lorratec.annotation.dao.jena;

import java.io.IOException;

import com.lorratec.annotation.dao.AnnotationDao;
import com.lorratec.annotation.dao.TechnicalDao;
import com.lorratec.registry.services.exception.RegistryException;
import com.lorratec.semantics.jena.JenaRdfConnectivityTemplate;

/**
 * Gives the DAOs of the RDF store (Jena TDB) of the annotations, once the store is opened by
 * {@link #init}.
 */
public final class DaoFactory {

	private static final DaoFactory INSTANCE = new DaoFactory();

	/**
	 * These fields are volatile, so getters on other threads see the DAOs that init set, without
	 * taking the lock.
	 */
	private volatile AnnotationDao annotationDao;
	private volatile TechnicalDao technicalDao;

	private DaoFactory() {
	}

	public static DaoFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Opens the store of the directory.
	 * 
	 * @param slowQueryLogThresholdSeconds queries lasting longer are logged
	 */
	public synchronized void init(String tdbDirPath, int slowQueryLogThresholdSeconds, JenaRdfConnectivityTemplate.TdbStoreParams tdbStoreParams) {
		// Both DAOs share this one template. Calling init again opens a new template and replaces
		// them both.
		JenaRdfConnectivityTemplate template = new JenaRdfConnectivityTemplate(tdbDirPath, slowQueryLogThresholdSeconds, tdbStoreParams);
		this.annotationDao = new AnnotationDao(template);
		this.technicalDao = new TechnicalDao(template);
	}

	/**
	 * @throws RegistryException before the store is opened
	 */
	public AnnotationDao getJenaTdbAnnotationDao() throws RegistryException {
		if (annotationDao == null) {
			throw new RegistryException("The annotation store is not opened");
		}
		return annotationDao;
	}

	/**
	 * @throws RegistryException before the store is opened
	 */
	public TechnicalDao getJenaTdbTechnicalDao() throws IOException {
		if (technicalDao == null) {
			throw new IOException("The annotation store is not opened");
		}
		return technicalDao;
	}
}
