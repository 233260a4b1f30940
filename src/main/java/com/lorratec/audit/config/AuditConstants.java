package com.lorratec.audit.config;

import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the audit client.
 */
public final class AuditConstants {

	/**
	 * Initialisation vector (16 bytes) of the AES encryption of the audit messages kept locally
	 * when they could not be sent.
	 */
	public static final byte[] AES_IV = "lorratec-auditiv".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Application name given in the syslog messages.
	 */
	public static final String SYSLOG_APPLICATION_NAME = "TM";

	/**
	 * Holds constants only and is never instantiated.
	 */
	private AuditConstants() {
	}
}
