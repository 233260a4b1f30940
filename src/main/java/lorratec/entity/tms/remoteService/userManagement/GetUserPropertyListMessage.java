/*
 * Carries a list of user instances and a property name out and a list of user properties back;
 * readData reads the three in the order writeData writes them.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.generic.userPreferences.UserProperty;

/**
 * Asks the property of the given name of each user instance.
 */
public class GetUserPropertyListMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private List<UserInstance> userInstance;
	private String parameterName;
	/**
	 * Set only through its setter; with no getter in this class, the receiving side gets it only
	 * from readData.
	 */
	private List<UserProperty> userProperty;

	public List<UserInstance> getUserInstance() {
		return userInstance;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setUserProperty(List<UserProperty> userProperty) {
		this.userProperty = userProperty;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userInstance);
		oos.writeObject(parameterName);
		oos.writeObject(userProperty);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// These unchecked casts check only that each object is a List; wrong element types surface
		// only where the elements are used.
		userInstance = (List<UserInstance>) TMSerialiser.getNextObject(ois, serialTag);
		parameterName = (String) TMSerialiser.getNextObject(ois, serialTag);
		userProperty = (List<UserProperty>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
