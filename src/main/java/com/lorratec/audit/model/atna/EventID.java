package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies the audited event (e.g. 110100 of DCM: Application Activity).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventID")
public class EventID extends CodedValueType {
}
