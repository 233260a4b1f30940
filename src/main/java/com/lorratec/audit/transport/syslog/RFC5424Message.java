package com.lorratec.audit.transport.syslog;

import com.lorratec.core.utils.ProcessUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DefaultByteBufHolder;
import io.netty.buffer.Unpooled;

import java.time.ZonedDateTime;

/**
 * A syslog message of RFC 5424 (without structured data); the payload is the content of the
 * holder.
 */
public class RFC5424Message extends DefaultByteBufHolder {

	/** Value of a header field without value. */
	public static final String NIL_VALUE = "-";

	/**
	 * Facilities in the order of their codes (KERN = 0 ... LOCAL7 = 23).
	 */
	public enum Facility {
		/**
		 * The ordinal is the facility code (LOCAL0 = 16), so entries must never be reordered or
		 * inserted; with NOTICE (5) the priority value is 16 * 8 + 5 = 133.
		 */
		KERN, USER, MAIL, DAEMON, AUTH, SYSLOG, LPR, NEWS, UUCP, CRON, AUTHPRIV, FTP, NTP, AUDIT, ALERT, CLOCK,
		LOCAL0, LOCAL1, LOCAL2, LOCAL3, LOCAL4, LOCAL5, LOCAL6, LOCAL7
	}

	/**
	 * Severities in the order of their codes (EMERGENCY = 0 ... DEBUG = 7).
	 */
	public enum Severity {
		/**
		 * The ordinal is the severity code; the order must not change.
		 */
		EMERGENCY, ALERT, CRITICAL, ERROR, WARNING, NOTICE, INFORMATIONAL, DEBUG
	}

	private final Facility facility;

	private final Severity severity;

	private final ZonedDateTime timestamp;

	private final String hostname;

	private final String applicationName;

	private final String processId;

	private final String messageId;

	private RFC5424Message(final Builder builder, final ByteBuf payload) {
		super(payload);
		this.facility = builder.facility;
		this.severity = builder.severity;
		// The time is not replaced by the nil value, so it is null when the builder was given
		// null.
		this.timestamp = builder.timestamp;
		// A null or empty header field becomes "-", so these four getters never give null or an
		// empty text.
		this.hostname = orNil(builder.hostname);
		this.applicationName = orNil(builder.applicationName);
		this.processId = orNil(builder.processId);
		this.messageId = orNil(builder.messageId);
	}

	private static String orNil(final String value) {
		return value == null || value.isEmpty() ? NIL_VALUE : value;
	}

	public Facility getFacility() {
		return facility;
	}

	public Severity getSeverity() {
		return severity;
	}

	/**
	 * @return the time of the message, or null when the message has none.
	 */
	public ZonedDateTime getTimestamp() {
		return timestamp;
	}

	public String getHostname() {
		return hostname;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getProcessId() {
		return processId;
	}

	public String getMessageId() {
		return messageId;
	}

	/**
	 * Builds a message; the time is now, the process id this process and the facility and severity
	 * USER/NOTICE unless set.
	 */
	public static final class Builder {
		private Facility facility = Facility.USER;
		private Severity severity = Severity.NOTICE;
		/**
		 * The time is taken when the builder is created, not when build is called.
		 */
		private ZonedDateTime timestamp = ZonedDateTime.now();
		private String hostname;
		private String applicationName;
		private String processId = ProcessUtils.getPID();
		private String messageId;
		/**
		 * The message holds the given buffer itself, and releasing the message releases it, so it
		 * must not also be released apart.
		 */
		private ByteBuf payload = Unpooled.EMPTY_BUFFER;

		private Builder() {
		}

		public static Builder create() {
			return new Builder();
		}

		public Builder facility(final Facility value) {
			this.facility = value;
			return this;
		}

		public Builder severity(final Severity value) {
			this.severity = value;
			return this;
		}

		public Builder timestamp(final ZonedDateTime value) {
			this.timestamp = value;
			return this;
		}

		public Builder hostname(final String value) {
			this.hostname = value;
			return this;
		}

		public Builder applicationName(final String value) {
			this.applicationName = value;
			return this;
		}

		public Builder processId(final String value) {
			this.processId = value;
			return this;
		}

		public Builder messageId(final String value) {
			this.messageId = value;
			return this;
		}

		/**
		 * @param value the text of the message, written in UTF-8
		 */
		public Builder payload(final String value) {
			// The text is copied into a new buffer, so later changes to the caller's data do not
			// reach the message.
			this.payload = Unpooled.copiedBuffer(value, RFC5424Util.DEFAULT_CHARSET);
			return this;
		}

		public Builder payload(final ByteBuf value) {
			this.payload = value;
			return this;
		}

		public RFC5424Message build() {
			// Building twice from one builder gives two messages holding the same buffer.
			return new RFC5424Message(this, payload);
		}
	}
}
