/*
 * Checks each incoming request, at authentication priority, for a JWT bearer token. Unless
 * LorratecJWTConfig turns authentication off, it reads the Authorization header and verifies the
 * token's signature with a key built from the shared secret. It then checks issuer, audience and
 * expiry against the same configuration JWTTokenUtils signs with. A missing or malformed header
 * throws NotAuthorizedException, while any failure in the token checks aborts the request with
 * 401.
 */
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
 * JWT filter for authentication on server side for Lorratec internal applications
 * 
 */
@Provider
@JWTAuthentication
@Priority(Priorities.AUTHENTICATION)
public class JWTAuthenticationFilter implements ContainerRequestFilter
{

	private final static Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REST_API);

	/**
	 * Injected per request by JAX-RS and used only to log the caller's remote address.
	 */
	@Context
	private HttpServletRequest servletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException
	{
		// With authentication disabled the request goes through unchecked, leaving only an error
		// log line.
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
				// The header must start with "Bearer " exactly, including case and the space. This
				// path throws, so the exception leaves the filter instead of going through the
				// abort below.
				throw new NotAuthorizedException("Authorization header must be provided");
			}

			// Extract the token from the Authorization header
			final String token = authorizationHeader.substring("Bearer".length()).trim();

			try
			{
				Key key = CryptoUtils.createAesKeyFromBytes(LorratecJWTConfig.getJwtSecret().getBytes());
				// A bad signature or malformed token throws here and ends up in the catch below.
				Jws<Claims> claims = Jwts.parser().setSigningKey(key).parseClaimsJws(token);
				//If the token is valid, then log and proccess the request else reject the request
				if (!LorratecJWTConfig.getJwtIssuer().equalsIgnoreCase(claims.getBody().getIssuer()))
				{
					// The comparison ignores case, and a token with no issuer fails because
					// equalsIgnoreCase(null) is false.
					throw new Exception("JWT Issuer not valid: " + claims.getBody().getIssuer());
				}
				if (!LorratecJWTConfig.getJwtAudience().equalsIgnoreCase(claims.getBody().getAudience()))
				{
					throw new Exception("JWT Audience not valid: " + claims.getBody().getAudience());
				}
				// A token with no expiration claim passes this check.
				if ((claims.getBody().getExpiration() != null) && claims.getBody().getExpiration().before(new Date()))
				{
					throw new Exception("JWT expired: " + claims.getBody().getExpiration());
				}
				// Reaching this line means every check passed, so the filter returns without
				// aborting and the request proceeds.
				JWTTokenUtils.logDebugToken(LOGGER, token, claims);
			}
			catch (Exception e)
			{
				LOGGER.error("Invalid JWT token from {}. {} ", servletRequest.getRemoteAddr(), e.getMessage());
				// Every failure inside the try, including the explicit checks, gives a bare 401
				// with no body. The reason goes only to the log.
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
			}
		}
		else
		{
			LOGGER.error("######## API AUTHENTICATION DISABLED - NOT FOR PRODUCTION ########");
		}
	}
}
