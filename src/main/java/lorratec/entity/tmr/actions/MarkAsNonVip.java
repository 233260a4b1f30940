/*
 * For each selected patient, this action queues a low-priority command that clears the VIP flag.
 * The command carries the patient's name, birth date and primary identifier. The action then
 * updates the in-memory patient, removes the identifier from the client session's VIP-notified
 * record, and refreshes the browser headers once. It is offered only to admins or holders of the
 * VipPatientSelector role on the HE variant, and is enabled only when every selected patient is
 * currently VIP.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.Collection;

import lorratec.db.Patient;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserPatient;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.VipStatusUpdateCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.userPreferences.UserRole;
import lorratec.net.ClientSessionManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

@SuppressWarnings("serial")
public class MarkAsNonVip extends BorneGUIAction {

  public MarkAsNonVip(BorneGUI bg) {
    super(
      bg,
      "MarkAsNonVip",
      Language.translate("Remove VIP status"),
      "marknonvip_32.png"
    );
  }

  public void actionPerformed(ActionEvent arg0) {
    // Each patient gets its own command, so a selection of three sends three separate updates.
    for (BrowserPatient p : getSelectedPatients()) {
      VipStatusUpdateCommand cmd = new VipStatusUpdateCommand();
      Patient patient = p.getPatient();
      cmd.setPatientName(patient.getName());
      cmd.setPatientBirthDate(patient.getBirthDate());
      cmd.setPatientID(patient.getPrimaryIdentifierValue());
      cmd.setNewVipStatus(false);
      DMManager.getBrowserDMManager().setCommand(cmd, CommandPriority.PRIORITY_LOW);
      // The local flag is changed after the command is queued, so the header refresh below sees
      // the new status without waiting for a reply.
      patient.setVipStatus(false);
      DMManager.getBrowserDMManager().getMomo().getClientSession().removeFromVipPatientNotified(patient.getPrimaryIdentifierValue());
    }
    // The refresh runs once after the loop, not once per patient.
    getBrowser().searchHeaders();
  }

  @Override
  public boolean isValid() {
    // Both checks must hold: the role or admin test, and the HE variant.
    return ClientSessionManager.currentUserIsAdminOrHasRole(UserRole.PredefinedRole.VipPatientSelector.getId()) && tmr.isTmrHE();
  }

  @Override
  public boolean isActionEnabled() {
    Collection<BrowserPatient> p = getSelectedPatients();
    // An empty selection disables the action. Null entries, or entries with no patient, fail the
    // test. With two patients selected where only one is VIP, all() returns false.
    return !p.isEmpty() && VectorUtilities.all(p, new Condition<BrowserPatient>() {
      @Override
      public boolean test(BrowserPatient object) {
        return object != null && object.getPatient() != null && object.getPatient().getVipStatus();
      }
    });
  }

  public Collection<BrowserPatient> getSelectedPatients() {
    return getBrowser().getSelectedBrowserPatients();
  }

}
