/*
 * Catalogue of auditable events: each constant fixes the event action, the event id and an
 * optional event-type code, read back through three getters. Many constants share an id and are
 * told apart by action or by type; a null type means action and id alone describe the event.
 */
package com.lorratec.audit.api;

import com.lorratec.audit.model.atna.EventActionEnum;
import com.lorratec.audit.model.atna.EventIdEnum;
import com.lorratec.audit.model.atna.EventTypeEnum;

public enum  AuditorEventType {

    /**
     * The DICOM send pair uses different ids and actions: EXECUTE for the begin transfer, READ for
     * the end.
     */
    AUDIT_BEGIN_DICOM_SEND(EventActionEnum.EXECUTE, EventIdEnum.DCM_BEGIN_TX, null),
    AUDIT_END_DICOM_SEND(EventActionEnum.READ, EventIdEnum.DCM_END_TX, null),
    AUDIT_DICOM_QUERY(EventActionEnum.EXECUTE, EventIdEnum.DCM_QUERY, null),
    /**
     * Start and stop share action and id, so the type is the only distinction; these are the two
     * types ApplicationActivity uses.
     */
    AUDIT_APPLICATION_START(EventActionEnum.EXECUTE, EventIdEnum.DCM_APP_ACTIVITY, EventTypeEnum.DCM_APP_START),
    AUDIT_APPLICATION_STOP(EventActionEnum.EXECUTE, EventIdEnum.DCM_APP_ACTIVITY, EventTypeEnum.DCM_APP_STOP),
    /**
     * DCM_ACCESSED is shared by study creation (CREATE), data access (READ), series updates
     * (UPDATE) and filmer output, which is also CREATE and differs from study creation only by its
     * TM_FILMER type.
     */
    AUDIT_STUDY_CREATED(EventActionEnum.CREATE, EventIdEnum.DCM_ACCESSED, null),
    AUDIT_DATA_ACCESSED(EventActionEnum.READ, EventIdEnum.DCM_ACCESSED, null),
    AUDIT_STUDY_DELETED(EventActionEnum.DELETE, EventIdEnum.DCM_DELETED, null),
    /**
     * Acquisition, storage, export, import and community events use READ or CREATE with their own
     * ids and no type.
     */
    AUDIT_BUNDLE_ACQUIRED(EventActionEnum.READ, EventIdEnum.TM_BUNDLE_END_TX, null),
    AUDIT_DICOM_ACQUIRED(EventActionEnum.READ, EventIdEnum.TM_DICOM_ACQUIRED, null),
    AUDIT_STORE_DOCUMENT(EventActionEnum.READ, EventIdEnum.TM_STORE, null),
    AUDIT_EXPORT(EventActionEnum.READ, EventIdEnum.DCM_EXPORT, null),
    AUDIT_IMPORT(EventActionEnum.CREATE, EventIdEnum.DCM_IMPORT, null),
    AUDIT_COMMUNITY_SCHEDULATED_TASK(EventActionEnum.CREATE, EventIdEnum.TM_AUDIT_COMMUNITY_SCHEDULATED_TASK, null),
    AUDIT_COMMUNITY_DMI(EventActionEnum.CREATE, EventIdEnum.TM_COMMUNITY_DMI_NOTIFICATION, null),

