package com.lorratec.audit.config;

import com.lorratec.audit.transport.syslog.tls.TlsConfig;
import com.lorratec.core.EntityIdentity;

/**
 * Configuration of the audit client: whether auditing is on, how and where messages are sent,
 * and where the messages that could not be sent are kept.
 */
public class AuditClientConfig {

	private final boolean auditEnabled;

	private final AuditorTypeEnum auditorType;

	private final String serverUrl;

	private final String serverHost;

	/**
	 * The helper rejects a value of zero or below only when auditing is on.
	 */
	private final int serverPort;

	private final String rejectDir;

	private final EntityIdentity entityIdentity;

	private final TlsConfig tlsConfig;

	/**
	 * Nothing is checked here. A disabled config may hold a null type, a blank host or a zero
	 * port, and the helper validates only enabled configs.
	 */
	public AuditClientConfig(final boolean auditEnabled, final AuditorTypeEnum auditorType, final String serverUrl,
			final String serverHost, final int serverPort, final String rejectDir, final EntityIdentity entityIdentity,
			final TlsConfig tlsConfig) {
		this.auditEnabled = auditEnabled;
		this.auditorType = auditorType;
		this.serverUrl = serverUrl;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.rejectDir = rejectDir;
		this.entityIdentity = entityIdentity;
		this.tlsConfig = tlsConfig;
	}

	public boolean isAuditEnabled() {
		return auditEnabled;
	}

	public AuditorTypeEnum getAuditorType() {
		return auditorType;
	}

	/**
	 * @return the URL of the audit REST service (REST type).
	 */
	public String getServerUrl() {
		return serverUrl;
	}

	/**
	 * @return the host of the syslog server (syslog types).
	 */
	public String getServerHost() {
		return serverHost;
	}

	/**
	 * @return the port of the syslog server (syslog types).
	 */
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * Used by every type to keep the messages that could not be sent.
	 */
	public String getRejectDir() {
		return rejectDir;
	}

	/**
	 * @return the identity of the audited entity, or null.
	 */
	public EntityIdentity getEntityIdentity() {
		return entityIdentity;
	}

	/**
	 * @return the TLS settings (SYSLOG_TLS type), or null.
	 */
	public TlsConfig getTlsConfig() {
		return tlsConfig;
	}
}
