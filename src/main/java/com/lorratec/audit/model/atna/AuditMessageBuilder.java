/*
 * Assembles an ATNA-style AuditMessage through chained add calls. Each call checks its required
 * arguments, builds one section object and attaches it to the single message the builder holds;
 * build then hands that message back. The static helpers convert messages to and from XML with
 * JAXB and wrap JAXB and parser failures in AuditException. They also build the DICOM object
 * descriptions that addParticipantObject takes in its list, and the SOP class entries those
 * descriptions hold. Each add method attaches its section only as its last step, so a call that
 * throws leaves the message as it was.
 */
package com.lorratec.audit.model.atna;

import com.lorratec.audit.AuditException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Every add call mutates the same AuditMessage, and build returns that instance itself, so calls
 * made after build still change the returned message. addEventIdentification and adddAuditSource
 * replace their section on each call, while addActiveParticipant and addParticipantObject append.
 */
public class AuditMessageBuilder {

    /** The Constant PROP_DISABLE_VALIDATION. */
    private static final String  PROP_DISABLE_VALIDATION = "audit.disable.xml.validation";

    /**
     * Created with the builder; it is the only mutable state, shared by every add method and by
     * build.
     */
    private AuditMessage        auditMessage             = new AuditMessage();

    public AuditMessageBuilder() {
    }

    // ATNA Groups message

    public AuditMessageBuilder addEventIdentification(EventOutcomeEnum eventOutcomeCode, EventActionEnum eventActionCode, EventID eventId,
            List<EventTypeEnum> eventTypes, String description) throws AuditException {

        EventIdentificationContents eventIdentification = new EventIdentificationContents();

        if (eventOutcomeCode == null) {
            throw new AuditException("eventOutcomeCode must be present");
        }
        if (eventId == null) {
            throw new AuditException("eventId must be present");
        }
        if (eventTypes == null) {
            throw new AuditException("eventTypes must be present");
        }

        // The timestamp is taken when this method runs, not when the message is serialized, and
        // uses the system default time zone.
        eventIdentification.setEventDateTime(ZonedDateTime.now());
        eventIdentification.setEventOutcomeIndicator(eventOutcomeCode.getValue());
        eventIdentification.setEventActionCode(eventActionCode.getValue());
        eventIdentification.setEventID(eventId);
        // An empty eventTypes list is accepted and yields no type codes; values are appended in
        // list order, duplicates included.
        for (EventTypeEnum eventType : eventTypes) {
            eventIdentification.getEventTypeCode().add(eventType.getValue());
        }

        // Null and empty descriptions both leave the outcome description unset.
        if (StringUtils.isNotEmpty(description)) {
            eventIdentification.setEventOutcomeDescription(description);
        }
        // Replaces any event identification set by an earlier call.
        auditMessage.setEventIdentification(eventIdentification);

        return this;
    }

    /**
     * Appends one participant per call, so several calls record several participants in call
     * order. userId must be non-empty and roleIds non-null, though the list may be empty. Optional
     * strings are set only when non-empty and optional enums only when non-null, while isRequestor
     * is stored as given, null included.
     */
    public AuditMessageBuilder addActiveParticipant(String userId, String alternativeUserId, String userName, Boolean isRequestor, String networkId,
            NetworkAccessPointTypeEnum networkType, List<RoleIdEnum> roleIds, MediaType mediaType) throws AuditException {

        ActiveParticipantContents activeParticipant = new ActiveParticipantContents();

        if (StringUtils.isEmpty(userId)) {
            throw new AuditException("userId must be present");
        }
        if (roleIds == null) {
            throw new AuditException("roleIds must be present");
        }

        activeParticipant.setUserID(userId);
        if (StringUtils.isNotEmpty(alternativeUserId)) {
            activeParticipant.setAlternativeUserID(alternativeUserId);
        }

        if (StringUtils.isNotEmpty(userName)) {
            activeParticipant.setUserName(userName);
        }

        activeParticipant.setUserIsRequestor(isRequestor);

        if (StringUtils.isNotEmpty(networkId)) {
            activeParticipant.setNetworkAccessPointID(networkId);
        }
        if (networkType != null) {
            activeParticipant.setNetworkAccessPointTypeCode(networkType.getValue());
        }
        for (RoleIdEnum roleId : roleIds) {
            activeParticipant.getRoleIDCode().add(roleId.getValue());
        }
        // The MediaIdentifier wrapper is created only when a media type is given; otherwise the
        // participant has none.
        if (mediaType != null) {
            MediaIdentifier mediaId = new MediaIdentifier();
            mediaId.setMediaType(mediaType);
            activeParticipant.setMediaIdentifier(mediaId);
        }

        auditMessage.getActiveParticipant().add(activeParticipant);
        return this;
    }

