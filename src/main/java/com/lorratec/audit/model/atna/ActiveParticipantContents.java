/*
 * Maps one active participant of the audit message through JAXB field access: the role codes and
 * media identifier become child elements in that order, and the other fields become attributes.
 * Getters return fields as stored, except that the role list is made on first request and the
 * requestor flag falls back to true.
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
 * A user or process taking part in the audited event.
 *
 * <pre>
 * &lt;complexType name="ActiveParticipantContents"&gt;
 *   &lt;sequence&gt;
 *     &lt;element name="RoleIDCode" minOccurs="0" maxOccurs="unbounded"/&gt;
 *     &lt;element ref="MediaIdentifier" minOccurs="0"/&gt;
 *   &lt;/sequence&gt;
 *   &lt;attribute name="UserID" use="required"/&gt;
 *   &lt;attribute name="AlternativeUserID"/&gt;
 *   &lt;attribute name="UserName"/&gt;
 *   &lt;attribute name="UserIsRequestor" type="boolean" default="true"/&gt;
 *   &lt;attribute name="NetworkAccessPointID"/&gt;
 *   &lt;attribute name="NetworkAccessPointTypeCode"/&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveParticipantContents", propOrder = {
        "roleIDCode",
        "mediaIdentifier"
})
public class ActiveParticipantContents {

    // Left null until getRoleIDCode is called; with no setter, callers add roles to the list that
    // getter returns, and a null or empty list writes no RoleIDCode element.
    @XmlElement(name = "RoleIDCode")
    protected List<RoleIDCode> roleIDCode;
    @XmlElement(name = "MediaIdentifier")
    protected MediaIdentifier mediaIdentifier;
    @XmlAttribute(name = "UserID", required = true)
    protected String userID;
    @XmlAttribute(name = "AlternativeUserID")
    protected String alternativeUserID;
    @XmlAttribute(name = "UserName")
    protected String userName;
    // Kept as a Boolean so that an absent attribute stays null and is not written back out;
    // isUserIsRequestor reads null as true.
    @XmlAttribute(name = "UserIsRequestor")
    protected Boolean userIsRequestor;
    // Read as a token: on unmarshalling, the ends are trimmed and whitespace runs collapse to
    // single spaces.
    @XmlAttribute(name = "NetworkAccessPointID")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String networkAccessPointID;
    // Whitespace is collapsed as for the access point ID, but no token schema type is declared.
    @XmlAttribute(name = "NetworkAccessPointTypeCode")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String networkAccessPointTypeCode;

    /**
     * @return the live list of roles, created on first access.
     */
    public List<RoleIDCode> getRoleIDCode() {
        // Creating the list here lets JAXB and callers fill it in place, and repeated calls return
        // the same list.
        if (roleIDCode == null) {
            roleIDCode = new ArrayList<>();
        }
        return this.roleIDCode;
    }

    public MediaIdentifier getMediaIdentifier() {
        return mediaIdentifier;
    }

    public void setMediaIdentifier(MediaIdentifier value) {
        this.mediaIdentifier = value;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String value) {
        this.userID = value;
    }

    public String getAlternativeUserID() {
        return alternativeUserID;
    }

    public void setAlternativeUserID(String value) {
        this.alternativeUserID = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * @return whether the participant requested the event; true when not given (schema default).
     */
    public boolean isUserIsRequestor() {
        // Null gives true, so a participant whose attribute was never set or read counts as the
        // requestor; only an explicit false gives false.
        return userIsRequestor == null || userIsRequestor;
    }

    public void setUserIsRequestor(Boolean value) {
        this.userIsRequestor = value;
    }

    public String getNetworkAccessPointID() {
        return networkAccessPointID;
    }

    public void setNetworkAccessPointID(String value) {
        this.networkAccessPointID = value;
    }

    public String getNetworkAccessPointTypeCode() {
        return networkAccessPointTypeCode;
    }

    public void setNetworkAccessPointTypeCode(String value) {
        this.networkAccessPointTypeCode = value;
    }

}
