/*
 * Carries a property name and value out as a filter and a list of user instances back; the filter
 * pair is written before the result list.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;

/**
 * Asks the user instances, all of them or those having a property of the given name whose value contains the given value.
 */
public class GetUserInstancesListMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String parameterName;
	private String parameterValue;
	private List<UserInstance> users;

	public String getParameterName() {
		return parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setUsers(List<UserInstance> users) {
		this.users = users;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(parameterName);
		oos.writeObject(parameterValue);
		// users goes last: a peer that reads only the two filter fields skips it by seeking the
		// end TAG.
		oos.writeObject(users);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// Another type in either filter position raises ClassCastException, which the base
		// readObject reports as an IOException.
		parameterName = (String) TMSerialiser.getNextObject(ois, serialTag);
		parameterValue = (String) TMSerialiser.getNextObject(ois, serialTag);
		// Unchecked: only the List type is checked here, not that its elements are UserInstance.
		users = (List<UserInstance>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
