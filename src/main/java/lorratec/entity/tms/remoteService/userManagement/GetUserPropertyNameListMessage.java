/*
 * Carries back the list of user property names in its only field, streamed between the class's
 * TAGs; the request holds no data.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;

/**
 * Asks the names of all the user properties.
 */
public class GetUserPropertyNameListMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private List<String> properties;

	public void setProperties(List<String> properties) {
		this.properties = properties;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(properties);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// The cast checks the List type only; an empty section between the TAGs leaves properties
		// null.
		properties = (List<String>) TMSerialiser.getNextObject(ois, serialTag);
	}
}
