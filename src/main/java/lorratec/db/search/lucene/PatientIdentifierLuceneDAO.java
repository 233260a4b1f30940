/*
 * Turns the configured patient identifier keys into the Lucene fields used to identify a patient,
 * accepting several aliases per field and rejecting anything else.
 */
package lorratec.db.search.lucene;

import java.util.ArrayList;
import java.util.List;

import lorratec.db.StudyIdentifierDAO;
import lorratec.generic.thisLorratecApplication;

public class PatientIdentifierLuceneDAO {
    public static List<TMField> getListOfLuceneFields() throws StudyIdentifierDAO.InvalidParameterException {
        // Keys come from the identification.patient.key property, split on commas.
        List<String> keys = thisLorratecApplication.getListProperty("identification.patient.key", ",", "patient.name,patient.birthdate.date,patient.id");
        List<TMField> fields = new ArrayList();
        // A null or empty key list yields an empty field list.
        if (keys != null && !keys.isEmpty()) {
            for (String key : keys) {
                // Matching trims and lowercases each key, so " Patient.Name" selects PATIENT_NAME;
                // fields follow key order, and two aliases of one field add it twice.
                switch(key.trim().toLowerCase()) {
                    case "otherpatientid":
                    case "patient.otherpatientid":
                    case "study.patient.otherpatientid":
                    case "study.patient.id.global":
                        fields.add(TMField.PATIENT_OTHER_ID);
                        break;
                    case "patientid":
                    case "patient.id":
                    case "study.patient.id":
                        fields.add(TMField.PATIENT_ID);
                        break;
                    case "patientname":
                    case "patient.name":
                    case "study.patient.name":
                        fields.add(TMField.PATIENT_NAME);
                        break;
                    case "birthplace":
                    case "patient.birthplace":
                    case "study.patient.birthplace":
                        fields.add(TMField.PATIENT_BIRTHPLACE);
                        break;
                    case "patient.birthdate":
                    case "patient.birthdate.date":
                    case "study.patient.birthdate":
                    case "study.patient.birthdate.date":
                        fields.add(TMField.PATIENT_BIRTHDATE);
                        break;
                    // Sex and VIP keys are recognised but not allowed as identifiers; they fail
                    // exactly like unknown keys.
                    case "sex":
                    case "patient.sex":
                    case "vip":
                    case "patient.vip":
                        throw new StudyIdentifierDAO.InvalidParameterException(key);
                    default:
                        // One bad key aborts the whole call, and the exception carries the key as
                        // configured, before trimming.
                        throw new StudyIdentifierDAO.InvalidParameterException(key);
                }
            }
        }

        return fields;
    }
}
