/*
 * Builds a complete RFC 5424 syslog line as bytes in one call, with a fixed PRI of 85, the current
 * time, the configured hostname, application name and message id, the process id from ProcessUtils
 * and nil structured data. A null payload yields an empty array.
 */
package com.lorratec.audit.transport.syslog;

import com.lorratec.core.utils.ProcessUtils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class RFC5424MessageSimpleEncoder {

	private static final String UTF_8_BOM = "\uFEFF";

	private static final int TRANSPORT_DEFAULT_PRIORITY = 85; // authpriv (10) * 8 + notice (5)

	private String systemHostName;

	private String applicationName;

	private String messageId;

	public RFC5424MessageSimpleEncoder(String hostname, String applicationName, String messageId) {
		this.systemHostName = hostname;
		this.applicationName = applicationName;
		this.messageId = messageId;
	}

	public byte[] getEncodedMessage(String payload) {
		if (payload == null) {
			return new byte[0];
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(TRANSPORT_DEFAULT_PRIORITY);
		sb.append(">");

		sb.append(Character.toString('1'));
		sb.append(Character.toString(' '));

		String ts = ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		sb.append(ts);
		sb.append(Character.toString(' '));

		sb.append(systemHostName);
		sb.append(Character.toString(' '));

		sb.append(applicationName);
		sb.append(Character.toString(' '));

		sb.append(ProcessUtils.getPID());
		sb.append(Character.toString(' '));

		sb.append(messageId);
		sb.append(Character.toString(' '));

		sb.append("-");
		sb.append(Character.toString(' '));

		// The byte order mark before the payload marks the MSG part as UTF-8 under RFC 5424.
		sb.append(UTF_8_BOM);
		// The round trip through the charset replaces any character it cannot encode.
		byte[] bytes = payload.getBytes(RFC5424Util.DEFAULT_CHARSET);
		sb.append(new String(bytes, RFC5424Util.DEFAULT_CHARSET));

		// trim() drops leading and trailing characters up to U+0020, such as a trailing newline in
		// the payload; the BOM lies above that range and stays.
		return sb.toString().trim().getBytes(RFC5424Util.DEFAULT_CHARSET);
	}

}
