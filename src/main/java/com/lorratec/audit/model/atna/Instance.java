/*
 * JAXB root element Instance whose only content is the UID attribute, read and written through
 * getUID and setUID.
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Instance")
public class Instance {
    /**
     * The field is named uid but appears in XML as the UID attribute; as an xs:token,
     * CollapsedStringAdapter collapses its whitespace when it is read.
     */
    @XmlAttribute(name = "UID", required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String uid;

    public String getUID() {
        return uid;
    }

    public void setUID(String value) {
        this.uid = value;
    }

}
