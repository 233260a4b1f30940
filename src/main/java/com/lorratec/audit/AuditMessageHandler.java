/*
 * Callback contract: an implementation receives and processes one audit message per call.
 */
package com.lorratec.audit;

import com.lorratec.audit.model.atna.AuditMessage;

public interface AuditMessageHandler {
	void handleMessage(AuditMessage au) ;
}
