package com.lorratec.config.client;

import com.lorratec.config.exception.CentralizedConfigConnectionException;
import com.lorratec.config.model.Property;
import com.lorratec.core.EntityIdentity;
import com.lorratec.core.Version;
import com.lorratec.rest.BasicRestClient;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;

/**
 * Client of the central configuration service, which gives settings per site or entity.
 */
public class CentralizedConfigRestClient extends BasicRestClient<CentralizedConfigRestApi> {

	/**
	 * @param url base URL of the central configuration service
	 */
	public CentralizedConfigRestClient(final String url) {
		super(url, CentralizedConfigRestApi.class);
	}

	/**
	 * @param name the name of the property
	 * @param scope the site or entity the property is asked for
	 * @param version the version of the asking program
	 * @return the property, or null when the service has none for this scope
	 * @throws CentralizedConfigConnectionException when the service cannot be reached or fails
	 */
	public Property getProperty(final String name, final EntityIdentity scope, final Version version)
			throws CentralizedConfigConnectionException {
		try {
			// A null scope or version is passed on as null.
			return getRestApi().getProperty(name, scope == null ? null : scope.toString(),
					version == null ? null : version.toString());
		} catch (final NotFoundException e) {
			return null;
		} catch (final WebApplicationException | ProcessingException e) {
			throw new CentralizedConfigConnectionException("Cannot get the property " + name + " from " + getUrl(), e);
		}
	}
}
