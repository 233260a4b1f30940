package com.lorratec.audit.transport.syslog.tls;

/**
 * Key store settings of the TLS syslog transport: the key store holds the private key of this
 * client and the certificate of the authority that signs the server certificate.
 */
public class TlsConfig {

	private final String keyStoreUrl;

	private final String keyStorePassword;

	/**
	 * The password of the private key entry, which may differ from the password of the key store.
	 */
	private final String keyPassword;

	/**
	 * @param keyStoreUrl URL (or file path) of the key store
	 * @param keyStorePassword password of the key store
	 * @param keyPassword password of the private key
	 */
	public TlsConfig(final String keyStoreUrl, final String keyStorePassword, final String keyPassword) {
		this.keyStoreUrl = keyStoreUrl;
		this.keyStorePassword = keyStorePassword;
		this.keyPassword = keyPassword;
	}

	public String getKeyStoreUrl() {
		return keyStoreUrl;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}
}
