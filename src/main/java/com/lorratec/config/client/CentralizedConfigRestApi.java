package com.lorratec.config.client;

import com.lorratec.config.model.Property;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * REST resource of the central configuration service.
 */
@Path("/properties")
public interface CentralizedConfigRestApi {

	/**
	 * @param name the name of the property
	 * @param scope the identity (text form) of the entity or site asking
	 * @param version the version of the program asking
	 * @return the property; the service answers 404 when it has none for this scope
	 */
	@GET
	@Path("/{name}")
	@Produces(MediaType.APPLICATION_JSON)
	Property getProperty(@PathParam("name") String name, @QueryParam("scope") String scope,
			@QueryParam("version") String version);
}
