/*
 * Opens the community reconciliation window for the browser's selected elements. It runs only for
 * users with the manager role, and only after the static communityInboxSearchDone flag, shared by
 * all instances, has been set true. On the series tab, a selection that covers only part of a
 * study is refused with a dialog. A NotAllSamePatientException is reported as a patient-mismatch
 * message.
 */
package lorratec.entity.tmr.actions.community;

import java.awt.event.ActionEvent;

import lorratec.awt.seriesupdate.exceptions.NotAllSamePatientException;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.actions.community.enums.CommunityRole;
import lorratec.entity.tmr.actions.community.ui.CommunityReconcileWindow;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class CommunityReconcileAction extends BorneGUIAction {

	public static final String ID = "communityReconcileAction";
	/**
	 * Static and false by default, so every instance stays invalid until other code sets it to
	 * true.
	 */
	public static boolean communityInboxSearchDone;

	public CommunityReconcileAction(BorneGUI browser) {
		super(browser, ID, Language.translate("TM-Community reconciliation"), "publish_16.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Both conditions are checked again here, so an invocation that bypasses the enabled state
		// still does nothing.
		if (isActionEnabled() && isValid()) {
			try {
				// On the series tab the selection must cover the whole study. For example, if the
				// first selected document's study holds 5 documents and 3 elements are selected, 5
				// > 3 shows the refusal dialog. An empty selection skips this check and opens the
				// window.
				if (this.getBrowser().getLastTabSelected() == BrowserTab.SERIES.getValue()
						&& !this.getBrowser().getSelectedElements().isEmpty() && this.getBrowser()
								.getAllDocsFromSameStudyAs(this.getBrowser().getSelectedDocMMs().get(0)).size() > this
										.getBrowser().getSelectedElements().size()) {
					LorratecDialog.dialog(Language.translate("Series level"),
							Language.translate("Partial reconciliation at series level is not allowed ") + "\n"
									+ Language.translate("Please select the series"),
							Language.translate("OK"), null, this.getBrowser(), LorratecDialog.ICON_INFORMATION);
				} else {
					CommunityReconcileWindow communityReconcileWindow = new CommunityReconcileWindow(this.getBrowser(),
							this.getBrowser().getSelectedElements());
					communityReconcileWindow.setVisible(true);
				}

			} catch (NotAllSamePatientException ex) {
				LorratecDialog.dialog(Language.translate("Several patients"),
						Language.translate("The selected series do not all belong to the same patient!") + "\n"
								+ Language.translate("Please select only one patient"),
						Language.translate("OK"), null, this.getBrowser(), LorratecDialog.ICON_INFORMATION);
			}
		}
	}
	
	@Override
	public boolean isActionEnabled() {
		String role = thisLorratecApplication.getProperties(CommunityAction.TM_COMMUNITY_PERMISSIONS_PROPERTY,
				CommunityRole.NONE.getRole());
		return CommunityRole.hasManagerRole(role);
	}

	@Override
	public boolean isValid() {
		return communityInboxSearchDone;
	}
}
