/*
 * JAXB root element MPPS carrying a single required UID attribute, with the same shape as
 * Instance.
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
@XmlRootElement(name = "MPPS")
public class MPPS {

    /**
     * The XML name comes from the annotation rather than the field, so the attribute is UID; on
     * unmarshal CollapsedStringAdapter trims it and joins runs of whitespace to fit the token
     * type.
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
