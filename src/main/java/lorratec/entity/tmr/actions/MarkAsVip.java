/*
 * After a yes/no confirmation, this action flags each selected patient as VIP. For each one it
 * queues a low-priority update command with name, birth date and primary identifier, sets the
 * in-memory flag, and clears the identifier from the client session's VIP-notified record. It then
 * refreshes the browser headers. Availability uses the same admin-or-VipPatientSelector and HE
 * rule as removing VIP status. It is enabled only when every selected patient is non-VIP, so the
 * two actions never apply to the same selection.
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
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

@SuppressWarnings("serial")
public class MarkAsVip extends BorneGUIAction {

  public MarkAsVip(BorneGUI bg) {
    super(
      bg,
      "MarkAsVip",
      Language.translate("Mark as VIP"),
      "markvip_32.png"
    );
  }

  @Override
  public void actionPerformed(ActionEvent arg0) {
    int res = LorratecDialog.dialog(
      Language.translate(""),
      Language.translate("Are you sure you want flag this(those) patient(s) as VIP ?"),
      Language.translate("OK"),
      Language.translate("Cancel"),
      getBrowser(),
      LorratecDialog.ICON_QUESTION);
    // Zero is the first button, OK. Cancel or any other dialog result skips both the updates and
    // the header refresh.
    if (res == 0) {
      //Ok
      Collection<BrowserPatient> pList = getSelectedPatients();
      for (BrowserPatient p : pList) {
        VipStatusUpdateCommand cmd = new VipStatusUpdateCommand();
        Patient patient = p.getPatient();
        cmd.setPatientName(patient.getName());
        cmd.setPatientBirthDate(patient.getBirthDate());
        cmd.setPatientID(patient.getPrimaryIdentifierValue());
        cmd.setNewVipStatus(true);
        // The command goes to the browser DM manager's queue. The local flag is then set so the
        // refresh right after the loop already shows the patient as VIP.
        DMManager.getBrowserDMManager().setCommand(cmd, CommandPriority.PRIORITY_LOW);
        patient.setVipStatus(true);
        // The identifier is removed even when marking as VIP, the same as in the non-VIP action.
        DMManager.getBrowserDMManager().getMomo().getClientSession().removeFromVipPatientNotified(patient.getPrimaryIdentifierValue());
      }
      getBrowser().searchHeaders();
    }
  }

  @Override
  public boolean isValid() {
    return ClientSessionManager.currentUserIsAdminOrHasRole(UserRole.PredefinedRole.VipPatientSelector.getId()) && tmr.isTmrHE();
  }

  @Override
  public boolean isActionEnabled() {
    Collection<BrowserPatient> p = getSelectedPatients();
    return !p.isEmpty() && VectorUtilities.all(p, new Condition<BrowserPatient>() {
      @Override
      public boolean test(BrowserPatient object) {
        // The test is the inverse of the non-VIP action. A null entry, a missing patient, or any
        // already-VIP patient disables the action.
        return object != null && object.getPatient() != null && !object.getPatient().getVipStatus();
      }
    });
  }

  public Collection<BrowserPatient> getSelectedPatients() {
    return getBrowser().getSelectedBrowserPatients();
  }

}
