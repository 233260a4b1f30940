package com.lorratec.rest.auth;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings of the JWT authentication of the REST services, read from the system properties:
 * <ul>
 * <li>rest.jwt.disabled: true switches the authentication off (tests only)</li>
 * <li>rest.jwt.issuer, rest.jwt.audience: issuer and audience of the tokens (default "lorratec")</li>
 * <li>rest.jwt.expiry: life of the tokens in minutes (default 15)</li>
 * <li>rest.jwt.secret: secret signing the tokens of the suite's own programs</li>
 * <li>rest.jwt.external.secret: secret signing the tokens of outside programs</li>
 * </ul>
 */
public final class LorratecJWTConfig {

	private static final String PROP_DISABLED = "rest.jwt.disabled";

	private static final String PROP_ISSUER = "rest.jwt.issuer";

	private static final String PROP_AUDIENCE = "rest.jwt.audience";

	private static final String PROP_EXPIRY = "rest.jwt.expiry";

	private static final String PROP_SECRET = "rest.jwt.secret";

	private static final String PROP_EXTERNAL_SECRET = "rest.jwt.external.secret";

	private static final String DEFAULT_ISSUER = "lorratec";

	private static final String DEFAULT_AUDIENCE = "lorratec";

	private static final long DEFAULT_EXPIRY_MINUTES = 15L;

	private LorratecJWTConfig() {
	}

	public static boolean isAuthDisabled() {
		// Only "true", in any case, switches the authentication off; unset or any other text
		// leaves it on.
		return Boolean.parseBoolean(System.getProperty(PROP_DISABLED));
	}

	public static String getJwtIssuer() {
		// The default applies only when the property is unset; an empty value is returned as it
		// is.
		return System.getProperty(PROP_ISSUER, DEFAULT_ISSUER);
	}

	public static String getJwtAudience() {
		return System.getProperty(PROP_AUDIENCE, DEFAULT_AUDIENCE);
	}

	/**
	 * @return the life of a token in minutes.
	 */
	public static long getJwtExpiry() {
		final String value = System.getProperty(PROP_EXPIRY);
		// Unset or blank falls back to 15 minutes.
		if (StringUtils.isBlank(value)) {
			return DEFAULT_EXPIRY_MINUTES;
		}
		try {
			// " 30 " gives 30; "30m" does not parse and gives 15.
			return Long.parseLong(value.trim());
		} catch (final NumberFormatException e) {
			return DEFAULT_EXPIRY_MINUTES;
		}
	}

	/**
	 * @return the secret of the internal tokens
	 * @throws IllegalStateException when it is not set
	 */
	public static String getJwtSecret() {
		return required(PROP_SECRET);
	}

	/**
	 * @return the secret of the tokens of outside programs
	 * @throws IllegalStateException when it is not set
	 */
	public static String getJwtExternalSecret() {
		return required(PROP_EXTERNAL_SECRET);
	}

	private static String required(final String property) {
		// Read on each call, so a property set later is seen at the next call.
		final String value = System.getProperty(property);
		// Unset or empty throws; a value of only spaces is returned as it is.
		if (StringUtils.isEmpty(value)) {
			throw new IllegalStateException("The JWT setting " + property + " is not set");
		}
		return value;
	}
}
