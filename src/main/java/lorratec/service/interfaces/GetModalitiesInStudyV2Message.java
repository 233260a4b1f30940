/*
 * Same request as GetModalitiesInStudyMessage, but keyed by an ElMM.StudyIdentifier at index 0
 * instead of a UID string. The getter throws a plain Exception when that slot is missing. toString
 * logs any failure and returns null.
 */
package lorratec.service.interfaces;

import lorratec.db.ElMM;
import lorratec.net.Message;
import lorratec.util.System_Out_Display;

public class GetModalitiesInStudyV2Message extends Message {

    static final long serialVersionUID = 123456L;

    public GetModalitiesInStudyV2Message(String ident, ElMM.StudyIdentifier studyIdentifier) {
        super(ident);
        put(studyIdentifier);
    }

    /**
     * Callers must handle the checked Exception even though the constructor always fills index 0.
     */
    public ElMM.StudyIdentifier getStudyIdentifier() throws Exception {
        if (size() < 1) {
            throw new Exception("GetModalitiesInStudyV2Message.getStudyInstanceUID: size of data = " + size()
                    + " while minimum size is 7");
        }
        return ((ElMM.StudyIdentifier) get(0));
    }

    public String toString() {
        try {
            // The text between the quotes comes from the toString of StudyIdentifier.
            return "GetModalitiesInStudyV2Message[studyIdentifier=\"" + getStudyIdentifier() + "\"]";
        } catch (Throwable t) {
            // Any Throwable is logged here and null is returned.
            System_Out_Display.addSaveError(t, "Impossible to display content of GetModalitiesInStudyMessage");
        }
        return null;
    }
}
