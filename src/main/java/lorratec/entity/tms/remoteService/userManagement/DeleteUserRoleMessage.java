/*
 * Carries a user role to delete and the user asking for it, streamed as userRole then
 * connectedUser between the class's TAGs.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserRole;

/**
 * Deletes a user role.
 */
public class DeleteUserRoleMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private UserRole userRole;
	private UserInstance connectedUser;

	public UserRole getUserRole() {
		return userRole;
	}

	public void setUserRole(UserRole userRole) {
		this.userRole = userRole;
	}

	public void setConnectedUser(UserInstance connectedUser) {
		this.connectedUser = connectedUser;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		// This order is the wire layout; readData must read userRole first and connectedUser
		// second.
		oos.writeObject(userRole);
		oos.writeObject(connectedUser);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// A stream from a peer that wrote only the role makes the next read meet the end TAG,
		// leaving connectedUser null.
		userRole = (UserRole) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
	}
}
