/*
 * This action records itself and then asks the browser to prepare a patient modification on the
 * current selection. It exists only outside standalone mode, and only when the
 * patientModificationsAllowed property is true. It is enabled with a network document selected and
 * exactly one or two patients, matching its update/merge label.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class ModifyPatientAction extends BorneGUIAction {

  public ModifyPatientAction(BorneGUI bg) {
    super(
      bg,
      "ModifyPatient",
      Language.translate("Update/Merge patient(s)"),
      "editpatient_32.png"
    );
  }

  public void actionPerformed(ActionEvent arg0) {
    recordAction(null);
    getBrowser().preparePatientModification();
  }

  public boolean isValid() {
    // A missing property counts as false, so the action stays hidden unless it is explicitly
    // enabled.
    return !tmr.isStandAlone() && thisLorratecApplication.getBooleanProperty("patientModificationsAllowed",false);
  }

  public boolean isActionEnabled() {
    // No selection, or three or more patients, disables the action.
    return isNetworkDocumentSelected() &&
    (getBrowser().getSelectedBrowserPatients().size()==1 || getBrowser().getSelectedBrowserPatients().size()==2);
  }
}
