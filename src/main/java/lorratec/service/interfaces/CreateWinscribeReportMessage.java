/*
 * Session-scoped message holding patientId, studyId, reportNumber and fromTmr in fields 0 to 3,
 * each read back by its own getter at the same position.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * Message for creation of Winscribe report.
 *
 */
public class CreateWinscribeReportMessage extends Message {

    private static final long serialVersionUID = 6809012066715301722L;
    
    public CreateWinscribeReportMessage(String sessionIdentifier, String patientId, String studyId, 
                                        Integer reportNumber, boolean fromTmr) {
        super(sessionIdentifier);
        put(patientId);
        put(studyId);
        put(reportNumber);
        put(fromTmr);
    }
    
    public String getPatientId() {
        return (String) get(0);
    }
    
    public String getStudyId() {
        return (String) get(1);
    }
    
    public Integer getReportNumber() {
        return (Integer) get(2);
    }
    
    public boolean isFromTmr(){
        // Unboxes the stored Boolean, which is never null because the constructor boxes a
        // primitive.
        return (Boolean) get(3);
    }

}
