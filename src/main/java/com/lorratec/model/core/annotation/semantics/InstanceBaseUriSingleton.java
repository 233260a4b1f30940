package com.lorratec.model.core.annotation.semantics;

import java.net.URI;

/**
 * The base URI of the resources this installation creates in the RDF store. The application sets
 * it at start from its settings (init); until then it is taken from the system property
 * "lorratec.instanceBaseUri".
 */
public final class InstanceBaseUriSingleton {

	private static final InstanceBaseUriSingleton INSTANCE = new InstanceBaseUriSingleton();

	/**
	 * Volatile so a base set by init on one thread is seen by threads that read it afterwards.
	 */
	private volatile URI baseUri = URI.create(System.getProperty("lorratec.instanceBaseUri", "http://lorratec.com/instance/"));

	private InstanceBaseUriSingleton() {
	}

	public static InstanceBaseUriSingleton getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets the base URI; a base without a trailing "/" gets one, so that local parts resolve
	 * under it.
	 */
	public void init(URI instanceBaseUri) {
		String text = instanceBaseUri.toString();
		this.baseUri = text.endsWith("/") ? instanceBaseUri : URI.create(text + "/");
	}

	public URI getBaseUri() {
		return baseUri;
	}

	/**
	 * @return the local part resolved against the base URI
	 */
	public URI resolve(String uriLocalPart) {
		return baseUri.resolve(uriLocalPart);
	}
}
