package com.lorratec.rest;

import com.lorratec.json.JacksonConfig;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.rest.auth.AuthParams;
import com.lorratec.rest.auth.JWTAuthParams;
import com.lorratec.rest.auth.LorratecJWTConfig;
import com.lorratec.rest.filter.JWTRequestFilter;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;
import org.slf4j.Logger;

/**
 * Basic functionality for all the Lorratec REST clients built with the JAX-RS 2.0 (RESTEasy).
 */
public class RestClient<T>
{
		
	protected static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REST_API);
	
	private static final String PROP_SOCKET_TIMEOUT = "rest.client.inactivity.timeout";
	
	private static final String PROP_ESTABLISH_TIMEOUT = "rest.client.establish.timeout";

	private static final int DEFAULT_SOCKET_TIMEOUT = 300; // seconds
	
	private static final int DEFAULT_ESTABLISH_TIMEOUT = 60; // seconds
	
	/**
	 * Builder used for REST build
	 */
	protected ResteasyClientBuilder builder;
	
	/**
	 * Holds the URL string that points to the REST service
	 */
	protected String url;
	
	/**
	 * Class interface of the REST client
	 */
	protected Class<T> clientClass;
	
	/**
	 * Holds the implementation object of the REST service
	 */
	private T clientInstance;
	
	/**
	 * Holds the authentication parameters
	 */
	private AuthParams authParams;



	/**
	 * Constructs the REST client wrapper with jax rs interface (when no authentication parameters passed)
	 */
	public RestClient(String url, Class clientClass)
	{
		this(url, clientClass, null);
	}

	/**
	 * Constructs the REST client as needed
	 */
	public RestClient(String url, Class clientClass, AuthParams authParameters)
	{
		// The URL must be neither null nor empty, and the client class must not be null; either
		// failure throws before any network setup.
		if ((url == null) || url.isEmpty())
		{
			throw new IllegalArgumentException("The provided URL cannot be null or empty.");
		}

		this.url = url;
		if (clientClass == null)
		{
			throw new IllegalArgumentException("The provided client class cannot be null");
		}
		this.clientClass = clientClass;
		this.authParams = authParameters;

		builder = new ResteasyClientBuilder();
		builder.register(new JacksonConfig());
		// One pool of 200 connections belongs to each client instance, because every constructor
		// call creates its own builder.
		builder.connectionPoolSize(200);

		int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
		int establishTimeout = DEFAULT_ESTABLISH_TIMEOUT;
		// Both properties are parsed in a single try block, so an invalid socket timeout also
		// keeps the establish timeout at its default, even if that value was valid.
		try
		{
			// The values are in seconds; setting rest.client.inactivity.timeout=120 sets a 120
			// second socket timeout.
			socketTimeout = (StringUtils.isEmpty(System.getProperty(PROP_SOCKET_TIMEOUT))) ? DEFAULT_SOCKET_TIMEOUT : Integer.valueOf(System.getProperty(PROP_SOCKET_TIMEOUT));
			establishTimeout = (StringUtils.isEmpty(System.getProperty(PROP_ESTABLISH_TIMEOUT))) ? DEFAULT_ESTABLISH_TIMEOUT : Integer.valueOf(System.getProperty(PROP_ESTABLISH_TIMEOUT));
			
		}
		catch (NumberFormatException ignore)
		{
			LOGGER.error("Wrong value for {}={} or {}={}.  Must be an integer. Using defaults.", PROP_SOCKET_TIMEOUT, System.getProperty(PROP_SOCKET_TIMEOUT), PROP_ESTABLISH_TIMEOUT, System.getProperty(PROP_ESTABLISH_TIMEOUT));
		}
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Client Establish timeout: {}, Socket timeout: {}", establishTimeout, socketTimeout);
		}
		ResteasyClient client = builder.establishConnectionTimeout(establishTimeout, TimeUnit.SECONDS).socketTimeout(socketTimeout, TimeUnit.SECONDS).build();
		// Filters have to be registered before the proxy is created so that every call made
		// through the proxy carries the Authorization header.
		registerAuthFilters(client);
		ResteasyWebTarget target = client.target(this.url);
		clientInstance = target.proxy(this.clientClass);
	}

	/**
	 * Gets the proxy to the REST interface
	 */
	protected T getRestApi()
	{
		return this.clientInstance;
	}

	/**
	 * The URL that points to the REST service
	 */
	public String getUrl()
	{
		return url;
	}


	/**
	 * Adds all authentication filters
	 */
	private void registerAuthFilters(ResteasyClient client)
	{
		if (!LorratecJWTConfig.isAuthDisabled())
		{
			// Only JWTAuthParams add a filter; null or other AuthParams types produce a client
			// that sends no token.
			if ((authParams != null) && authParams instanceof JWTAuthParams)
			{
				JWTAuthParams jwtParams = (JWTAuthParams) authParams;
				client.register(new JWTRequestFilter(jwtParams.getSubject(), jwtParams.getIssuer()));
			}
		}
		else
		{
			LOGGER.error("######## API AUTHENTICATION DISABLED - NOT FOR PRODUCTION ########");
		}
	}
}
