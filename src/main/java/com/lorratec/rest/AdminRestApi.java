package com.lorratec.rest;

import com.lorratec.core.EntityIdentity;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Administration resource that every REST service of the suite serves under {@code /admin}.
 */
@Path("/admin")
public interface AdminRestApi {

	/**
	 * @return the identity of the entity serving the service.
	 */
	@GET
	@Path("/identity")
	@Produces(MediaType.APPLICATION_JSON)
	EntityIdentity getEntityIdentity();

	/**
	 * @return the version of the entity, e.g. "7.3.12".
	 */
	@GET
	@Path("/version")
	@Produces(MediaType.TEXT_PLAIN)
	String getEntityVersion();

	/**
	 * @return the version of the REST interface.
	 */
	@GET
	@Path("/apiversion")
	@Produces(MediaType.TEXT_PLAIN)
	String getApiVersion();

	/**
	 * Answers when the service is alive.
	 */
	@GET
	@Path("/ping")
	@Produces(MediaType.TEXT_PLAIN)
	String ping();
}
