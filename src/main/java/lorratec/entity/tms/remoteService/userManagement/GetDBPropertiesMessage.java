/*
 * Has a single field, written and read between the class's TAGs, so an empty request and its
 * filled answer share one layout.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.DatabaseConnectionProperties;
import lorratec.db.TMSerialiser;

/**
 * Asks the connection properties of the database of the TMS.
 */
public class GetDBPropertiesMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	/**
	 * With only a setter, this field reaches the receiving side only through readData after the
	 * message is deserialised.
	 */
	private DatabaseConnectionProperties dBProperties;

	public void setDBProperties(DatabaseConnectionProperties dBProperties) {
		this.dBProperties = dBProperties;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(dBProperties);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		dBProperties = (DatabaseConnectionProperties) TMSerialiser.getNextObject(ois, serialTag);
	}
}
