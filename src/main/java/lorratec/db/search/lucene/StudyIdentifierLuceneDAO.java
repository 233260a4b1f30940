/*
 * Turns the parsed study identifier configuration into the Lucene fields that identify a study,
 * mapping each accepted alias to one field and rejecting the rest.
 */
package lorratec.db.search.lucene;

import java.util.ArrayList;
import java.util.List;

import lorratec.db.ElMM;
import lorratec.db.StudyIdentifierDAO;

public class StudyIdentifierLuceneDAO {
    public static List<TMField> getListOfLuceneFields() throws StudyIdentifierDAO.InvalidParameterException {
        List<TMField> fields = new ArrayList();
        ElMM.StudyIdentifier studyIdentifier = new ElMM.StudyIdentifier();

        for (String property : studyIdentifier.getResultOfParsedConfigurationVariable()) {
            // Properties are lowercased but not trimmed, unlike the patient keys; fields keep
            // configuration order, and duplicates are kept.
            switch(property.toLowerCase()) {
                case "study.patient.patientkey":
                    // The patient key entry expands in place to the whole configured patient field
                    // list, and any invalid patient key throws from there.
                    fields.addAll(PatientIdentifierLuceneDAO.getListOfLuceneFields());
                    break;
                case "patientid":
                case "patient.id":
                case "study.patient.id":
                    fields.add(TMField.PATIENT_ID);
                    break;
                // study.patient.id.global is not an alias here, although the patient key list
                // accepts it, so it reaches the default case.
                case "otherpatientid":
                case "patient.otherpatientid":
                case "study.patient.otherpatientid":
                    fields.add(TMField.PATIENT_OTHER_ID);
                    break;
                case "patientname":
                case "patient.name":
                case "study.patient.name":
                    fields.add(TMField.PATIENT_NAME);
                    break;
                case "patient.birthdate":
                case "patient.birthdate.date":
                case "study.patient.birthdate":
                case "study.patient.birthdate.date":
                    fields.add(TMField.PATIENT_BIRTHDATE);
                    break;
                case "birthplace":
                case "patient.birthplace":
                case "study.patient.birthplace":
                    fields.add(TMField.PATIENT_BIRTHPLACE);
                    break;
                case "studyinstanceuid":
                case "study.studyiuid":
                    fields.add(TMField.STUDY_IUID);
                    break;
                // The plain and .date forms of the acquisition date, with or without the study
                // prefix, all select the same field.
                case "study.acquisitiondate":
                case "acquisitiondate":
                case "study.acquisitiondate.date":
                case "acquisitiondate.date":
                    fields.add(TMField.ACQUISITION_DATE);
                    break;
                case "examindex":
                case "study.examindex":
                    fields.add(TMField.EXAM_INDEX);
                    break;
                default:
                    // Any unrecognised property aborts the whole list with an exception naming it.
                    throw new StudyIdentifierDAO.InvalidParameterException(property);
            }
        }

        return fields;
    }
}
