package com.lorratec.audit.model.atna;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The DICOM audit message (PS3.15 A.5, IHE ATNA): the event, the participants, the source of the
 * audit and the objects concerned.
 *
 * <pre>
 * &lt;element name="AuditMessage"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="EventIdentification" type="EventIdentificationContents"/&gt;
 *     &lt;element name="ActiveParticipant" type="ActiveParticipantContents" maxOccurs="unbounded"/&gt;
 *     &lt;element name="AuditSourceIdentification" type="AuditSourceIdentificationContents"/&gt;
 *     &lt;element name="ParticipantObjectIdentification" type="ParticipantObjectIdentificationContents" minOccurs="0" maxOccurs="unbounded"/&gt;
 *   &lt;/sequence&gt;
 * &lt;/element&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "eventIdentification",
        "activeParticipant",
        "auditSourceIdentification",
        "participantObjectIdentification"
})
@XmlRootElement(name = "AuditMessage")
public class AuditMessage {

    // A null value is not rejected on marshal, so the element is just omitted.
    @XmlElement(name = "EventIdentification", required = true)
    protected EventIdentificationContents eventIdentification;
    // The schema requires at least one participant, but an empty list still marshals, with no
    // participant elements.
    @XmlElement(name = "ActiveParticipant", required = true)
    protected List<ActiveParticipantContents> activeParticipant;
    @XmlElement(name = "AuditSourceIdentification", required = true)
    protected AuditSourceIdentificationContents auditSourceIdentification;
    // Optional: zero or more objects.
    @XmlElement(name = "ParticipantObjectIdentification")
    protected List<ParticipantObjectIdentificationContents> participantObjectIdentification;

    public EventIdentificationContents getEventIdentification() {
        return eventIdentification;
    }

    public void setEventIdentification(EventIdentificationContents value) {
        this.eventIdentification = value;
    }

    /**
     * @return the live list of active participants, created on first access.
     */
    public List<ActiveParticipantContents> getActiveParticipant() {
        // There is no setter. Participants are added through this live list, which is created on
        // first access.
        if (activeParticipant == null) {
            activeParticipant = new ArrayList<>();
        }
        return this.activeParticipant;
    }

    public AuditSourceIdentificationContents getAuditSourceIdentification() {
        return auditSourceIdentification;
    }

    public void setAuditSourceIdentification(AuditSourceIdentificationContents value) {
        this.auditSourceIdentification = value;
    }

    /**
     * @return the live list of participant objects, created on first access.
     */
    public List<ParticipantObjectIdentificationContents> getParticipantObjectIdentification() {
        // Same lazy creation as the participant list. An untouched list writes no element.
        if (participantObjectIdentification == null) {
            participantObjectIdentification = new ArrayList<>();
        }
        return this.participantObjectIdentification;
    }

}
