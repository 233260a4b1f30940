package com.lorratec.audit.config;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.transport.syslog.tls.TlsConfig;
import com.lorratec.core.EntityIdentity;

/**
 * Builds the {@link AuditClientConfig} of a program from its settings, which each program gives
 * by implementing the getters. The TLS key store of the SYSLOG_TLS type is read from the system
 * properties "audit.tls.keystore.url", "audit.tls.keystore.password" and "audit.tls.key.password".
 */
public abstract class AuditClientConfigHelper {

	private static final String PROP_KEYSTORE_URL = "audit.tls.keystore.url";

	private static final String PROP_KEYSTORE_PASSWORD = "audit.tls.keystore.password";

	private static final String PROP_KEY_PASSWORD = "audit.tls.key.password";

	protected abstract AuditorTypeEnum getAuditType() throws AuditException;

	protected abstract Boolean isAuditEnabled() throws AuditException;

	protected abstract int getAuditServerPort() throws AuditException;

	protected abstract String getAuditServerHost() throws AuditException;

	protected abstract String getAuditServerUrl() throws AuditException;

	protected abstract String getAuditRejectDir() throws AuditException;

	protected abstract EntityIdentity getEntityIdentity() throws AuditException;

	/**
	 * @return the audit configuration read from the settings
	 * @throws AuditException when auditing is on and the settings of its type are missing
	 */
	public AuditClientConfig getAuditConfig() throws AuditException {
		// A null from isAuditEnabled counts as disabled.
		final boolean enabled = Boolean.TRUE.equals(isAuditEnabled());
		// The type is read even when auditing is off and may then be null.
		final AuditorTypeEnum type = getAuditType();
		if (enabled) {
			if (type == null) {
				throw new AuditException("No audit type configured");
			}
			if (type == AuditorTypeEnum.REST && isBlank(getAuditServerUrl())) {
				throw new AuditException("No audit server URL configured");
			}
			// Every non-REST type, SYSLOG_TLS included, needs a host and a port above zero.
			if (type != AuditorTypeEnum.REST && (isBlank(getAuditServerHost()) || getAuditServerPort() <= 0)) {
				throw new AuditException("No syslog audit server host and port configured");
			}
		}
		TlsConfig tlsConfig = null;
		// The TLS settings are read from system properties even when auditing is off. Only the key
		// store URL is required, and only when auditing is on. The passwords may be null.
		if (type == AuditorTypeEnum.SYSLOG_TLS) {
			tlsConfig = new TlsConfig(System.getProperty(PROP_KEYSTORE_URL), System.getProperty(PROP_KEYSTORE_PASSWORD),
					System.getProperty(PROP_KEY_PASSWORD));
			if (enabled && isBlank(tlsConfig.getKeyStoreUrl())) {
				throw new AuditException("No key store configured for the TLS syslog audit (" + PROP_KEYSTORE_URL + ")");
			}
		}
		// The settings are read again here rather than reused from the checks above, so the
		// getters are expected to return the same value on each call.
		return new AuditClientConfig(enabled, type, getAuditServerUrl(), getAuditServerHost(), getAuditServerPort(),
				getAuditRejectDir(), getEntityIdentity(), tlsConfig);
	}

	/**
	 * Blank means null, empty or whitespace only, as in "  ".
	 */
	private static boolean isBlank(final String text) {
		return text == null || text.trim().isEmpty();
	}
}
