/*
 * Holds one detail of a participant object as a type and a raw byte value, which JAXB writes as
 * two required attributes of a standalone ParticipantObjectDetail element, reading and writing the
 * fields directly.
 */
package com.lorratec.audit.model.atna;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A type/value pair describing a participant object; the value is written in base64.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "ParticipantObjectDetail")
public class ParticipantObjectDetail {

    /**
     * On unmarshalling the adapter trims and collapses whitespace, so " a  b " is read as "a b".
     */
    @XmlAttribute(name = "type", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String type;

    @XmlAttribute(name = "value", required = true)
    protected byte[] value;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    /**
     * Returns the stored array itself, so changing its bytes changes what is later marshalled.
     */
    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

}
