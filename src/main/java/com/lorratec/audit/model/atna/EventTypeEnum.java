/*
 * Holds the fixed set of audit event type codes; each constant carries one EventTypeCode that the
 * nested builder creates once, at class initialisation, from a code, a code system name and a
 * display text. getValue hands out that prebuilt code for writing into an audit message.
 * fromCodeAndSystem runs the reverse path, turning a code and system read back from a message into
 * the matching constant. The constants use three code systems: "TM", "DCM" and "IHE Transactions".
 */
package com.lorratec.audit.model.atna;

public enum EventTypeEnum {

    /**
     * TM constants use the codes 42200 to 42213 in sequence; a new entry needs a code not yet used
     * in its system, or fromCodeAndSystem would only ever find the earlier of the two.
     */
    TM_USER_GROUP(EventTypeBuilder.buildEventType("42200", "TM", "User Group")),
    TM_USER_ROLE(EventTypeBuilder.buildEventType("42201", "TM", "User Role")),
    TM_USER(EventTypeBuilder.buildEventType("42202", "TM", "User")),
    TM_USER_PROPERTIES(EventTypeBuilder.buildEventType("42203", "TM", "User properties")),
    TM_USER_PREFERENCES(EventTypeBuilder.buildEventType("42204", "TM", "User preferences")),
    TM_PRESETS(EventTypeBuilder.buildEventType("42205", "TM", "Presets")),
    TM_AUDIT_LOG(EventTypeBuilder.buildEventType("42206", "TM", "Audit Log")),
    TM_MEASURE_TRACKER(EventTypeBuilder.buildEventType("42207", "TM", "Measure Tracker")),
    TM_DOCUMENT_FORWARD(EventTypeBuilder.buildEventType("42208", "TM", "Document forwarding")),
    TM_FILMER(EventTypeBuilder.buildEventType("42209", "TM", "Filmer action")),
    TM_JOB_START(EventTypeBuilder.buildEventType("42210", "TM", "Start job")),
    TM_JOB_STOP(EventTypeBuilder.buildEventType("42211", "TM", "Stop job")),
    TM_JOB_CANCEL(EventTypeBuilder.buildEventType("42212", "TM", "Cancel job")),
    TM_TASK_PAUSE(EventTypeBuilder.buildEventType("42213", "TM", "Scheduled Task pause")),

    /**
     * fromCodeAndSystem compares DCM codes as exact strings, so "110120" and " 110120" are
     * different codes, and the system name must also match letter for letter.
     */
    DCM_APP_START(EventTypeBuilder.buildEventType("110120", "DCM", "Application Start")),
    DCM_APP_STOP(EventTypeBuilder.buildEventType("110121", "DCM", "Application Stop")),

    DCM_LOGIN(EventTypeBuilder.buildEventType("110122", "DCM", "Login")),
    DCM_LOGOUT(EventTypeBuilder.buildEventType("110123", "DCM", "Logout")),

    // node authentication
    DCM_NODE_AUTH(EventTypeBuilder.buildEventType("110126", "DCM", "Node Authentication")),

    // emergency started
    DCM_EMERGENCY_STARTED(EventTypeBuilder.buildEventType("110127", "DCM", "Emergency Override Started")),

    // network configuration
    DCM_NETWORK_CONFIG(EventTypeBuilder.buildEventType("110128", "DCM", "Network Configuration")),

    // Security configuration
    DCM_SECURITY_CONFIG(EventTypeBuilder.buildEventType("110129", "DCM", "Security Configuration")),
    // Hardware Configuration
    DCM_HARDWARE_CONFIG(EventTypeBuilder.buildEventType("110130", "DCM", "Hardware Configuration")),
    // Software configuration
    DCM_SOFTWARE_CONFIG(EventTypeBuilder.buildEventType("110131", "DCM", "Software Configuration")),
    // Use of restricted function
    DCM_USE_RESTRICTED_FUNCTION(EventTypeBuilder.buildEventType("110132", "DCM", "Use of Restricted Function")),
    // Audit recording stopped
    DCM_AUDIT_RECORDING_STOPPED(EventTypeBuilder.buildEventType("110133", "DCM", "Audit Recording Stopped")),
    // Audit recording started
    DCM_AUDIT_RECORDING_STARTED(EventTypeBuilder.buildEventType("110134", "DCM", "Audit Recording Started")),
    // Object Security Attributes Changed
    DCM_OBJ_SECURITY_ATTR_CHANGED(EventTypeBuilder.buildEventType("110135", "DCM", "Object Security Attributes Changed")),
    // Security roles changed
    DCM_SECURITY_ROLES_CHANGED(EventTypeBuilder.buildEventType("110136", "DCM", "Security Roles Changed")),
    // User security attributes changed
    DCM_USER_SECURITY_ATTRIBUTES_CHANGED(EventTypeBuilder.buildEventType("110137", "DCM", "User Security Attributes Changed")),
    // Emergency override stopped
    DCM_EMERGENCY_OVERRIDE_STOPPED(EventTypeBuilder.buildEventType("110138", "DCM", "Emergency Override Stopped")),
    // remote service operation started
    DCM_REMOTE_SERVICE_OPERATION_STARTED(EventTypeBuilder.buildEventType("110139", "DCM", "Remote Service Operation Started")),
    // remote service operation stopped
    DCM_REMOTE_SERVICE_OPERATION_STOPPED(EventTypeBuilder.buildEventType("110140", "DCM", "Remote Service Operation Stopped")),
    // local service operation started
    DCM_LOCAL_SERVICE_OPERATION_STARTED(EventTypeBuilder.buildEventType("110141", "DCM", "Local Service Operation Started")),
    // local service operation stopped
    DCM_LOCAL_SERVICE_OPERATION_STOPPED(EventTypeBuilder.buildEventType("110142", "DCM", "Local Service Operation Stopped")),

