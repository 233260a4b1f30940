package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Role of an active participant in the audited event.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RoleIDCode")
public class RoleIDCode extends CodedValueType {
}