    /**
     * Sets the message's single audit source, replacing any earlier one. sourceId must be
     * non-empty and sourceTypes non-null; siteId is optional. Each source type becomes its own
     * AuditSourceTypeCode holding only the csd-code, so [WEB_SERVER, DATABASE] gives two entries
     * with codes "3" and "5".
     */
    public AuditMessageBuilder adddAuditSource(String siteId, String sourceId, List<AuditSourceTypeEnum> sourceTypes) throws AuditException {

        AuditSourceIdentificationContents auditSource = new AuditSourceIdentificationContents();

        if (StringUtils.isEmpty(sourceId)) {
            throw new AuditException("sourceId must be present");
        }

        if (sourceTypes == null) {
            throw new AuditException("sourceTypes must be present");
        }

        auditSource.setAuditSourceID(sourceId);
        if (StringUtils.isNotEmpty(siteId)) {
            auditSource.setAuditEnterpriseSiteID(siteId);
        }

        for (AuditSourceTypeEnum sourceType : sourceTypes) {
            AuditSourceTypeCode auditSourceTypeCode = new AuditSourceTypeCode();
            auditSourceTypeCode.setCsdCode(sourceType.getValue());
            auditSource.getAuditSourceTypeCode().add(auditSourceTypeCode);
        }

        auditMessage.setAuditSourceIdentification(auditSource);

        return this;
    }

    /**
     * Appends one participant object per call. objectId must be non-empty, and objectIdType,
     * objectDetails and objectDescriptions must be non-null, though both lists may be empty. The
     * other enums are set only when non-null and the strings only when non-empty. The query text
     * is stored as the string's bytes, not as text.
     */
    public AuditMessageBuilder addParticipantObject(String objectId, ParticipantObjectTypeEnum objectType, ParticipantObjectTypeRoleEnum objectTypeRole,
            ParticipantObjectDataLifeCycleEnum objectLifeCycle, String objectSensitivity, ParticipantObjectIdTypeEnum objectIdType, String objectName,
            String objectQuery, List<ParticipantObjectDetail> objectDetails, List<DICOMObjectDescriptionContents> objectDescriptions) throws AuditException {

        ParticipantObjectIdentificationContents objIdentification = new ParticipantObjectIdentificationContents();

        if (StringUtils.isEmpty(objectId)) {
            throw new AuditException("objectId must be present");
        }
        if (objectIdType == null) {
            throw new AuditException("objectIdType must be present");
        }
        if (objectDetails == null) {
            throw new AuditException("objectDetails must be present");
        }
        if (objectDescriptions == null) {
            throw new AuditException("objectDescriptions must be present");
        }

        objIdentification.setParticipantObjectID(objectId);

        if (objectType != null) {
            objIdentification.setParticipantObjectTypeCode(objectType.getValue());
        }
        if (objectTypeRole != null) {
            objIdentification.setParticipantObjectTypeCodeRole(objectTypeRole.getValue());
        }
        if (objectLifeCycle != null) {
            objIdentification.setParticipantObjectDataLifeCycle(objectLifeCycle.getValue());
        }
        if (StringUtils.isNotEmpty(objectSensitivity)) {
            objIdentification.setParticipantObjectSensitivity(objectSensitivity);
        }
        objIdentification.setParticipantObjectIDTypeCode(objectIdType.getValue());

        if (StringUtils.isNotEmpty(objectName)) {
            objIdentification.setParticipantObjectName(objectName);
        }
        if (StringUtils.isNotEmpty(objectQuery)) {
            objIdentification.setParticipantObjectQuery(objectQuery.getBytes());
        }

        // Only the elements of the caller's lists are added, in the order given; the list objects
        // themselves are not kept.
        for (ParticipantObjectDetail objDetail : objectDetails) {
            objIdentification.getParticipantObjectDetail().add(objDetail);
        }

        for (DICOMObjectDescriptionContents objDescription : objectDescriptions) {
            objIdentification.getParticipantObjectDescription().add(objDescription);
        }

        auditMessage.getParticipantObjectIdentification().add(objIdentification);

        return this;
    }

    /**
     * Returns the builder's own instance, not a copy.
     */
    public AuditMessage build() {
        return auditMessage;
    }

    // Static helpers

    public static AuditMessage fromXml(String xml, boolean validate) throws AuditException {
        // Encodes as UTF-8 regardless of the platform default charset.
        InputStream is = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        return fromXml(is, validate);
    }

