/*
 * Carries the user group to delete and the user asking for it; userParam is written before
 * connectedUser, and readData reads them back in that order between the class's TAGs.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.db.UserParam;
import lorratec.generic.userPreferences.UserInstance;

/**
 * Deletes a user group.
 */
public class DeleteUserGroupMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private UserParam userParam;
	private UserInstance connectedUser;

	public UserParam getUserParam() {
		return userParam;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	public void setUserParam(UserParam userParam) {
		this.userParam = userParam;
	}

	public void setConnectedUser(UserInstance connectedUser) {
		this.connectedUser = connectedUser;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		// Swapping these two writes without changing readData would make each read cast the wrong
		// object.
		oos.writeObject(userParam);
		oos.writeObject(connectedUser);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// If a peer wrote only userParam, the next read meets the end TAG, the base class catches
		// the EndTAGException and connectedUser stays null.
		userParam = (UserParam) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
	}
}
