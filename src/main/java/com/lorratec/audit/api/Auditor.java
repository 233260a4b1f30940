/*
 * Builds ATNA audit messages from an AuditorBuilder and sends them through a client obtained from
 * a configuration held in a static field and shared by all callers. init must run first. Until
 * then, or while the configuration has auditing disabled, audit still builds each message but then
 * discards it. createAuditMessage is public, so a message can be built without being sent.
 */
package com.lorratec.audit.api;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.builder.ActiveParticipantBuilder;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.api.builder.ParticipantObjectBuilder;
import com.lorratec.audit.api.lowlevel.AuditorClient;
import com.lorratec.audit.api.lowlevel.AuditorClientFactory;
import com.lorratec.audit.config.AuditClientConfig;
import com.lorratec.audit.model.atna.AuditMessage;
import com.lorratec.audit.model.atna.AuditMessageBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;

public class Auditor {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT);

    private static AuditClientConfig auditClientConfig;

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private Auditor() {
    }

    /**
     * This method must be called to define the configuration of the Audit Client
     *
     * @param clientConfig
     */
    public static void init(AuditClientConfig clientConfig) {
        auditClientConfig = clientConfig;
    }

    /**
     * This method logs an event into the Audit Trail
     *
     * @param auditorBuilder
     */
    public static void audit(AuditorBuilder auditorBuilder) {

        // Only AuditException is caught, and it is logged rather than rethrown; other exceptions
        // from building or sending reach the caller.
        try {
            AuditMessage auditMessage = createAuditMessage(auditorBuilder);
            logAuditEvent(auditMessage);
        } catch (AuditException e) {
            LOGGER.error("Impossible to audit this event", e);
        }
    }

    public static AuditMessage createAuditMessage(AuditorBuilder auditorBuilder) throws AuditException {
        AuditMessageBuilder builder = new AuditMessageBuilder();
        // The event id must be set, since getValue is called on it without a check; a missing
        // event type becomes an empty list rather than a list holding null.
        builder.addEventIdentification(auditorBuilder.getOutcome(),
                auditorBuilder.getEventActionEnum(),
                auditorBuilder.getEventIdEnum().getValue(),
                auditorBuilder.getEventTypeEnum() == null ? Collections.emptyList() : Collections.singletonList(auditorBuilder.getEventTypeEnum()),
                null);
        // A missing source type likewise becomes an empty list.
        builder.adddAuditSource(null,
                auditorBuilder.getEntityId(),
                auditorBuilder.getAuditorSourceType() == null ? Collections.emptyList() : Collections.singletonList(auditorBuilder.getAuditorSourceType()));
        for (ActiveParticipantBuilder activeParticipantBuilder : auditorBuilder.getActiveParticipantBuilders()) {
            builder.addActiveParticipant(  activeParticipantBuilder.getParticipantId(),
                    activeParticipantBuilder.getParticipantSecondId(),
                    activeParticipantBuilder.getUserName(),
                    activeParticipantBuilder.isSource(),
                    activeParticipantBuilder.getIpAddress(),
                    activeParticipantBuilder.getNetworkAccessPointTypeEnum(),
                    Collections.singletonList(activeParticipantBuilder.getRoleIdEnum()),
                    activeParticipantBuilder.getMediaType() == null ? null : activeParticipantBuilder.getMediaType().getValue());
        }

        // Participant objects are added in the builder's order, with the fourth and fifth
        // arguments passed as null for every object.
        for (ParticipantObjectBuilder participantObjectBuilder : auditorBuilder.getParticipantObjectBuilders()) {
            builder.addParticipantObject(participantObjectBuilder.getObjectId(),
                    participantObjectBuilder.getParticipantObjectTypeEnum(),
                    participantObjectBuilder.getParticipantObjectTypeRoleEnum(),
                    null,
                    null,
                    participantObjectBuilder.getParticipantObjectIdTypeEnum(),
                    participantObjectBuilder.getObjectName(),
                    participantObjectBuilder.getQuery(),
                    Arrays.asList(participantObjectBuilder.getObjectDetail()),
                    participantObjectBuilder.getDicomObjectDescription()
            );
        }
        return builder.build();
    }

    private static void logAuditEvent(AuditMessage message) {
        if (auditClientConfig == null || !auditClientConfig.isAuditEnabled()) {
            return;
        }
        // A client is requested from the factory on every send, using the current configuration.
        AuditorClient client = AuditorClientFactory.getAuditor(auditClientConfig);
        client.audit(message);
    }

}
