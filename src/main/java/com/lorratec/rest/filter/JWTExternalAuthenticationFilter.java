package com.lorratec.rest.filter;

import com.lorratec.core.crypto.CryptoUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.rest.auth.JWTTokenUtils;
import com.lorratec.rest.auth.LorratecJWTConfig;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.security.Key;
import java.util.Date;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;

/**
 * JWT filter for authentication on server side for external applications
 * 
 */
@Provider
@JWTExternalAuthentication
@Priority(Priorities.AUTHENTICATION)
public class JWTExternalAuthenticationFilter implements ContainerRequestFilter
{

	private final static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REST_API);

	@Context
	private HttpServletRequest servletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException
	{
		if (!LorratecJWTConfig.isAuthDisabled())
		{
			// Get the Authorization header from the request and remove "Bearer" string.
			final String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("authorizationHeader from {}", servletRequest.getRemoteAddr());
			}
			// Check if the header is present and formatted correctly
			if (authorizationHeader == null || !authorizationHeader.startsWith("Bearer "))
			{
				LOGGER.error("Invalid authorizationHeader from {}", servletRequest.getRemoteAddr());
				throw new NotAuthorizedException("Authorization header must be provided");
			}

			// Extract the token from the Authorization header
			final String token = authorizationHeader.substring("Bearer".length()).trim();

			try
			{
				// Tokens here are verified with the external secret, so tokens signed by
				// createHeaderJwtToken with the internal secret do not pass unless the two secrets
				// are equal.
				Key key = CryptoUtils.createAesKeyFromBytes(LorratecJWTConfig.getJwtExternalSecret().getBytes());
				Jws<Claims> claims = Jwts.parser().setSigningKey(key).parseClaimsJws(token);

				//If the token is valid, then log and proccess the request else reject the request
				//Currently no checking of the JWT issuer just the audience and expiration				
				if (!LorratecJWTConfig.getJwtAudience().equalsIgnoreCase(claims.getBody().getAudience()))
				{
					throw new Exception("JWT external Audience not valid: " + claims.getBody().getAudience());
				}
				// A token with no expiration claim is accepted here.
				if ((claims.getBody().getExpiration() != null) && claims.getBody().getExpiration().before(new Date()))
				{
					throw new Exception("JWT external expired: " + claims.getBody().getExpiration());
				}
				JWTTokenUtils.logDebugToken(LOGGER, token, claims);
			}
			catch (Exception e)
			{
				LOGGER.error("Invalid external JWT token from {}. {} ", servletRequest.getRemoteAddr(), e.getMessage());
				// The response is a bare 401 with no body; the reason appears only in the server
				// log.
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
			}
		}
		else
		{
			LOGGER.error("######## API AUTHENTICATION DISABLED - NOT FOR PRODUCTION ########");
		}
	}
}
