/*
 * Session-scoped message holding patientId, studyId and fromTmr in fields 0 to 2. Unlike the
 * create message, it has no report number, so fromTmr sits at index 2 here.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * Message for deletion of Winscribe report.
 *
 */
public class DeleteWinscribeReportMessage extends Message {

    private static final long serialVersionUID = 6809012066715301722L;
    
    public DeleteWinscribeReportMessage(String sessionIdentifier, String patientId, String studyId, 
                                        boolean fromTmr) {
        super(sessionIdentifier);
        put(patientId);
        put(studyId);
        put(fromTmr);
    }
    
    public String getPatientId() {
        return (String) get(0);
    }
    
    public String getStudyId() {
        return (String) get(1);
    }
    
    public boolean isFromTmr(){
        return (Boolean) get(2);
    }

}
