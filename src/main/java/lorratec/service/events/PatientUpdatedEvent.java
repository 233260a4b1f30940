/*
 * Event carrying a PatientModifObject and the resulting Patient, together with the LorratecSQL
 * passed to the base Event; both fields are final and set only by the constructor.
 */
package lorratec.service.events;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.patientModifications.PatientModifObject;
import lorratec.util.event.Event;

public class PatientUpdatedEvent extends Event<LorratecSQL>
{
    private final PatientModifObject modifObject;

    private final Patient newPatient;

    public PatientUpdatedEvent(PatientModifObject modifObject,
                               Patient newPatient,
                               LorratecSQL lorratecSQL) {
        // The base Event receives the LorratecSQL before either field is assigned.
        super(lorratecSQL);
        this.modifObject = modifObject;
        this.newPatient = newPatient;
    }

    public PatientModifObject getModifObject() {
        return modifObject;
    }

    public Patient getNewPatient() {
        return newPatient;
    }
}
