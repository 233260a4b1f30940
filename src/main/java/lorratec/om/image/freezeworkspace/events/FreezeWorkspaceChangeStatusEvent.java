/*
 * Event raised with a FreezeWorkspaceManager as its source; the constructor passes only that
 * source on to the Event base class.
 */
package lorratec.om.image.freezeworkspace.events;

import lorratec.om.image.freezeworkspace.FreezeWorkspaceManager;
import lorratec.util.event.Event;

public class FreezeWorkspaceChangeStatusEvent extends Event<FreezeWorkspaceManager> {
	public  FreezeWorkspaceChangeStatusEvent(FreezeWorkspaceManager source, boolean isFreeze) {
		super(source);
	}
}