    /**
     * Unmarshals one AuditMessage from the stream, building a new JAXBContext on every call. The
     * result is cast to AuditMessage, so the document root must bind to that class. Reader setup
     * failures and JAXB failures are both wrapped in AuditException with the same message.
     */
    public static AuditMessage fromXml(InputStream is, boolean validate) throws AuditException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(AuditMessage.class);
            Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();
            // Parse through a reader that does not resolve external entities
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            // JAXB matches elements by namespace and local name, which needs a namespace-aware
            // reader.
            parserFactory.setNamespaceAware(true);
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // load-external-dtd is an Apache Xerces feature name. Another parser implementation
            // can reject it with SAXNotRecognizedException, a SAXException that the catch below
            // turns into AuditException.
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
            // Handing the unmarshaller a SAXSource makes it parse with this configured reader
            // instead of its own default parser.
            return (AuditMessage) unMarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(is)));
        }
        catch (JAXBException e) {
            throw new AuditException("Failed to read XML", e);
        }
        catch (ParserConfigurationException | SAXException e) {
            throw new AuditException("Failed to read XML", e);
        }
    }

    /**
     * Marshals into an in-memory buffer through the stream overload, then decodes the bytes with
     * the same charset, so the text agrees with the XML declaration. A null or empty encoding
     * means UTF-8 on both sides, while "ISO-8859-1" writes and decodes Latin-1 bytes.
     */
    public static String toXml(AuditMessage auditMessage, boolean format, String encoding) throws AuditException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        toXml(auditMessage, baos, format, encoding);
        // Decodes with the same encoding used for marshalling, UTF-8 when none is given.
        return new String(baos.toByteArray(), Charset.forName(StringUtils.defaultIfEmpty(encoding, StandardCharsets.UTF_8.name())));
    }

    /**
     * Writes the message as XML to os with a JAXBContext built for this call. Formatted output is
     * requested only when format is true; otherwise the marshaller default applies. A null or
     * empty encoding is replaced by UTF-8 before it is set, and the chosen name also appears in
     * the XML declaration.
     */
    public static void toXml(AuditMessage auditMessage, OutputStream os, boolean format, String encoding) throws AuditException {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(AuditMessage.class);
            Marshaller marshaller = jaxbContext.createMarshaller();

            if (format) {
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            }
            if (StringUtils.isEmpty(encoding)) {
                encoding = StandardCharsets.UTF_8.name();
            }
            marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
            marshaller.marshal(auditMessage, os);
        }
        catch (JAXBException e) {
            throw new AuditException("Failed to convert in XML", e);
        }
    }

    /**
     * Build object detail.
     * @param mppsUids the mpps uids
     * @param accessionNbs the accession nbs
     * @param sopClasses the sop classes
     * @param studyUids the study uids
     * @param anonymized the anonymized
     * @param encrypted the encrypted
     * @return the DICOM object description contents
     * @throws AuditException the audit exception
     */
    public static DICOMObjectDescriptionContents buildObjectDetail(List<String> mppsUids, List<String> accessionNbs, List<SOPClass> sopClasses,
            List<String> studyUids, Boolean anonymized, Boolean encrypted) throws AuditException {

        // Builds one DICOM object description from plain lists. All four lists must be non-null
        // but may be empty. Each MPPS uid, accession number and study uid gets its own wrapper
        // object, and SOP classes are added as given. encrypted and anonymized are stored as
        // given, so null leaves them unset.
        DICOMObjectDescriptionContents objDetail = new DICOMObjectDescriptionContents();

        if (mppsUids == null) {
            throw new AuditException("mppsUids must be present");
        }
        if (accessionNbs == null) {
            throw new AuditException("accessionNbs must be present");
        }
        if (sopClasses == null) {
            throw new AuditException("sopClasses must be present");
        }
        if (studyUids == null) {
            throw new AuditException("studyUids must be present");
        }

        for (String uid : mppsUids) {
            MPPS mpps = new MPPS();
            mpps.setUID(uid);
            objDetail.getMPPS().add(mpps);
        }

        for (String accessionNb : accessionNbs) {
            Accession accession = new Accession();
            accession.setNumber(accessionNb);
            objDetail.getAccession().add(accession);
        }

        // The study container is created on the first study uid, so an empty studyUids list leaves
        // it null and absent from the XML. ["1.2", "1.3"] gives one container holding two
        // StudyIDs.
        for (String studyUid : studyUids) {
            StudyIDs studyId = new StudyIDs();
            studyId.setUID(studyUid);
            if (objDetail.getParticipantObjectContainsStudy() == null) {
                objDetail.setParticipantObjectContainsStudy(new ParticipantObjectContainsStudy());
            }
            objDetail.getParticipantObjectContainsStudy().getStudyIDs().add(studyId);
        }

        // The order of these appends does not change the XML order. The propOrder of
        // DICOMObjectDescriptionContents fixes it as MPPS, Accession, SOPClass, study container,
        // Encrypted, Anonymized.
        for (SOPClass sopClass : sopClasses) {
            objDetail.getSOPClass().add(sopClass);
        }

        objDetail.setEncrypted(encrypted);
        objDetail.setAnonymized(anonymized);

        return objDetail;
    }

    /**
     * Builds the SOP class.
     * @param uid the uid
     * @param nbInstances the nb instances
     * @param instancesUid the instances uid
     * @return the SOP class
     * @throws AuditException the audit exception
     */
    public static SOPClass buildSOPClass(String uid, int nbInstances, List<String> instancesUid) throws AuditException {

        // instancesUid must be non-null but may be empty; uid is set only when non-empty.
        SOPClass sopClass = new SOPClass();

        if (instancesUid == null) {
            throw new AuditException("instancesUid must be present");
        }

        // The count is stored as given and not compared with the list size: 3 with two instance
        // uids yields a count of 3 and two Instance entries.
        sopClass.setNumberOfInstances(BigInteger.valueOf(nbInstances));

        if (StringUtils.isNotEmpty(uid)) {
            sopClass.setUID(uid);
        }

        for (String instanceUid : instancesUid) {
            Instance instance = new Instance();
            instance.setUID(instanceUid);
            sopClass.getInstance().add(instance);
        }

        return sopClass;
    }
}
