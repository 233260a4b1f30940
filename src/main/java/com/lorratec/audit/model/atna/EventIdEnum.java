/*
 * Maps named audit events to EventID values, each carrying a code, a code system ("TM" or "DCM")
 * and descriptive original text. A small factory creates these values once, when the enum loads.
 * fromCodeAndSystem does the reverse lookup, using the code and the system together.
 */
package com.lorratec.audit.model.atna;

/**
 * TM entries use codes 42100 to 42114, and DCM entries use codes from 110100 listed out of numeric
 * order. The order does not matter because lookup scans every constant, and each code appears
 * once, so at most one constant matches.
 */
public enum EventIdEnum {

    TM_USER_MGT(EventIDBuilder.buildEventID("42100", "TM", "Users Management")),
    TM_MEASURE_MGT(EventIDBuilder.buildEventID("42101", "TM", "Measures Management")),
    TM_LABEL_MGT(EventIDBuilder.buildEventID("42102", "TM", "Labels Management")),
    TM_NOTES_MGT(EventIDBuilder.buildEventID("42103", "TM", "Notes Management")),
    TM_MSG_MGT(EventIDBuilder.buildEventID("42104", "TM", "Messages Management")),
    TM_DOSES_MGT(EventIDBuilder.buildEventID("42105", "TM", "Doses Management")),
    TM_REPORTING(EventIDBuilder.buildEventID("42106", "TM", "Reporting")),
    TM_CONSENT(EventIDBuilder.buildEventID("42107", "TM", "Consent Management")),
    TM_COMMUNITY_DMI_NOTIFICATION(EventIDBuilder.buildEventID("42108", "TM", "DMI Notification")),
    TM_AUDIT_COMMUNITY_SCHEDULATED_TASK(EventIDBuilder.buildEventID("42109", "TM", "Community Scheduled Task")),
    TM_BUNDLE_END_TX(EventIDBuilder.buildEventID("42110", "TM", "Bundle Transferred")),
    TM_STORE(EventIDBuilder.buildEventID("42111", "TM", "Document stored")),
    TM_DICOM_ACQUIRED(EventIDBuilder.buildEventID("42112", "TM", "Dicom acquired")),
    TM_TASK_MGT(EventIDBuilder.buildEventID("42113", "TM", "Scheduled Task Management")),
    TM_TASK_EXEC(EventIDBuilder.buildEventID("42114", "TM", "Scheduled Task Execution")),
    DCM_APP_ACTIVITY(EventIDBuilder.buildEventID("110100", "DCM", "Application Activity")),
    DCM_AUDIT_USED(EventIDBuilder.buildEventID("110101", "DCM", "Audit Log Used")),
    DCM_BEGIN_TX(EventIDBuilder.buildEventID("110102", "DCM", "Begin Transferring DICOM Instances")),
    DCM_END_TX(EventIDBuilder.buildEventID("110104", "DCM", "DICOM Instances Transferred")),
    DCM_IMPORT(EventIDBuilder.buildEventID("110107", "DCM", "Import")),
    DCM_EXPORT(EventIDBuilder.buildEventID("110106", "DCM", "Export")),
    DCM_ACCESSED(EventIDBuilder.buildEventID("110103", "DCM", "DICOM Instances Accessed")),
    DCM_DELETED(EventIDBuilder.buildEventID("110105", "DCM", "DICOM Study Deleted")),
    DCM_QUERY(EventIDBuilder.buildEventID("110112", "DCM", "Query")), DCM_SECURITY(EventIDBuilder.buildEventID("110113", "DCM", "Security Alert")),
    DCM_USER_AUTH(EventIDBuilder.buildEventID("110114", "DCM", "User Authentication")),
    DCM_ORDER_RECORD(EventIDBuilder.buildEventID("110109", "DCM", "Order Record")),
    DCM_PATIENT_RECORD(EventIDBuilder.buildEventID("110110", "DCM", "Patient Record"));

    /**
     * Created once per constant and shared: getValue returns this same mutable object, so setting
     * a field on it changes the value every later caller sees.
     */
    EventID eventId;

    private EventIdEnum(EventID eventId) {
        this.eventId = eventId;
    }

    public EventID getValue() {
        return eventId;
    }

    public static EventIdEnum fromCodeAndSystem(String csd, String system) {
        for (EventIdEnum id : EventIdEnum.values()) {
            // Both code and system must match, and equals runs on the constant's own values, so a
            // null argument fails to match rather than throwing. ("110112", "DCM") gives
            // DCM_QUERY, while ("110112", "TM") gives null.
            if (id.getValue().getCsdCode().equals(csd) && id.getValue().getCodeSystemName().equals(system)) {
                return id;
            }
        }
        // An unknown pair yields null rather than an exception, so callers must check the result.
        return null;
    }

    static class EventIDBuilder {

        private EventIDBuilder() {
        }

        /**
         * Sets only the three given fields on a fresh EventID.
         */
        static EventID buildEventID(String csd, String codeSystemName, String originalText) {
            EventID eventId = new EventID();
            eventId.setCsdCode(csd);
            eventId.setCodeSystemName(codeSystemName);
            eventId.setOriginalText(originalText);
            return eventId;
        }
    }

}
