package com.lorratec.audit.api.lowlevel;

import com.lorratec.audit.AuditServiceClientRest;
import com.lorratec.audit.config.AuditClientConfig;
import com.lorratec.audit.config.AuditConstants;
import com.lorratec.audit.log.AuditLoggerCategories;
import com.lorratec.audit.model.atna.AuditMessageBuilder;
import com.lorratec.audit.transport.syslog.SyslogClient;
import com.lorratec.audit.util.AuditFailureHandler;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Gives the {@link AuditorClient} of an audit configuration. One client is kept per configuration,
 * since the REST client runs a task that resends the rejected messages.
 */
public final class AuditorClientFactory {

	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT,
			AuditLoggerCategories.SERVICE);

	private static final Map<AuditClientConfig, AuditorClient> CLIENTS = new ConcurrentHashMap<>();

	private AuditorClientFactory() {
	}

	/**
	 * @param config the audit configuration
	 * @return the client sending the messages as the configuration tells
	 */
	public static AuditorClient getAuditor(final AuditClientConfig config) {
		// The map is keyed by AuditClientConfig, which does not override equals, so each config
		// instance gets its own client. If createAuditor throws, nothing is stored and the next
		// call tries again.
		return CLIENTS.computeIfAbsent(config, AuditorClientFactory::createAuditor);
	}

	private static AuditorClient createAuditor(final AuditClientConfig config) {
		// A null auditor type makes this switch throw a NullPointerException.
		switch (config.getAuditorType()) {
			case REST:
				final AuditServiceClientRest restClient = new AuditServiceClientRest(config.getServerUrl(),
						config.getRejectDir());
				// REST failures are logged and not rethrown, so an audit never breaks the audited
				// operation.
				return message -> {
					try {
						restClient.audit(message);
					} catch (final RuntimeException e) {
						LOGGER.error("Failed to send audit message to {}", config.getServerUrl(), e);
					}
				};
			case SYSLOG:
			case SYSLOG_TLS:
				return message -> sendToSyslog(config, message);
			default:
				throw new IllegalArgumentException("Unsupported audit type " + config.getAuditorType());
		}
	}

	/**
	 * A syslog client is made per message: the plain TCP client closes its connection pool after
	 * each message.
	 */
	private static void sendToSyslog(final AuditClientConfig config,
			final com.lorratec.audit.model.atna.AuditMessage message) {
		// This string is used only to describe the destination to the failure handler. No
		// connection is made to it.
		final String destination = "syslog://" + config.getServerHost() + ":" + config.getServerPort();
		try {
			final SyslogClient client = new SyslogClient(AuditConstants.SYSLOG_APPLICATION_NAME, config.getServerHost(),
					config.getServerPort(), config.getTlsConfig());
			client.sendMessage(AuditMessageBuilder.toXml(message, false, StandardCharsets.UTF_8.name()));
		} catch (final IOException | RuntimeException e) {
			AuditFailureHandler.failedToLogAuditEvent(config.getRejectDir(), message, destination, e);
		}
	}
}