    /**
     * Login and logout share DCM_USER_AUTH and EXECUTE and differ only by type.
     */
    AUDIT_LOGIN(EventActionEnum.EXECUTE, EventIdEnum.DCM_USER_AUTH, EventTypeEnum.DCM_LOGIN),
    AUDIT_LOGOUT(EventActionEnum.EXECUTE, EventIdEnum.DCM_USER_AUTH, EventTypeEnum.DCM_LOGOUT),
    /**
     * VIP marking and patient modification both map to UPDATE on DCM_PATIENT_RECORD with no type,
     * so their values are identical and only the constant name separates them.
     */
    AUDIT_VIP_PATIENT(EventActionEnum.UPDATE, EventIdEnum.DCM_PATIENT_RECORD, null),
    AUDIT_READ_PATIENT(EventActionEnum.READ, EventIdEnum.DCM_PATIENT_RECORD, null),
    AUDIT_ADD_PATIENT(EventActionEnum.CREATE, EventIdEnum.DCM_PATIENT_RECORD, null),
    AUDIT_MODIFY_PATIENT(EventActionEnum.UPDATE, EventIdEnum.DCM_PATIENT_RECORD, null),
    AUDIT_DELETE_PATIENT(EventActionEnum.DELETE, EventIdEnum.DCM_PATIENT_RECORD, null),
    AUDIT_ADD_WORKLIST(EventActionEnum.CREATE, EventIdEnum.DCM_ORDER_RECORD, null),
    AUDIT_MODIFY_WORKLIST(EventActionEnum.UPDATE, EventIdEnum.DCM_ORDER_RECORD, null),
    AUDIT_DELETE_WORKLIST(EventActionEnum.DELETE, EventIdEnum.DCM_ORDER_RECORD, null),
    AUDIT_ADD_NOTE(EventActionEnum.CREATE, EventIdEnum.TM_NOTES_MGT, null),
    AUDIT_REMOVE_NOTE(EventActionEnum.DELETE, EventIdEnum.TM_NOTES_MGT, null),
    AUDIT_ADD_MESSAGE(EventActionEnum.CREATE, EventIdEnum.TM_MSG_MGT, null),
    AUDIT_REMOVE_MESSAGE(EventActionEnum.DELETE, EventIdEnum.TM_MSG_MGT, null),
    AUDIT_ADD_LABEL(EventActionEnum.CREATE, EventIdEnum.TM_LABEL_MGT, null),
    AUDIT_REMOVE_LABEL(EventActionEnum.DELETE, EventIdEnum.TM_LABEL_MGT, null),
    AUDIT_UPDATE_LABEL(EventActionEnum.UPDATE, EventIdEnum.TM_LABEL_MGT, null),
    /**
     * User management forms a grid under TM_USER_MGT: five types (user, role, preferences,
     * presets, properties) each take CREATE, DELETE and UPDATE, fifteen constants in all; for
     * example AUDIT_UPDATE_USER_ROLE is UPDATE plus TM_USER_ROLE. The measure constants between
     * them use TM_MEASURE_MGT instead.
     */
    AUDIT_ADD_USER(EventActionEnum.CREATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER),
    AUDIT_REMOVE_USER(EventActionEnum.DELETE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER),
    AUDIT_UPDATE_USER(EventActionEnum.UPDATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER),
    AUDIT_ADD_MEASURE(EventActionEnum.CREATE, EventIdEnum.TM_MEASURE_MGT, null),
    AUDIT_DELETE_MEASURE(EventActionEnum.DELETE, EventIdEnum.TM_MEASURE_MGT, null),
    AUDIT_ADD_USER_ROLE(EventActionEnum.CREATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_ROLE),
    AUDIT_REMOVE_USER_ROLE(EventActionEnum.DELETE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_ROLE),
    AUDIT_UPDATE_USER_ROLE(EventActionEnum.UPDATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_ROLE),
    AUDIT_ADD_USER_PREFERENCES(EventActionEnum.CREATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_PREFERENCES),
    AUDIT_REMOVE_USER_PREFERENCES(EventActionEnum.DELETE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_PREFERENCES),
    AUDIT_UPDATE_USER_PREFERENCES(EventActionEnum.UPDATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_PREFERENCES),
    AUDIT_ADD_USER_PRESET(EventActionEnum.CREATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_PRESETS),
    AUDIT_REMOVE_USER_PRESET(EventActionEnum.DELETE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_PRESETS),
    AUDIT_UPDATE_USER_PRESET(EventActionEnum.UPDATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_PRESETS),
    AUDIT_ADD_USER_PROPERTY(EventActionEnum.CREATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_PROPERTIES),
    AUDIT_REMOVE_USER_PROPERTY(EventActionEnum.DELETE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_PROPERTIES),
    AUDIT_UPDATE_USER_PROPERTY(EventActionEnum.UPDATE, EventIdEnum.TM_USER_MGT, EventTypeEnum.TM_USER_PROPERTIES),
    AUDIT_TRUE_SIZE_PRINTING(EventActionEnum.CREATE, EventIdEnum.TM_CONSENT, null),
    /**
     * Forwarding reuses the DICOM transfer ids with READ and the TM_DOCUMENT_FORWARD type;
     * AUDIT_END_FORWARD has the same action and id as AUDIT_END_DICOM_SEND, so the type alone
     * separates them, while the begin pair also differs in action.
     */
    AUDIT_BEGIN_FORWARD(EventActionEnum.READ, EventIdEnum.DCM_BEGIN_TX,EventTypeEnum.TM_DOCUMENT_FORWARD),
    AUDIT_END_FORWARD(EventActionEnum.READ, EventIdEnum.DCM_END_TX, EventTypeEnum.TM_DOCUMENT_FORWARD),
    AUDIT_UPDATE_SERIES(EventActionEnum.UPDATE, EventIdEnum.DCM_ACCESSED, null),
    AUDIT_UPDATE_REPORT_STATUS(EventActionEnum.UPDATE, EventIdEnum.TM_REPORTING, null),

