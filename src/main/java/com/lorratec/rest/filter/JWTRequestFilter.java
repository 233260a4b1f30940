/*
 * Client-side filter that RestClient registers when it is given JWT auth params. For each outgoing
 * request it signs a fresh token for the user and adds it as a "Bearer " Authorization header, the
 * form JWTAuthenticationFilter accepts. The issuer passed in is only logged, because the token's
 * issuer comes from LorratecJWTConfig.
 */
package com.lorratec.rest.filter;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.rest.auth.JWTTokenUtils;

import java.io.IOException;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

import org.slf4j.Logger;

/**
 * JWT request filter 
 * 
 */
public class JWTRequestFilter implements ClientRequestFilter
{

	protected static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REST_API);

	private String user;

	private String issuer;

	/**
	 * This value is used only for the debug log; the real token lifetime comes from
	 * LorratecJWTConfig.getJwtExpiry().
	 */
	private int expiry = 15; // default 15 minutes

	public JWTRequestFilter(String user, String issuer)
	{
		this.user = user;
		this.issuer = issuer;

	}

	public void filter(ClientRequestContext clientRequestContext) throws IOException
	{
		// A new token is built on every call, so each request carries a current issued-at time and
		// expiry.
		final String token = JWTTokenUtils.createHeaderJwtToken(user);
		clientRequestContext.getHeaders().add("Authorization", "Bearer " + token);
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("JWT Issuer: {}", issuer);
			LOGGER.debug("JWT Subject: {}", user);
			LOGGER.debug("JWT Expiry duration (in minutes): {}", expiry);

		}
	}
}
