package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Kind of the media (CD, DVD...) of an active participant.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaType")
public class MediaType extends CodedValueType {
}
