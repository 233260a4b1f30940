/*
 * Base for interactive remote-service messages that stores the current user instance from
 * thisLorratecApplication at construction; setConnectedUser can replace it later.
 */
package lorratec.interactivity.message.remote;

import lorratec.entity.tms.remoteService.userManagement.AbstractRemoteServiceMessage;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;

public abstract class InteractiveMessage extends AbstractRemoteServiceMessage {
	protected UserInstance userI = null;
	
	public InteractiveMessage() {
		super();
		userI = thisLorratecApplication.getCurrentUserInstance();
	}

	public UserInstance getConnectedUser() {
		return this.userI;
	}

	public void setConnectedUser(UserInstance connected) {
		this.userI = connected;
	}
}
