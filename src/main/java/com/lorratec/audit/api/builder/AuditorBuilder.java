package com.lorratec.audit.api.builder;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.ParticipantObjectType;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.lorratec.audit.model.atna.EventActionEnum;
import com.lorratec.audit.model.atna.EventIdEnum;
import com.lorratec.audit.model.atna.EventOutcomeEnum;
import com.lorratec.audit.model.atna.EventTypeEnum;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.audit.model.atna.NetworkAccessPointTypeEnum;
import com.lorratec.audit.model.atna.ParticipantObjectDetail;
import com.lorratec.audit.model.atna.RoleIdEnum;
import com.lorratec.audit.model.atna.StudyInstanceDetails;
import com.lorratec.core.net.NetUtils;
import com.lorratec.core.utils.ProcessUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.Patient;
import com.lorratec.model.core.Series;
import com.lorratec.model.core.Study;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Auditor builder api. Entry point to build en AuditMessage.
 */
public final class AuditorBuilder {
    /**
     * Debug messages below are built by string concatenation, so each is guarded by isDebugEnabled
     * to skip that work when debug is off.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.SIMPLE_AUDIT);

    /**
     * Outcome starts as SUCCESS, so an event is recorded as successful unless withSuccess(false)
     * is called.
     */
    private EventOutcomeEnum outcome = EventOutcomeEnum.SUCCESS;
    private EventActionEnum eventActionEnum;
    private EventIdEnum eventIdEnum;
    private EventTypeEnum eventTypeEnum;

    private String entityId;
    private AuditSourceTypeEnum auditorSourceType;

    /**
     * Package-visible and returned as-is by the getters, so callers share and can change these
     * lists; entries keep the order in which the with-methods were called.
     */
    List<ActiveParticipantBuilder> activeParticipantBuilders = new ArrayList<>();
    List<ParticipantObjectBuilder> participantObjectBuilders = new ArrayList<>();

    /**
     * Private so instances come only from create().
     */
    private AuditorBuilder() {
    }

