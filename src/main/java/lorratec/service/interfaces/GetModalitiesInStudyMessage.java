/*
 * Requests the modalities in a study, carrying the study instance UID at index 0. The getter
 * throws a plain Exception when that slot is missing. toString turns any failure into a logged
 * error and a null result.
 */
package lorratec.service.interfaces;

import lorratec.net.Message;
import lorratec.util.System_Out_Display;

/**
 * Requests the modalities contained in a study, given its study instance UID.
 *
 */
public class GetModalitiesInStudyMessage extends Message {

    static final long serialVersionUID = 123456L;

    public GetModalitiesInStudyMessage(String ident, String studyInstanceUID) {
        super(ident);
        put(studyInstanceUID);
    }

    public String getStudyInstanceUID() throws Exception {
        // Throws rather than returning null when the UID slot is missing.
        if (size() < 1) {
            throw new Exception("GetModalitiesInStudyMessage.getStudyInstanceUID: size of data = " + size()
                    + " while minimum size is 7");
        }
        return ((String) get(0));
    }

    public String toString() {
        try {
            // Example result: GetModalitiesInStudyMessage[studyIUID="1.2.3"].
            return "GetModalitiesInStudyMessage[studyIUID=\"" + getStudyInstanceUID() + "\"]";
        } catch (Throwable t) {
            // Any Throwable, including a ClassCastException, is logged here, and the method
            // returns null.
            System_Out_Display.addSaveError(t, "Impossible to display content of GetModalitiesInStudyMessage");
        }
        return null;
    }
}
