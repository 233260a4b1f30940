/*
 * Chooses the SessionElement class for an ElMM. A dicomStudy becomes a video element or a study
 * element depending on the photometric interpretation check, and anything else gets the plain
 * wrapper.
 */
package lorratec.entity.tmpTool;

import lorratec.db.ElMM;
import lorratec.om.image.dicomStudy;
import lorratec.util.DicomUtilities;

public final class SessionElementFactory {

    static SessionElement createSessionElement(ElMM elmm, final SessionDocument document, Session session) {

        SessionElement sessionElement;
        if (elmm instanceof dicomStudy) {
           // Only a dicomStudy reaches this check, so the casts below match the tested type.
           if (DicomUtilities.isDicomMPEGVideoPhotometricInterpretation(elmm)) {
               sessionElement = new DicomVideoElement((dicomStudy)elmm, document, session);
           } else {
                sessionElement = new DicomStudyElement((dicomStudy)elmm, document, session);
           }
       } else {            
           sessionElement = new SessionElement(elmm, document, session);
        }
        return sessionElement;
    }

}
