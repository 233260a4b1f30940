/*
 * Groups the DocMMs of one study under a SessionPatient and the shared Session. The first document
 * answers most property lookups, and a few keys climb to the patient or the session.
 * getSessionDocuments wraps each document in a new SessionDocument on every call. studyToFilename
 * builds study filenames from two property lookups and shortens long ones through
 * SessionPatient.digestIfTooLong.
 */
package lorratec.entity.tmpTool;

import java.util.List;
import java.util.Vector;

import lorratec.db.DocMM;
import lorratec.util.Condition;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.ShortIdsHelper;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

public class SessionStudy implements IProperties, IExportable {

    /**
     * One helper is shared by all studies, so short ids are computed across every instance rather
     * than per study.
     */
    private static ShortIdsHelper shortIdHelper = new ShortIdsHelper("S" , 500);
    
    private List<DocMM> documents;
    private Session session;
    private SessionPatient patient;

   
    public SessionStudy(List<DocMM> documents, SessionPatient patient, Session session) {
        // The list must be non-empty because several lookups read documents.get(0), and it may not
        // hold any null.
        if (documents == null || documents.isEmpty()) {
            throw new IllegalArgumentException("documents my not be empty");
        }

        if (VectorUtilities.atLeastOne(documents, new Condition(){
            public boolean test(Object object) {
                return object == null;
            }
        })) {
            throw new IllegalArgumentException("documents may not contain null");
        }

        if (session == null) {
            throw new IllegalArgumentException("session my not be empty");
        }
        this.documents = documents;
        this.session = session;
        this.patient = patient;
    }

    public String getCategory() {
        return "Exam";
    }

    public SessionPatient getSessionPatient() {
        return  patient;
    }

    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        if (position >= propertyDescription.length) {
            return this;
        }

        switch (propertyDescription[position]) {
            case 522:
              return SessionStudy.studyToFilename(documents.get(0));
          case 127:
              DocMM doc = documents.get(0);
              // The short id comes from key 127 of the first document with an "s" prefix, passed
              // to the shared helper.
              String id= "s" + doc.getPropertyValue(new int[] { 127 }, 0) ;
              return shortIdHelper.computeShortId(id);
            case 106:
                return patient.getPropertyValue(propertyDescription, position + 1);
            case 501:
            case 527 :
            case 528:
            case 529:
            case 600:
               // These keys are passed unconsumed to the session, which resolves the whole path
               // from the same position.
               return  session.getPropertyValue(propertyDescription, position);
            case 503:
                // Key 503 exposes the wrapped documents and continues the path after the key.
                return new VectorPropertiesAdapter (getSessionDocuments()).getPropertyValue(propertyDescription, position + 1);
            default:

                return documents.get(0).getPropertyValue(propertyDescription, position);
        }
    }

    Vector getSessionDocuments() {
        Vector docs = VectorUtilities.collect(documents, new Operation(){
            public Object perform(Object object) {
                return new SessionDocument((DocMM)object,  SessionStudy.this, session);
            }
        });
        return docs;
    }

    public Vector getSubElements() {
        return getSessionDocuments();
    }

    public void startOfExport() {
    }

    public void endOfExport() {
    }

    /** Nom de fichier d'un examen, construit à partir du patient et du numéro d'examen.
     * @param propsObject objet dont on lit les propriétés de l'examen
     * @return nom de l'examen valide pour une utilisation au niveau du système de fichier
     */
    public static String studyToFilename(IProperties propsObject) throws PropertiesException {
        int[] props = {107, 142};
        // Two lookups on the same array, one starting at position 0 and one at position 1, are
        // joined by an underscore; the result is digested when longer than 32 characters.
        String filename = propsObject.getPropertyValue(props,0) + "_" + propsObject.getPropertyValue(props,1);
        filename = SessionPatient.digestIfTooLong(filename);
        return FileUtilities.convertStringToFileName(filename);
    }

}
