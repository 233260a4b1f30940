/*
 * Forward action bound to one community destination; its ID is the prefix plus the destination's
 * TM address, and its translated label names the destination.
 */
package lorratec.entity.tmr.actions.community;

import lorratec.db.UserParam;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.ForwardToDestinationAction;
import lorratec.util.Language;

public class CommunitySendToAction extends ForwardToDestinationAction {

	private static final String ID_PREFIX = "communityDestination-";

	public CommunitySendToAction(BorneGUI browser, UserParam userParam) {
		super(browser, userParam, ID_PREFIX + userParam.getTmAddress(), Language.translateMessage("TM-Community: send to {0}", userParam.getName()), true,
				"publish_32.png");
	}
}
