package com.lorratec.rest.auth;

import com.lorratec.core.crypto.CryptoUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.time.Duration;
import java.util.Date;

import org.slf4j.Logger;

public class JWTTokenUtils
{
	private JWTTokenUtils()
	{
		// private constructor
	}
	
	/**
	 * Create JWT token for internal application
	 */
	public static String createHeaderJwtToken(String user)
	{
		// The issuer, audience, expiry and secret come from LorratecJWTConfig, so the token is
		// accepted only by a server that reads the same configuration.
		final String token = Jwts.builder()
							.setSubject(user)
							.setIssuer(LorratecJWTConfig.getJwtIssuer())
							.setIssuedAt(new Date())
							.setAudience(LorratecJWTConfig.getJwtAudience())
							.setExpiration(Date.from(new Date().toInstant().plus(Duration.ofMinutes(LorratecJWTConfig.getJwtExpiry()))))
							.signWith(SignatureAlgorithm.HS512, CryptoUtils.createAesKeyFromBytes(LorratecJWTConfig.getJwtSecret().getBytes()))
							.compact();
		
		return token;
	}
	
	/**
	 * The token parameter is not used; nothing is logged when the claim is null or debug logging
	 * is off.
	 */
	public static void logDebugToken(Logger logger, String token, Jws<Claims> claim)
	{
		if ((claim != null) && logger.isDebugEnabled())
		{
			logger.debug("JWT Claim Signature : {}", claim.getSignature());
			logger.debug("JWT Claim Header : {}", claim.getHeader());
			logger.debug("JWT Issuer : {}", claim.getBody().getIssuer());
			logger.debug("JWT Expiry : {}", claim.getBody().getExpiration());
			logger.debug("JWT Subject : {}", claim.getBody().getSubject());
		}
	}


}