    /**
     * Create a new active participant source node using DICOM format.
     *
     * @param sourceAET the source aetitle
     * @return the auditor builder object
     */
    public AuditorBuilder withAetSource(String sourceAET, String sourceLogin, String sourceIp) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create an AET source with the id:" + sourceAET);
        // Marked as source with the DICOM source role; the destination variants below leave source
        // false.
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(sourceAET)
                        .withIpAddress(sourceIp)
                        .withUserName(sourceLogin)
                        .withSource(true)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withRoleIdEnum(RoleIdEnum.DCM_SOURCE_ROLE_ID)
        );
    }

    /**
     * Create a new active participant destination node using DICOM format.
     *
     * @param destinationAET the destination aet.
     * @return the auditor builder object
     */
    public AuditorBuilder withAetDestination(String destinationAET, String destinationLogin, String destinationIp) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create an AET destination with the id:" + destinationAET);
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(destinationAET)
                        .withIpAddress(destinationIp)
                        .withUserName(destinationLogin)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withRoleIdEnum(RoleIdEnum.DCM_DESTINATION_ID)
        );
    }

    /**
     * Create a new active participant destination node using HL7 format.
     *
     * @param destinationApp the destination application.
     * @return the auditor builder object
     */
    public AuditorBuilder withHl7Destination(String destinationApp, String ip) {

        // Unlike withAetDestination, no user name is recorded and the IP is taken as given.
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(destinationApp)
                        .withIpAddress(ip)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withRoleIdEnum(RoleIdEnum.DCM_DESTINATION_ID)
        );
    }


    /**
     * Create a new active participant source node using HL7 format.
     *
     * @param sourceApp the source application.
     * @return the auditor builder object
     */
    public AuditorBuilder withHl7Source(String sourceApp, String entityName) {

        // The IP is looked up on the local host rather than passed in; if the host name cannot be
        // resolved the participant still gets added, with the literal "Unknown" as its address.
        String ip;
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ignore) {
            ip = "Unknown";
        }
        // The process id from ProcessUtils goes in the second id, so entries from several
        // processes on one host can be told apart.
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(sourceApp)
                        .withParticipantSecondId(ProcessUtils.getPID())
                        .withIpAddress(ip)
                        .withUserName(entityName)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withRoleIdEnum(RoleIdEnum.DCM_SOURCE_ROLE_ID)
                        .withSource(true)
        );
    }

    /**
     * Create a new active participant destination node
     *
     * @param destinationAET the destination aet
     * @return the auditor builder object
     */
    public AuditorBuilder withAetDestination(String destinationAET, String destinationLogin) {
        // defaults to current IP
        return withAetDestination(destinationAET, destinationLogin, NetUtils.getLocalIp());
    }

    /**
     * Create a new media destination node
     *
     * @param mediaPath     path of the media
     * @param mediaTypeEnum the media type
     * @return the auditor builder object
     */
    public AuditorBuilder withMediaDestination(String mediaPath, MediaTypeEnum mediaTypeEnum) {
        // Media participants carry no IP or network access point type, only the path, role and
        // media type.
        return withMedia(mediaPath, mediaTypeEnum, RoleIdEnum.DCM_DESTINATION_MEDIA);
    }

    /**
     * Create a new media source node
     *
     * @param mediaPath     path of the media
     * @param mediaTypeEnum the media type
     * @return the auditor builder object
     */
    public AuditorBuilder withMediaSource(String mediaPath, MediaTypeEnum mediaTypeEnum) {
        return withMedia(mediaPath, mediaTypeEnum, RoleIdEnum.DCM_SOURCE_MEDIA);
    }

    /**
     * Create a new path destination node
     *
     * @param path the AuditMessage path
     * @return the auditor builder object
     */
    public AuditorBuilder withPathDestination(String path) {
        // Only an id and a destination role are set; source stays false and no network access
        // point is given.
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(path)
                        .withRoleIdEnum(RoleIdEnum.DCM_DESTINATION_ID)
        );
    }

    /**
     * Create a new media node
     *
     * @param mediaPath     path of the media
     * @param mediaTypeEnum the media type
     * @return the auditor builder object
     */
    public AuditorBuilder withMedia(String mediaPath, MediaTypeEnum mediaTypeEnum, RoleIdEnum roleIdEnum) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Media source with the path:" + mediaPath);
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(mediaPath)
                        .withRoleIdEnum(roleIdEnum)
                        .withMediaTypeEnum(mediaTypeEnum)
        );
    }

    /**
     * Create a new user source node,
     *
     * @param userId     the ldap id
     * @param userName   the user lastname and firstname.
     * @param clientAddr the client address ip in CIDR format
     * @return the auditor builder object
     */
    public AuditorBuilder withUserSource(String userId, String userName, String clientAddr) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a User source with the id:" + userId);
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(userId)
                        .withIpAddress(clientAddr)
                        .withUserName(userName)
                        .withSource(true)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withRoleIdEnum(RoleIdEnum.DCM_SOURCE_ROLE_ID)
        );
    }

    /**
     * Create a new user destination node.
     *
     * @param userId   the ldap id
     * @param userName the user lastname and firstname.
     * @param serverIP the server ip.
     * @return the auditor builder object
     */
    public AuditorBuilder withUserDestination(String userId, String userName, String serverIP) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a User destination with the id:" + userId);
        // Here the user name goes into the second participant id rather than the user name field,
        // unlike withUserSource.
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(userId)
                        .withParticipantSecondId(userName)
                        .withIpAddress(serverIP)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withSource(false)
                        .withRoleIdEnum(RoleIdEnum.DCM_DESTINATION_ID)
        );
    }

    /**
     * Create a new server source node
     *
     * @param serverId      the server id (i.e. : server name)
     * @param ipCidrAddress the server cidr ip in cidr notation
     * @return the auditor builder object
     */
    public AuditorBuilder withServerSource(String serverId, String ipCidrAddress) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Server source with the id:" + serverId);
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(serverId)
                        .withIpAddress(ipCidrAddress)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withSource(true)
                        .withRoleIdEnum(RoleIdEnum.DCM_SOURCE_ROLE_ID)
        );
    }

    /**
     * Create a new server source node
     *
     * @param serverId      the application id (i.e. : application name)
     * @param ipCidrAddress the server cidr ip in cidr notation
     * @return the auditor builder object
     */
    public AuditorBuilder withApplicationSource(String serverId, String ipCidrAddress) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Server source with the id:" + serverId);
        // Same as withServerSource except for the DCM_APP role.
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(serverId)
                        .withIpAddress(ipCidrAddress)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withSource(true)
                        .withRoleIdEnum(RoleIdEnum.DCM_APP)
        );
    }

    /**
     * Create a new server source node
     *
     * @param serverId      the application id (i.e. : application name)
     * @param ipCidrAddress the server cidr ip in cidr notation
     * @param userName      the user name behind the action
     * @return the auditor builder object
     */
    public AuditorBuilder withApplicationSource(String serverId, String ipCidrAddress, String userName) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Server source with the id:" + serverId);
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(serverId)
                        .withIpAddress(ipCidrAddress)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withSource(true)
                        .withRoleIdEnum(RoleIdEnum.DCM_APP)
                        .withUserName(userName)
        );
    }

    /**
     * Create a new server destination node
     *
     * @param serverId      the server id (i.e. : server name)
     * @param ipCidrAddress the server cidr ip using CIDR notation
     * @return the auditor builder object
     */
    public AuditorBuilder withServerDestination(String serverId, String ipCidrAddress) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Server destination with the id:" + serverId);
        return addActiveParticipantBuilder(ActiveParticipantBuilder.create()
                        .withParticipantId(serverId)
                        .withIpAddress(ipCidrAddress)
                        .withNetworkAccessPointTypeEnum(NetworkAccessPointTypeEnum.IP_ADDRESS)
                        .withSource(false)
                        .withRoleIdEnum(RoleIdEnum.DCM_DESTINATION_ID)
        );
    }

    /**
     * Create an audit log participant object
     *
     * @param uri     the audit record uri
     * @param details the audit record details
     * @return the auditor builder object
     */
    public AuditorBuilder withAuditRecord(String uri, String details) throws AuditException {
        // The object name is fixed to "Security Audit Log" for every audit record object.
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(uri, "Security Audit Log", details, ParticipantObjectType.AUDIT_LOG));
    }


    private AuditorBuilder addActiveParticipantBuilder(ActiveParticipantBuilder activeParticipantBuilder) {
        activeParticipantBuilders.add(activeParticipantBuilder);
        return this;
    }

    public List<ActiveParticipantBuilder> getActiveParticipantBuilders() {
        return activeParticipantBuilders;
    }

    /**
     * Create an audit study instance participant object
     *
     * @param studyInstanceUID the study instance UID
     * @return the audit main study instance
     */
    public AuditorBuilder withStudyInstance(final String studyInstanceUID, StudyInstanceDetails studyDetails) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Study object participant with the id:" + studyInstanceUID);
        // An empty study instance UID is replaced by "N/A"
        String studyUID = studyInstanceUID;
        if (StringUtils.isEmpty(studyUID)) {
            studyUID = "N/A";
        }

        // Study details are attached only when given; otherwise the object carries the plain study
        // id.
        if (studyDetails != null) {
            addParticipantObjectBuilder(ParticipantObjectBuilder.create(studyUID, "Study", null, ParticipantObjectType.STUDY).withStudyDetails(studyDetails));
        } else {
            addParticipantObjectBuilder(ParticipantObjectBuilder.create(studyUID, "Study", null, ParticipantObjectType.STUDY));
        }

        return this;
    }

    /**
     * Create an audit study instance participant object
     *
     * @param study the study object.
     * @return the audit main study instance from study object
     */
    public AuditorBuilder withStudyInstance(final Study study, StudyInstanceDetails studyDetails) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Study object participant for the study:" + study);
        // study must not be null, as its UID is read directly; an empty UID still falls back to
        // "N/A".
        return withStudyInstance(study.getInstanceUid(), studyDetails);
    }


    /**
     * Create a filmer study.
     *
     * @param studyInsanceUid the study instance uid
     * @param originDetails   the study calling letter.
     * @return The audit builder
     * @throws AuditException An Exception during the audit process.
     */
    public AuditorBuilder withFilmerStudyInstance(final String studyInsanceUid, final String originDetails) throws AuditException {
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Create a Filmer study : UID: {} - Details: {}", studyInsanceUid, originDetails);
        // Unlike withStudyInstance, the UID is passed through unchanged, so null or empty stays as
        // it is.
        addParticipantObjectBuilder(ParticipantObjectBuilder.create(studyInsanceUid, "Filmer Study", originDetails, ParticipantObjectType.STUDY));
        return this;
    }

    /**
     * Create an audit series instance participant object
     *
     * @param serieInstanceUid the series instance UID
     * @param docId            documentId
     * @return the audit main series instance
     */
    public AuditorBuilder withSerieInstance(String serieInstanceUid, String docId) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Serie object participant with the id:" + serieInstanceUid);
        // An empty series instance UID is replaced by "N/A"
        String serieUID = serieInstanceUid;
        if (StringUtils.isEmpty(serieUID)) {
            serieUID = "N/A";
        }
        // docId is used as the object name of the series object.
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(serieUID, docId, null, ParticipantObjectType.SERIE));
    }

    /**
     * Create an audit series instance participant object
     *
     * @param serieInstanceUid the series instance UID
     * @param docId            documentId
     * @param details          additional details if necessary
     * @return the audit main series instance
     */
    public AuditorBuilder withSerieInstance(String serieInstanceUid, String docId, String details) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Serie object participant with the id:" + serieInstanceUid);
        // An empty series instance UID is replaced by "N/A"
        String serieUID = serieInstanceUid;
        if (StringUtils.isEmpty(serieUID)) {
            serieUID = "N/A";
        }
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(serieUID, docId, details, ParticipantObjectType.SERIE));
    }

    /**
     * Create an audit series instance participant object
     *
     * @param series the series object
     * @return the audit main series instance
     */
    public AuditorBuilder withSerieInstance(Series series, String docId) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Serie object participant for the series:" + series);
        // series must not be null; its UID gets the same "N/A" fallback through the overload.
        return withSerieInstance(series.getInstanceUid(), docId);
    }

    /**
     * Create an audit patient information object
     *
     * @param patientId   the patient id (maybe set to unknown pid)
     * @param patientName the patient login (optional)
     * @return the audit patient information
     */
    public AuditorBuilder withPatientInformation(String patientId, String patientName, String details) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Patient object participant with the id:" + patientId);
        // Only null is replaced; an empty string is kept as the patient id.
        if (patientId == null) {
            patientId = "UNKNOWN PID";
        }
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(patientId, patientName, details, ParticipantObjectType.PATIENT));
    }

    /**
     * Create an audit patient information object
     *
     * @param patientId   the patient id (maybe set to unknown pid)
     * @param patientName the patient login (optional)
     * @return the audit patient information
     */
    public AuditorBuilder withPatientInformation(String patientId, String patientName) throws AuditException {
        return withPatientInformation(patientId, patientName, null);
    }

    /**
     * Create an audit patient information object
     *
     * @param patientId the patient id (maybe set to unknown pid)
     * @return the audit patient information
     */
    public AuditorBuilder withPatientIdInformation(String patientId) throws AuditException {
        return withPatientInformation(patientId, null);
    }

    /**
     * Create an audit DICOM Query object
     *
     * @param query details
     * @return the auditor builder object
     */
    public AuditorBuilder withDicomQueryInformation(String query) throws AuditException {
        // The object id is a fixed DICOM UID string; the query text goes into the details.
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create("1.2.840.10008.5.1.4.1.2.2.1", null, query, ParticipantObjectType.DICOM_QUERY));
    }

    /**
     * Create an HIS Query object
     *
     * @param query details
     * @return the auditor builder object
     */
    public AuditorBuilder withHl7QueryInformation(String messageId, String query) throws AuditException {
        // The HL7 message id is kept as an "MSH-10" detail; messageId must not be null, and
        // getBytes uses the platform default charset.
        ParticipantObjectDetail messageDetail = new ParticipantObjectDetail();
        messageDetail.setType("MSH-10");
        messageDetail.setValue(messageId.getBytes());

        return addParticipantObjectBuilder(ParticipantObjectBuilder.create("HL7", null, query, ParticipantObjectType.HL7_QUERY).withDetail(messageDetail));
    }


    /**
     * Create an audit patient information object
     *
     * @param patient the patient object
     * @return the audit patient information
     */
    public AuditorBuilder withPatientInformation(Patient patient) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a Patient object participant with the id:" + patient);
        // A missing primary id becomes "No patient ID", which differs from the "UNKNOWN PID" used
        // for a null id in the overload; patient itself must not be null.
        return withPatientInformation(patient.getPrimaryId() == null ? "No patient ID" : patient.getPrimaryId().getValue(), patient.getUnsecurePatientName());
    }

    /**
     * Create an audit user information
     *
     * @param userId   the user id
     * @param userName the user display name
     * @return the auditor builder object
     */
    public AuditorBuilder withUser(String userId, String userName) throws AuditException {
        return withUser(userId, userName, null);
    }

    /**
     * Create an audit user information
     *
     * @param userId the user id
     * @return the auditor builder object
     */
    public AuditorBuilder withUser(String userId, String userName, String details) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a User object participant with the id:" + userId);
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(userId, userName, details, ParticipantObjectType.USER));
    }


    public AuditorBuilder withUserRole(String roleId, String RoleName) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a UserRole object participant with the id:" + roleId);
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(roleId, RoleName, null, ParticipantObjectType.USER_ROLE));
    }

    public AuditorBuilder withUserPreset(String presetId, String presetName) throws AuditException {
        return withUserPreset(presetId, presetName, null);
    }

    public AuditorBuilder withUserPreset(String presetId, String presetName, String details) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a UserPreset object participant with the id:" + presetId);
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(presetId, presetName, details, ParticipantObjectType.USER_PRESET));
    }

    public AuditorBuilder withUserProperty(String propertyId, String propertyName) throws AuditException {
        return withUserProperty(propertyId, propertyName, null);
    }

    public AuditorBuilder withUserProperty(String propertyId, String propertyName, String details) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a UserProperty object participant with the id:" + propertyId);
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(propertyId, propertyName, details, ParticipantObjectType.USER_PROPERTY));
    }

    public AuditorBuilder withLabel(String labelId, String labelName) throws AuditException {
        return withLabel(labelId, labelName, null);
    }

    public AuditorBuilder withLabel(String labelId, String labelName, String details) throws AuditException {
        // The log text says UserProperty although this adds a LABEL object.
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create a UserProperty object participant with the id:" + labelId);
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(labelId, labelName, details, ParticipantObjectType.LABEL));
    }

    public AuditorBuilder withMeasure(String measureId, String measureType) throws AuditException {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Create an Measure object participant with the id:" + measureId);
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(measureId, measureType, null, ParticipantObjectType.MEASURE));
    }

    public AuditorBuilder withSopClass(String sopClassUID, String query) throws AuditException {
        // Every SOP class object gets the same fixed "TransferSyntax" detail whatever the query.
        ParticipantObjectDetail objDetail = new ParticipantObjectDetail();
        objDetail.setValue("1.2.840.10008.1.2".getBytes());
        objDetail.setType("TransferSyntax");

        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(sopClassUID, null, query, ParticipantObjectType.SOP_CLASS).withDetail(objDetail));
    }


    public AuditorBuilder withScheduledTask(String taskId, String name) throws AuditException {
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(taskId, name, null, ParticipantObjectType.TASK));
    }

    public AuditorBuilder withJobTask(String taskId, String name) throws AuditException {
        return addParticipantObjectBuilder(ParticipantObjectBuilder.create(taskId, name, null, ParticipantObjectType.JOB));
    }

    private AuditorBuilder addParticipantObjectBuilder(ParticipantObjectBuilder participantObjectBuilder) {
        participantObjectBuilders.add(participantObjectBuilder);
        return this;
    }

    public List<ParticipantObjectBuilder> getParticipantObjectBuilders() {
        return participantObjectBuilders;
    }

    public AuditorBuilder withAuditorEventType(AuditorEventType auditorEventType) {
        // Action, id and type are all copied from the event type at once; their setters are
        // private, so this is the only way to set them.
        withEventActionEnum(auditorEventType.getEventActionEnum()).withEventIdEnum(auditorEventType.getEventIdEnum()).withEventTypeEnum(auditorEventType.getEventTypeEnum());
        return this;
    }

    private AuditorBuilder withEventTypeEnum(EventTypeEnum eventTypeEnum) {
        this.eventTypeEnum = eventTypeEnum;
        return this;
    }


    /**
     * Any failure is recorded as MAJOR_FAILURE; no other failure level can be chosen here.
     */
    public AuditorBuilder withSuccess(boolean success) {
        if (success) {
            this.outcome = EventOutcomeEnum.SUCCESS;
        } else {
            this.outcome = EventOutcomeEnum.MAJOR_FAILURE;
        }
        return this;
    }

    /**
     * Audit source addition
     *
     * @param sourceId        source identifier
     * @param auditSourceType the source type
     * @return the auditor builder
     */
    public AuditorBuilder withAuditSource(String sourceId, AuditSourceTypeEnum auditSourceType) {
        // A second call overwrites the earlier source; only one audit source is kept.
        this.entityId = sourceId;
        this.auditorSourceType = auditSourceType;
        return this;

    }

    private AuditorBuilder withEventActionEnum(EventActionEnum eventActionEnum) {
        this.eventActionEnum = eventActionEnum;
        return this;
    }

    private AuditorBuilder withEventIdEnum(EventIdEnum eventIdEnum) {
        this.eventIdEnum = eventIdEnum;
        return this;
    }

    public EventTypeEnum getEventTypeEnum() {
        return eventTypeEnum;
    }

    public EventOutcomeEnum getOutcome() {
        return outcome;
    }

    public EventActionEnum getEventActionEnum() {
        return eventActionEnum;
    }

    public EventIdEnum getEventIdEnum() {
        return eventIdEnum;
    }

    public String getEntityId() {
        return entityId;
    }

    public AuditSourceTypeEnum getAuditorSourceType() {
        return auditorSourceType;
    }

    /**
     * Each call gives a new builder with empty participant lists and a SUCCESS outcome.
     */
    public static AuditorBuilder create() {
        return new AuditorBuilder();
    }
}
