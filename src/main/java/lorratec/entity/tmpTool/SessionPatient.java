/*
 * Wraps a Patient and builds its studies from the documents of the shared Session.
 * getSessionStudies keeps the DocMMs whose first patient matches by primary identifier and name.
 * It then groups them by study, wraps each group in a SessionStudy and sorts the result,
 * rebuilding the list on every call. getPropertyValue exposes that list, builds a digest-based
 * filename or hands the path to the Patient. Anonymisation replaces the Patient with one built
 * from AnonymousInfo.
 */
package lorratec.entity.tmpTool;

import java.io.ByteArrayInputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.DocMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.generic.AnonymousInfo;
import lorratec.security.FileDigestor;
import lorratec.util.Condition;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.VectorPropertiesAdapter;

public class SessionPatient implements IProperties, IExportable, IAnonymisable {
  private Patient patient;
  private Session session;

  public SessionPatient(Patient patient, Session session) {
    this.patient = patient;
    this.session = session;
  }

  public String getCategory() {
    return patient.getCategory();
  }

  public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
    if (position >= propertyDescription.length) {
      return this;
    }
    switch (propertyDescription[position]) {
      case 124 :
      case 503 :
        // Keys 124 and 503 both expose the sorted study list and continue the path after the key.
        return new VectorPropertiesAdapter<SessionStudy>(getSessionStudies()).getPropertyValue(propertyDescription,
                                                                                               position + 1);
      case 522 :
        String filename;
        // The name is hashed with SHA-1 and the result with MD5, so the name does not appear in
        // the filename when both digests succeed; getBytes uses the platform default charset.
        try {
          filename = lorratec.security.FileDigestor.sha1Digest(new ByteArrayInputStream(patient.getName().getBytes()));
        } catch (lorratec.security.FileDigestor.FileDigestorException e) {
          lorratec.util.System_Out_Display.addSaveError(e);
          // If SHA-1 fails, the error is logged and the identifier and name, joined by an
          // underscore, are fed to MD5 instead.
          filename = patient.getPrimaryIdentifierValue() + "_" + patient.getName();
        }
        try {
          filename = lorratec.security.FileDigestor.md5Digest(new ByteArrayInputStream(filename.getBytes()));
        } catch (lorratec.security.FileDigestor.FileDigestorException e) {
          // If MD5 fails, the error is logged and the previous string is kept as the filename
          // source.
          System_Out_Display.addSaveError(e, "Error while digesting string");
        }
        return FileUtilities.convertStringToFileName(filename);
      default:
         return patient.getPropertyValue(propertyDescription, position);
    }
  }

  protected Vector getSessionStudies() {
    //get the patient's documents
    List documents = VectorUtilities.collect(session.getDocuments(), new Condition() {
      public boolean test(Object object) {
        if (!(object instanceof DocMM)) {
          return false;
        }
        Vector patients = ((DocMM)object).getPatients();
        // Documents with no patient are excluded, and only the first patient of a document is
        // compared.
        if (patients == null || patients.isEmpty()) {
          return false;
        }
        final Patient patient2 = (Patient)patients.firstElement();
        // Both comparisons ignore case and treat two nulls as equal, so a document matches only
        // when identifier and name agree.
        return StringUtils.equalsIgnoreCase(patient.getPrimaryIdentifierValue(),
                                            patient2.getPrimaryIdentifierValue()) && StringUtils.equalsIgnoreCase
            (patient.getName(), patient2.getName());
      }
    });    
    //group them by study
    List<List<DocMM>> classifiedDocs = basicElHeader.classifyDocsAccordingToStudy(documents);

    
    List studies = VectorUtilities.transform(classifiedDocs, new Operation() {
      public Object perform(Object object) {
        return new SessionStudy((List<DocMM>)object, SessionPatient.this, session);
      }
    });
    // Studies are ordered by the string form of path {105, 300}; if either lookup throws, the pair
    // is ordered by toString instead.
    Vector sorted = VectorUtilities.sort(studies, new Comparator() {
          public int compare(Object object1, Object object2) {
            try {
              Object acqDate1 =
                  ((IProperties)object1).getPropertyValue(new int[] {105, 300}, 0);
              Object acqDate2 =
                  ((IProperties)object2).getPropertyValue(new int[] {105, 300}, 0);
              return acqDate1.toString().compareTo(acqDate2.toString());
            } catch (PropertiesException e) {
              return object1.toString().compareTo(object2.toString());
            }
          }
        }
    );
    return sorted;
  }

  public Vector getSubElements() {
    return getSessionStudies();
  }

  public void startOfExport() throws PublisherException {

  }

  public void endOfExport() {
  }

  public void anonymize(AnonymousInfo info) throws IAnonymisable.AnonymizationFailedException {
    // The birth date is carried over from the old Patient; only the name and primary identifier
    // come from AnonymousInfo.
    patient = new Patient(info.getPatientName(), info.getPrimaryIdentifier(), patient.getBirthDate());
  }

  public boolean isAnonymizable() {
    return true;
  }

  public static String digestIfTooLong(String string){
    if (string==null) return null;
    // Strings of up to 32 characters are returned unchanged; longer ones become their MD5 digest,
    // or their first 32 characters if digesting fails.
    if (string.length()>32) {
      try {
        return lorratec.security.FileDigestor.md5Digest(new ByteArrayInputStream(string.getBytes()));
      } catch (lorratec.security.FileDigestor.FileDigestorException e) {
        System_Out_Display.addSaveError(e, "Error while digesting string");
        return string.substring(0, 32);
      }
    }
    return string;
  }
}
