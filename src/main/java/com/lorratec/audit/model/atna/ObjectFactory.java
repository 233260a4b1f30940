/*
 * Serves as the JAXB registry for this package. The no-argument create methods return new, empty
 * model objects, and the annotated create methods wrap a value in a JAXBElement named after a
 * global element declaration. JAXB reads this registry when a context is created for the package,
 * which is how elements such as EventIdentification or ParticipantObjectQuery can be marshalled on
 * their own, outside a parent object. Every wrapper uses the empty namespace, matching the
 * unqualified names in the model classes' own annotations.
 */
package com.lorratec.audit.model.atna;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified names for the global elements, built once and shared by every wrapper call; the
     * empty first argument puts each element in no namespace, so the local name alone, e.g.
     * "EventIdentification", must equal the XML tag.
     */
    private final static QName _EventOutcomeDescription_QNAME = new QName("", "EventOutcomeDescription");
    private final static QName _Encrypted_QNAME = new QName("", "Encrypted");
    private final static QName _Anonymized_QNAME = new QName("", "Anonymized");
    private final static QName _ParticipantObjectName_QNAME = new QName("", "ParticipantObjectName");
    private final static QName _ParticipantObjectQuery_QNAME = new QName("", "ParticipantObjectQuery");
    private final static QName _ParticipantObjectDescription_QNAME = new QName("", "ParticipantObjectDescription");
    private final static QName _EventIdentification_QNAME = new QName("", "EventIdentification");
    private final static QName _ActiveParticipant_QNAME = new QName("", "ActiveParticipant");
    private final static QName _AuditSourceIdentification_QNAME = new QName("", "AuditSourceIdentification");
    private final static QName _ParticipantObjectIdentification_QNAME = new QName("", "ParticipantObjectIdentification");

    /**
     * Public no-argument constructor so JAXB can instantiate the registry itself.
     */
    public ObjectFactory() {
    }

    /**
     * Each plain create method only calls the no-argument constructor and adds nothing, so the
     * result must be filled through its setters and list getters.
     */
    public EventID createEventID() {
        return new EventID();
    }

    public EventTypeCode createEventTypeCode() {
        return new EventTypeCode();
    }

    public AuditSourceTypeCode createAuditSourceTypeCode() {
        return new AuditSourceTypeCode();
    }

    public RoleIDCode createRoleIDCode() {
        return new RoleIDCode();
    }

    public MediaIdentifier createMediaIdentifier() {
        return new MediaIdentifier();
    }

    public MediaType createMediaType() {
        return new MediaType();
    }

    public MPPS createMPPS() {
        return new MPPS();
    }

    public Accession createAccession() {
        return new Accession();
    }

    public SOPClass createSOPClass() {
        return new SOPClass();
    }

    public Instance createInstance() {
        return new Instance();
    }

    public ParticipantObjectContainsStudy createParticipantObjectContainsStudy() {
        return new ParticipantObjectContainsStudy();
    }

    public StudyIDs createStudyIDs() {
        return new StudyIDs();
    }

    public ParticipantObjectIDTypeCode createParticipantObjectIDTypeCode() {
        return new ParticipantObjectIDTypeCode();
    }

    public ParticipantObjectDetail createParticipantObjectDetail() {
        return new ParticipantObjectDetail();
    }

    public DICOMObjectDescriptionContents createDICOMObjectDescriptionContents() {
        return new DICOMObjectDescriptionContents();
    }

    public AuditMessage createAuditMessage() {
        return new AuditMessage();
    }

    public EventIdentificationContents createEventIdentificationContents() {
        return new EventIdentificationContents();
    }

    public ActiveParticipantContents createActiveParticipantContents() {
        return new ActiveParticipantContents();
    }

    public AuditSourceIdentificationContents createAuditSourceIdentificationContents() {
        return new AuditSourceIdentificationContents();
    }

    public ParticipantObjectIdentificationContents createParticipantObjectIdentificationContents() {
        return new ParticipantObjectIdentificationContents();
    }

    /**
     * A null scope makes JAXBElement treat the declaration as global, so the wrapper can serve as
     * a document's top element; the value itself may be null.
     */
    @XmlElementDecl(namespace = "", name = "EventOutcomeDescription")
    public JAXBElement<String> createEventOutcomeDescription(String value) {
        return new JAXBElement<String>(_EventOutcomeDescription_QNAME, String.class, null, value);
    }

    /**
     * The Boolean wrapper type, not boolean, lets a null value reach the element, which JAXB then
     * treats as nil.
     */
    @XmlElementDecl(namespace = "", name = "Encrypted")
    public JAXBElement<Boolean> createEncrypted(Boolean value) {
        return new JAXBElement<Boolean>(_Encrypted_QNAME, Boolean.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "Anonymized")
    public JAXBElement<Boolean> createAnonymized(Boolean value) {
        return new JAXBElement<Boolean>(_Anonymized_QNAME, Boolean.class, null, value);
    }

    /**
     * CollapsedStringAdapter on the declaration collapses whitespace in ParticipantObjectName text
     * when it is read back, so stored names lose leading, trailing and repeated spaces.
     */
    @XmlElementDecl(namespace = "", name = "ParticipantObjectName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    public JAXBElement<String> createParticipantObjectName(String value) {
        return new JAXBElement<String>(_ParticipantObjectName_QNAME, String.class, null, value);
    }

    /**
     * byte[] content maps to xs:base64Binary by default, so the query bytes are written as Base64
     * text and decoded back into bytes on unmarshal.
     */
    @XmlElementDecl(namespace = "", name = "ParticipantObjectQuery")
    public JAXBElement<byte[]> createParticipantObjectQuery(byte[] value) {
        return new JAXBElement<byte[]>(_ParticipantObjectQuery_QNAME, byte[].class, null, value);
    }

    /**
     * The ParticipantObjectDescription element carries a DICOMObjectDescriptionContents, so its
     * Java type name differs from the tag.
     */
    @XmlElementDecl(namespace = "", name = "ParticipantObjectDescription")
    public JAXBElement<DICOMObjectDescriptionContents> createParticipantObjectDescription(DICOMObjectDescriptionContents value) {
        return new JAXBElement<DICOMObjectDescriptionContents>(_ParticipantObjectDescription_QNAME, DICOMObjectDescriptionContents.class, null, value);
    }

    /**
     * Wraps an EventIdentificationContents, a class that holds only content; the
     * EventIdentification tag comes from this QName, not from the class.
     */
    @XmlElementDecl(namespace = "", name = "EventIdentification")
    public JAXBElement<EventIdentificationContents> createEventIdentification(EventIdentificationContents value) {
        return new JAXBElement<EventIdentificationContents>(_EventIdentification_QNAME, EventIdentificationContents.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ActiveParticipant")
    public JAXBElement<ActiveParticipantContents> createActiveParticipant(ActiveParticipantContents value) {
        return new JAXBElement<ActiveParticipantContents>(_ActiveParticipant_QNAME, ActiveParticipantContents.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "AuditSourceIdentification")
    public JAXBElement<AuditSourceIdentificationContents> createAuditSourceIdentification(AuditSourceIdentificationContents value) {
        return new JAXBElement<AuditSourceIdentificationContents>(_AuditSourceIdentification_QNAME, AuditSourceIdentificationContents.class, null, value);
    }

    @XmlElementDecl(namespace = "", name = "ParticipantObjectIdentification")
    public JAXBElement<ParticipantObjectIdentificationContents> createParticipantObjectIdentification(ParticipantObjectIdentificationContents value) {
        return new JAXBElement<ParticipantObjectIdentificationContents>(_ParticipantObjectIdentification_QNAME, ParticipantObjectIdentificationContents.class, null, value);
    }

}
