/*
 * Applies a patient modification object through DMManager.patientModification and stores the
 * returned value as the manager's pass result. Exceptions propagate unwrapped.
 */
package lorratec.entity.tmr.commands;

import lorratec.entity.tmr.DMManager;
import lorratec.patientModifications.PatientModifObject;

public class PatientModificationCommand extends DMManagerCommand {

    private PatientModifObject pmo;

    public PatientModificationCommand(final PatientModifObject pmo) {
        this.pmo = pmo;
    }

    @Override
    public void performCommand(final DMManager dm) {
        dm.setPassResult(dm.patientModification(this.pmo));
    }

    @Override
    public String toString() {
        return "DMManagerCommand:PatientModification";
    }

}
