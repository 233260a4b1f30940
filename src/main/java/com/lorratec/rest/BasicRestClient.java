package com.lorratec.rest;

import com.lorratec.core.CheckAlivability;
import com.lorratec.core.EntityIdentity;
import com.lorratec.core.Version;
import com.lorratec.rest.auth.AuthParams;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.WebApplicationException;

/**
 * Common REST service client features
 * 
 * Typically all the Lorratec REST services need to know the information about the entity in the end of the other side, which can be done, 
 * in other words, we need to know the following. The information is fetched once, when the client is constructed
 * {
 * 
 * Entity Identity. 
 * 
 * Entity Version
 * 
 * API Version
 * } 
 *
 * @param <T> the general object on JAX-RS layer
 */
public class BasicRestClient<T> extends RestClient<T> implements CheckAlivability
{
	protected AdminRestClient adminClient;
	
	private boolean isAliveOrReachable;
	
	private EntityIdentity entityIdentity;

	private Version entityVersion;

	private String apiVersion;


	/**
	 * Constructs the REST client wrapper with jax rs interface (when no authentication parameters passed)
	 */
	public BasicRestClient(String url, Class<T> clientClass)
	{
		this(url, clientClass, null);
	}
	

	/**
	 * Constructs the REST client as needed
	 */
	public BasicRestClient(String url, Class clientClass, AuthParams authParameters)
	{
		// The admin client is built on the same URL but without auth parameters, so the identity
		// and version lookups below are sent with no JWT filter of their own.
		super(url, clientClass, authParameters);
		adminClient = new AdminRestClient(url);
		// Any failure here is logged and swallowed, so construction always succeeds; the identity
		// and version fields then stay null and isAliveOrReachable stays false.
		try
		{
			this.entityIdentity = adminClient.getEntityIdentity();
			// If this throws, entityIdentity has already been set while entityVersion and
			// apiVersion remain null.
			this.entityVersion = Version.valueOf(adminClient.getEntityVersion());
			this.apiVersion = adminClient.getApiVersion();
			isAliveOrReachable = true;
		}
		catch (ClientErrorException e)
		{
			LOGGER.error("Status code {} for {} on {}", e.getResponse().getStatus(), clientClass, url, e);
		}
		catch (WebApplicationException e)
		{
			LOGGER.warn("Status code of {} for {} on {}", e.getResponse().getStatus(), clientClass, url, e);
		}
		catch (Exception e)
		{
			LOGGER.error("Unable to get basic REST service information for {}", clientClass, e);
		}
		
	}

	/**
	 * Each call makes a live request through the admin client, unlike isAliveOrReachable, which
	 * only reports the outcome at construction.
	 */
	public boolean ping()
	{
		return adminClient.ping();
	}

	public EntityIdentity getEntityIdentity()
	{
		return entityIdentity;
	}

	public Version getEntityVersion()
	{
		return entityVersion;
	}

	public String getApiVersion()
	{
		return apiVersion;
	}
		
	
	/**
	 * Wrapper of the simple alive check on REST interface
	 */
	@Override
	public boolean isAlive()
	{
		return ping();
	}


	/**
	 * Gets the information whether the client was successfully created, which means the service is alive or reachable
	 */
	public boolean isAliveOrReachable()
	{
		return isAliveOrReachable;
	}
}
