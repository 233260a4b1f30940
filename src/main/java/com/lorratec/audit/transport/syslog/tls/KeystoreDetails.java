package com.lorratec.audit.transport.syslog.tls;

/**
 * Where to find a key or a certificate: a key store (URL or file path), its password, the alias
 * of the entry and, for a private key, the key password.
 */
public class KeystoreDetails {

	private final String keystoreUrl;

	private final String keystorePassword;

	private final String alias;

	private final String keyPassword;

	/**
	 * Details of a certificate entry (trust store).
	 */
	public KeystoreDetails(final String keystoreUrl, final String keystorePassword, final String alias) {
		// Trust store entries need no key password; the getter then gives the store password.
		this(keystoreUrl, keystorePassword, alias, null);
	}

	/**
	 * Details of a private key entry.
	 */
	public KeystoreDetails(final String keystoreUrl, final String keystorePassword, final String alias,
			final String keyPassword) {
		this.keystoreUrl = keystoreUrl;
		this.keystorePassword = keystorePassword;
		this.alias = alias;
		this.keyPassword = keyPassword;
	}

	public String getKeystoreUrl() {
		return keystoreUrl;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * @return the key password, or the key store password when none is given.
	 */
	public String getKeyPassword() {
		// With no key password given, e.g. a store and key both locked by the same password, the
		// store password is used for the key.
		return keyPassword != null ? keyPassword : keystorePassword;
	}
}
