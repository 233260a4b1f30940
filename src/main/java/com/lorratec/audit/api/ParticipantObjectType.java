/*
 * Catalogue of audit participant-object kinds: each constant fixes the object's role, its object
 * type and the type of its identifier, read back through three getters. Several constants share a
 * role and object type and differ only in how the object is identified.
 */
package com.lorratec.audit.api;

import com.lorratec.audit.model.atna.ParticipantObjectIdTypeEnum;
import com.lorratec.audit.model.atna.ParticipantObjectTypeEnum;
import com.lorratec.audit.model.atna.ParticipantObjectTypeRoleEnum;

public enum ParticipantObjectType  {
    /**
     * PATIENT and USER are the only PERSON objects; every other constant is SYSTEM.
     */
    PATIENT(ParticipantObjectTypeRoleEnum.PATIENT, ParticipantObjectTypeEnum.PERSON, ParticipantObjectIdTypeEnum.PATIENT_NB),
    /**
     * A study is described with the REPORT role and identified by its study instance id.
     */
    STUDY(ParticipantObjectTypeRoleEnum.REPORT, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.DCM_STUDY_INSTANCE),
    USER(ParticipantObjectTypeRoleEnum.USER, ParticipantObjectTypeEnum.PERSON, ParticipantObjectIdTypeEnum.USER_ID),
    /**
     * User roles take the SECURITY_USER_GROUP role; the user-owned settings below take RESOURCE,
     * each with its own identifier type.
     */
    USER_ROLE(ParticipantObjectTypeRoleEnum.SECURITY_USER_GROUP, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_USER_ROLE_ID),
    USER_PROPERTY(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_USER_PROPERTY_ID),
    USER_PRESET(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_USER_PRESET_ID),
    LABEL(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_LABEL),
    USER_PREFERENCES(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_USER_PREFERENCES_ID),
    MEASURE(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_MEASURE_ID),
    /**
     * A series is identified by TM_DOCUMENT_ID.
     */
    SERIE(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_DOCUMENT_ID),
    /**
     * DICOM_QUERY and SOP_CLASS carry identical values (REPORT, SYSTEM, DCM_SOP_CLASS), so only
     * the constant name separates them.
     */
    DICOM_QUERY(ParticipantObjectTypeRoleEnum.REPORT, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.DCM_SOP_CLASS),
    SOP_CLASS(ParticipantObjectTypeRoleEnum.REPORT, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.DCM_SOP_CLASS),

    /**
     * An HL7 query takes the QUERY role with a PIX query identifier type.
     */
    HL7_QUERY(ParticipantObjectTypeRoleEnum.QUERY, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.IHE_PIX_QUERY),
    /**
     * The audit log is a SECURITY_RESOURCE identified by a URI.
     */
    AUDIT_LOG(ParticipantObjectTypeRoleEnum.SECURITY_RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.URI),
    /**
     * Tasks and jobs are RESOURCE objects with their own identifier types.
     */
    TASK(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_TASK),
    JOB(ParticipantObjectTypeRoleEnum.RESOURCE, ParticipantObjectTypeEnum.SYSTEM, ParticipantObjectIdTypeEnum.TM_JOB);

    private final ParticipantObjectTypeRoleEnum participantObjectTypeRoleEnum;
    private final ParticipantObjectTypeEnum participantObjectTypeEnum;
    private final ParticipantObjectIdTypeEnum participantObjectIdTypeEnum;

    ParticipantObjectType(ParticipantObjectTypeRoleEnum participantObjectTypeRoleEnum,
                          ParticipantObjectTypeEnum participantObjectTypeEnum,
                          ParticipantObjectIdTypeEnum participantObjectIdTypeEnum) {
        this.participantObjectTypeRoleEnum = participantObjectTypeRoleEnum;
        this.participantObjectTypeEnum = participantObjectTypeEnum;
        this.participantObjectIdTypeEnum = participantObjectIdTypeEnum;
    }

    public ParticipantObjectTypeRoleEnum getParticipantObjectTypeRoleEnum() {
        return participantObjectTypeRoleEnum;
    }

    public ParticipantObjectTypeEnum getParticipantObjectTypeEnum() {
        return participantObjectTypeEnum;
    }

    public ParticipantObjectIdTypeEnum getParticipantObjectIdTypeEnum() {
        return participantObjectIdTypeEnum;
    }

}
