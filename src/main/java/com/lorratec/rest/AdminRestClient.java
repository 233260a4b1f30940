package com.lorratec.rest;

import com.lorratec.core.EntityIdentity;

/**
 * Client of the administration resource ({@link AdminRestApi}) of a REST service.
 */
public class AdminRestClient extends RestClient<AdminRestApi> {

	/**
	 * @param url base URL of the REST service
	 */
	public AdminRestClient(final String url) {
		super(url, AdminRestApi.class);
	}

	public EntityIdentity getEntityIdentity() {
		return getRestApi().getEntityIdentity();
	}

	public String getEntityVersion() {
		return getRestApi().getEntityVersion();
	}

	public String getApiVersion() {
		return getRestApi().getApiVersion();
	}

	/**
	 * @return true when the service answered the ping.
	 */
	public boolean ping() {
		// Any runtime failure counts as no answer and gives false, while the other calls let the
		// failure through. The reply text is not looked at.
		try {
			getRestApi().ping();
			return true;
		} catch (final RuntimeException e) {
			LOGGER.debug("No answer to ping on {}: {}", url, e.toString());
			return false;
		}
	}
}
