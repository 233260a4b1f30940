package com.lorratec.rest.auth;

/**
 * Parameters of the JWT authentication of a REST client: each request carries a token signed for
 * this subject (user).
 */
public class JWTAuthParams implements AuthParams {

	private final String subject;

	private final String issuer;

	/**
	 * @param subject the user the tokens are made for
	 * @param issuer the issuer named in the logs of the requests
	 */
	public JWTAuthParams(final String subject, final String issuer) {
		// Neither value is checked for null; both are fixed once built.
		this.subject = subject;
		this.issuer = issuer;
	}

	public String getSubject() {
		return subject;
	}

	public String getIssuer() {
		return issuer;
	}
}
