/*
 * Carries the id of the user instance to delete, as a String rather than a full UserInstance, and
 * the user asking for it, streamed in that order.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;

/**
 * Deletes a user instance.
 */
public class DeleteUserInstanceMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String userInstanceId;
	private UserInstance connectedUser;

	public String getUserInstanceId() {
		return userInstanceId;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	public void setUserInstanceId(String userInstanceId) {
		this.userInstanceId = userInstanceId;
	}

	public void setConnectedUser(UserInstance connectedUser) {
		this.connectedUser = connectedUser;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		// The id goes first and connectedUser second; readData expects exactly this layout.
		oos.writeObject(userInstanceId);
		oos.writeObject(connectedUser);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// A peer that writes something other than a String first makes this cast throw
		// ClassCastException, which the base readObject wraps in an IOException.
		userInstanceId = (String) TMSerialiser.getNextObject(ois, serialTag);
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
	}
}