    /**
     * The PIX query shares EXECUTE and DCM_QUERY with AUDIT_DICOM_QUERY and is told apart by its
     * ITI_9_PIX_QUERY type.
     */
    AUDIT_PIX_QUERY(EventActionEnum.EXECUTE, EventIdEnum.DCM_QUERY, EventTypeEnum.ITI_9_PIX_QUERY),
    /**
     * Deleting the audit log is DELETE and accessing it is EXECUTE, both on DCM_AUDIT_USED.
     */
    AUDIT_AUDIT_LOG_DELETED(EventActionEnum.DELETE, EventIdEnum.DCM_AUDIT_USED, null),
    AUDIT_AUDIT_LOG_ACCESSED(EventActionEnum.EXECUTE, EventIdEnum.DCM_AUDIT_USED, null),
    AUDIT_FILMER(EventActionEnum.CREATE, EventIdEnum.DCM_ACCESSED, EventTypeEnum.TM_FILMER),
    /**
     * Scheduled tasks use TM_TASK_MGT; create, update and delete carry no type, while pause is
     * EXECUTE with TM_TASK_PAUSE.
     */
    AUDIT_CREATE_SCHEDULED_TASK(EventActionEnum.CREATE, EventIdEnum.TM_TASK_MGT, null),
    AUDIT_UPDATE_SCHEDULED_TASK(EventActionEnum.UPDATE, EventIdEnum.TM_TASK_MGT, null),
    AUDIT_DELETE_SCHEDULED_TASK(EventActionEnum.DELETE, EventIdEnum.TM_TASK_MGT, null),
    AUDIT_PAUSE_SCHEDULED_TASK(EventActionEnum.EXECUTE, EventIdEnum.TM_TASK_MGT, EventTypeEnum.TM_TASK_PAUSE),

    /**
     * Job start, stop and cancel are all EXECUTE on TM_TASK_EXEC, distinguished only by type.
     */
    AUDIT_START_JOB(EventActionEnum.EXECUTE, EventIdEnum.TM_TASK_EXEC, EventTypeEnum.TM_JOB_START),
    AUDIT_STOP_JOB(EventActionEnum.EXECUTE, EventIdEnum.TM_TASK_EXEC, EventTypeEnum.TM_JOB_STOP),
    AUDIT_CANCEL_JOB(EventActionEnum.EXECUTE, EventIdEnum.TM_TASK_EXEC, EventTypeEnum.TM_JOB_CANCEL);

    private final EventActionEnum eventActionEnum;
    private final EventIdEnum eventIdEnum;
    private final EventTypeEnum eventTypeEnum;

    AuditorEventType(EventActionEnum eventActionEnum,
                     EventIdEnum eventIdEnum,
                     EventTypeEnum eventTypeEnum) {
        this.eventActionEnum = eventActionEnum;
        this.eventIdEnum = eventIdEnum;
        this.eventTypeEnum = eventTypeEnum;
    }

    public EventActionEnum getEventActionEnum() {
        return eventActionEnum;
    }

    public EventIdEnum getEventIdEnum() {
        return eventIdEnum;
    }

    public EventTypeEnum getEventTypeEnum() {
        return eventTypeEnum;
    }

}
