/*
 * Carries the id of a user instance, the status to give it and the user asking for the change,
 * streamed in that order between the class's TAGs.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;

/**
 * Changes the status of a user instance.
 */
public class ModifyUserInstanceMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String userInstanceId;
	private String status;
	/**
	 * The three fields have getters and no setters, so in this class they get values only from
	 * readData.
	 */
	private UserInstance connectedUser;

	public String getUserInstanceId() {
		return userInstanceId;
	}

	public String getStatus() {
		return status;
	}

	public UserInstance getConnectedUser() {
		return connectedUser;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userInstanceId);
		oos.writeObject(status);
		oos.writeObject(connectedUser);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		userInstanceId = (String) TMSerialiser.getNextObject(ois, serialTag);
		status = (String) TMSerialiser.getNextObject(ois, serialTag);
		// connectedUser is read last; a stream ending after status leaves it null.
		connectedUser = (UserInstance) TMSerialiser.getNextObject(ois, serialTag);
	}
}
