package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of the identifier of a participant object (e.g. patient id, study UID).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParticipantObjectIDTypeCode")
public class ParticipantObjectIDTypeCode extends CodedValueType {
}
