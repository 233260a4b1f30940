/*
 * Immutable event carrying the result of a patient merge: a PatientModifObject, the newPatientI
 * and oldPatientI values, and a list of elIs, plus the LorratecSQL handed to the base Event. Every
 * field is final and set once in the constructor, then only read back through the getters.
 */
package lorratec.service.events;

import java.util.List;

import lorratec.db.LorratecSQL;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.event.Event;

public class PatientMergedEvent extends Event<LorratecSQL> {

    private final List<Integer> elIs;

    private final PatientModifObject patientModifObject;

    private final Integer newPatientI;

    private final Integer oldPatientI;

    public PatientMergedEvent(PatientModifObject patientModifObject,
                              Integer newPatientI,
                              Integer oldPatientI,
                              List<Integer> elIs,
                              LorratecSQL mLorratecSQL) {
        super(mLorratecSQL);
        this.patientModifObject = patientModifObject;
        this.newPatientI = newPatientI;
        this.oldPatientI = oldPatientI;
        // The list is stored by reference as given, so later changes made by the caller show
        // through getElIs.
        this.elIs = elIs;
    }

    public List<Integer> getElIs() {
        return elIs;
    }

    public PatientModifObject getPatientModifObject() {
        return patientModifObject;
    }

    public Integer getNewPatientI() {
        return newPatientI;
    }

    public Integer getOldPatientI() {
        return oldPatientI;
    }
}
