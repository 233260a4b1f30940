/*
 * Maps one participant object of an audit message to XML through JAXB field access. The ID type
 * code, an optional name or query, and any number of details and DICOM descriptions are written as
 * child elements in propOrder order. The ID, type code, role, life cycle and sensitivity are
 * written as attributes. Single values go in through setters, and repeated ones through the lists
 * returned by the two list getters.
 */
package com.lorratec.audit.model.atna;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An object (patient, study, query, task...) concerned by the audited event.
 *
 * <pre>
 * &lt;complexType name="ParticipantObjectIdentificationContents"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="ParticipantObjectIDTypeCode"/&gt;
 *     &lt;choice minOccurs="0"&gt;
 *       &lt;element ref="ParticipantObjectName"/&gt;
 *       &lt;element ref="ParticipantObjectQuery"/&gt;
 *     &lt;/choice&gt;
 *     &lt;element ref="ParticipantObjectDetail" minOccurs="0" maxOccurs="unbounded"/&gt;
 *     &lt;element ref="ParticipantObjectDescription" minOccurs="0" maxOccurs="unbounded"/&gt;
 *   &lt;/sequence&gt;
 *   &lt;attribute name="ParticipantObjectID" use="required"/&gt;
 *   &lt;attribute name="ParticipantObjectTypeCode"/&gt;
 *   &lt;attribute name="ParticipantObjectTypeCodeRole"/&gt;
 *   &lt;attribute name="ParticipantObjectDataLifeCycle"/&gt;
 *   &lt;attribute name="ParticipantObjectSensitivity"/&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParticipantObjectIdentificationContents", propOrder = {
        "participantObjectIDTypeCode",
        "participantObjectName",
        "participantObjectQuery",
        "participantObjectDetail",
        "participantObjectDescription"
})
public class ParticipantObjectIdentificationContents {

    // Marked required, so a schema-validating marshaller rejects the object while this is null.
    @XmlElement(name = "ParticipantObjectIDTypeCode", required = true)
    protected ParticipantObjectIDTypeCode participantObjectIDTypeCode;
    // The schema allows at most one of name and query, so set only one of this field and
    // participantObjectQuery.
    @XmlElement(name = "ParticipantObjectName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String participantObjectName;
    // A byte array element is written as base64 text, so the raw query bytes are stored here as
    // they are.
    @XmlElement(name = "ParticipantObjectQuery")
    protected byte[] participantObjectQuery;
    // Null until first read through its getter; a null or empty list writes no
    // ParticipantObjectDetail elements.
    @XmlElement(name = "ParticipantObjectDetail")
    protected List<ParticipantObjectDetail> participantObjectDetail;
    @XmlElement(name = "ParticipantObjectDescription")
    protected List<DICOMObjectDescriptionContents> participantObjectDescription;
    // Unlike the other string attributes, the ID has no collapsing adapter, so its whitespace is
    // read exactly as it stands.
    @XmlAttribute(name = "ParticipantObjectID", required = true)
    protected String participantObjectID;
    @XmlAttribute(name = "ParticipantObjectTypeCode")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String participantObjectTypeCode;
    @XmlAttribute(name = "ParticipantObjectTypeCodeRole")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String participantObjectTypeCodeRole;
    @XmlAttribute(name = "ParticipantObjectDataLifeCycle")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String participantObjectDataLifeCycle;
    @XmlAttribute(name = "ParticipantObjectSensitivity")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String participantObjectSensitivity;

    public ParticipantObjectIDTypeCode getParticipantObjectIDTypeCode() {
        return participantObjectIDTypeCode;
    }

    public void setParticipantObjectIDTypeCode(ParticipantObjectIDTypeCode value) {
        this.participantObjectIDTypeCode = value;
    }

    public String getParticipantObjectName() {
        return participantObjectName;
    }

    public void setParticipantObjectName(String value) {
        this.participantObjectName = value;
    }

    // Returns the stored array, not a copy.
    public byte[] getParticipantObjectQuery() {
        return participantObjectQuery;
    }

    public void setParticipantObjectQuery(byte[] value) {
        this.participantObjectQuery = value;
    }

    /**
     * @return the live list of details, created on first access.
     */
    public List<ParticipantObjectDetail> getParticipantObjectDetail() {
        // There is no setter, so adding to the returned list is the only way in, and every later
        // call returns that same list.
        if (participantObjectDetail == null) {
            participantObjectDetail = new ArrayList<>();
        }
        return this.participantObjectDetail;
    }

    /**
     * @return the live list of DICOM descriptions, created on first access.
     */
    public List<DICOMObjectDescriptionContents> getParticipantObjectDescription() {
        // Same pattern as the detail list: with no setter, descriptions are added to the list
        // returned here.
        if (participantObjectDescription == null) {
            participantObjectDescription = new ArrayList<>();
        }
        return this.participantObjectDescription;
    }

    public String getParticipantObjectID() {
        return participantObjectID;
    }

    // The attribute is required, so set this before marshalling.
    public void setParticipantObjectID(String value) {
        this.participantObjectID = value;
    }

    public String getParticipantObjectTypeCode() {
        return participantObjectTypeCode;
    }

    public void setParticipantObjectTypeCode(String value) {
        this.participantObjectTypeCode = value;
    }

    public String getParticipantObjectTypeCodeRole() {
        return participantObjectTypeCodeRole;
    }

    public void setParticipantObjectTypeCodeRole(String value) {
        this.participantObjectTypeCodeRole = value;
    }

    public String getParticipantObjectDataLifeCycle() {
        return participantObjectDataLifeCycle;
    }

    public void setParticipantObjectDataLifeCycle(String value) {
        this.participantObjectDataLifeCycle = value;
    }

    public String getParticipantObjectSensitivity() {
        return participantObjectSensitivity;
    }

    public void setParticipantObjectSensitivity(String value) {
        this.participantObjectSensitivity = value;
    }

}
