package com.lorratec.audit.api.lowlevel;

import com.lorratec.audit.model.atna.AuditMessage;

/**
 * Sends audit messages to the audit repository. A message that cannot be sent is kept locally
 * (reject directory) rather than reported to the caller.
 */
public interface AuditorClient {

	/**
	 * @param message the message to send
	 */
	void audit(AuditMessage message);
}
