package com.lorratec.audit.config;

/**
 * How the audit messages are sent.
 */
public enum AuditorTypeEnum {
	/** Posted as XML to the audit REST service ({@code <url>/audit}). */
	REST,
	/** Sent to a syslog server (RFC 5424 over TCP). */
	SYSLOG,
	/** Sent to a syslog server over TLS. */
	SYSLOG_TLS
}