    // Patient identity feed
    ITI_8_PATIENT_IDENTITY_FEED(EventTypeBuilder.buildEventType("ITI-8", "IHE Transactions", "Patient Identity Feed")),
    // PIX query
    ITI_9_PIX_QUERY(EventTypeBuilder.buildEventType("ITI-9", "IHE Transactions", "PIX Query")),
    // PIX update notification
    ITI_10_PIX_UPDATE_NOTIFICATION(EventTypeBuilder.buildEventType("ITI-10", "IHE Transactions", "PIX Update Notification")),
    // Registry Stored Query
    ITI_18_REGISTRY_STORED_QUERY(EventTypeBuilder.buildEventType("ITI-18", "IHE Transactions", "Registry Stored Query")),
    // Patient demographics query
    ITI_21_PATIENT_DEMOGRAPHIS_QUERY(EventTypeBuilder.buildEventType("ITI-21", "IHE Transactions", "Patient Demographics Query")),
    // Patient demographics and visit query
    ITI_22_PATIENT_DEMOGRAPHICS_AND_VISIT_QUERY(EventTypeBuilder.buildEventType("ITI-22", "IHE Transactions", "Patient Demographics and Visit Query")),
    /**
     * These share the "IHE Transactions" system with the ITI-8 to ITI-22 entries above, and their
     * codes carry the "ITI-" prefix, so a lookup must pass "ITI-38", not "38".
     */
    ITI_38_CROSSGATEWAY_QUERY(EventTypeBuilder.buildEventType("ITI-38", "IHE Transactions", "Cross Gateway Query")),
    ITI_39_CROSSGATEWAY_RETRIEVE(EventTypeBuilder.buildEventType("ITI-39", "IHE Transactions", "Cross Gateway Retrieve")),
    ITI_41_PROVIDE_AND_REGISTER_DOCUMENT_SET_B(EventTypeBuilder.buildEventType("ITI-41", "IHE Transactions", "Provide and Register Document Set-b")),
    ITI_42_REGISTER_DOCUMENT_SET_B(EventTypeBuilder.buildEventType("ITI-42", "IHE Transactions", "Register Document Set-b")),
    ITI_43_RETRIEVE_DOCUMENT_SET(EventTypeBuilder.buildEventType("ITI-43", "IHE Transactions", "Retrieve Document Set")),
    // Patient Identity Feed
    ITI_44_PATIENT_IDENTITY_FEED(EventTypeBuilder.buildEventType("ITI-44", "IHE Transactions", "Patient Identity Feed")),
    // PIX Query
    ITI_45_PIX_QUERY(EventTypeBuilder.buildEventType("ITI-45", "IHE Transactions", "PIX Query")),
    // PIX Update Notification
    ITI_46_PIX_UPDATE_NOTIFICATION(EventTypeBuilder.buildEventType("ITI-46", "IHE Transactions", "PIX Update Notification")),
    // Patient demographics query
    ITI_47_PATIENT_DEMOGRAPHICS_QUERY(EventTypeBuilder.buildEventType("ITI-47", "IHE Transactions", "Patient Demographics Query")),
    // Multi-Patient query
    ITI_51_MULTI_PATIENT_QUERY(EventTypeBuilder.buildEventType("ITI-51", "IHE Transactions", "Multi-Patient Query")),
    // XCF Fetch
    ITI_63_XCF_FETCH(EventTypeBuilder.buildEventType("ITI-63", "IHE Transactions", "XCF Fetch"));

    /**
     * The one EventTypeCode built for this constant; every getValue call returns this same object
     * rather than a copy.
     */
    EventTypeCode eventType;

    /**
     * Runs once per constant during enum initialisation, taking the object built by
     * EventTypeBuilder.buildEventType.
     */
    EventTypeEnum(EventTypeCode eventType) {
        this.eventType = eventType;
    }

    /**
     * Returns the shared instance, so changing its code, system or text through setters changes it
     * for every later user of the constant and for fromCodeAndSystem.
     */
    public EventTypeCode getValue() {
        return eventType;
    }

    /**
     * Scans all constants in declaration order and returns the first whose code and code system
     * name both equal the arguments, or null when none does. For example ("110122", "DCM") gives
     * DCM_LOGIN, while ("110122", "TM") gives null because the system differs. Because equals is
     * called on the stored values, null arguments simply match nothing. Display text is not
     * compared, so ITI-8 and ITI-44, which share the text "Patient Identity Feed", stay distinct.
     */
    public static EventTypeEnum fromCodeAndSystem(String csd, String system){
        for (EventTypeEnum id : values()){
            if (id.getValue().getCsdCode().equals(csd) && id.getValue().getCodeSystemName().equals(system)){
                return id;
            }
        }
        return null;
    }

    /**
     * Public factory used by the constant initialisers above; the private constructor keeps it
     * from being instantiated.
     */
    public static class EventTypeBuilder{

        private EventTypeBuilder(){}

        /**
         * Creates a new EventTypeCode on each call and sets its code, code system name and
         * original text, so no two constants share one object.
         */
        public static EventTypeCode buildEventType(String csd, String codeSystemName, String originalText){
            EventTypeCode eventId = new EventTypeCode();
            eventId.setCsdCode(csd);
            eventId.setCodeSystemName(codeSystemName);
            eventId.setOriginalText(originalText);
            return eventId;
        }
    }

}
