/*
 * Action group holding one send action per configured TM-Community destination. The list is built
 * in the constructor and rebuilt each time recomputeSubActionList is called. The group is valid
 * only when the parent rule passes and the same standalone and sender-role checks as
 * CommunityAction also pass.
 */
package lorratec.entity.tmr.actions.community;

import java.util.List;

import lorratec.awt.forward.TmCommunityUtils;
import lorratec.db.UserParam;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIActionGroup;
import lorratec.entity.tmr.actions.community.enums.CommunityRole;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class CommunityActionGroup extends BorneGUIActionGroup {

	public static final String ID ="communityDestinations";

	public CommunityActionGroup(BorneGUI browser) {
		// The menu label ends with " ..." while the toolbar name returned below leaves it out.
		super(browser, ID, null, Language.translate("TM-Community destinations") + " ...", "publish_32.png");
		recomputeSubActionList();
	}
	
	@Override
	public String getToolbarButtonName(){
		 return Language.translate("TM-Community destinations");
	}

	@Override
	public void recomputeSubActionList() {
		// Clearing first stops repeated recomputes from duplicating destinations; a null or empty
		// destination list leaves the group with no sub-actions.
		this.clear();

		List<UserParam> destinations = TmCommunityUtils.getDestinationList();
		if (destinations != null && !destinations.isEmpty()) {
			for (UserParam dest : destinations) {
				this.addAction(new CommunitySendToAction(this.getBrowser(), dest));
			}
		}
	}

	@Override
	public boolean isValid() {
		return super.isValid() && !tmr.isStandAlone() &&
			CommunityRole.hasAtLeastSenderRole(thisLorratecApplication.getProperties(CommunityAction.TM_COMMUNITY_PERMISSIONS_PROPERTY, CommunityRole.NONE.getRole()));
	}
}
