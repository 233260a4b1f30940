/*
 * Carries back a list of user groups in a single field streamed between the class's TAGs; the
 * request carries no data of its own.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.db.UserParam;

/**
 * Asks the user groups: the local users having a public key, and VIEW_ALL_DOCS.
 */
public class GetUserGroupsMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private List<UserParam> userParams;

	public void setUserParams(List<UserParam> userParams) {
		this.userParams = userParams;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userParams);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// A stream section with only the two TAGs leaves userParams null rather than an empty
		// list.
		userParams = (List<UserParam>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
