package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Refines the kind of the audited event.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventTypeCode")
public class EventTypeCode extends CodedValueType {
}
