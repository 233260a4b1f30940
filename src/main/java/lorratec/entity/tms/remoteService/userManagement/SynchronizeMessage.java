/*
 * A message with no data of its own: writeData and readData are both empty, so nothing beyond what
 * the base class handles crosses the stream, and the class alone says what is asked.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Asks the TMS to synchronize its users with the database.
 */
public class SynchronizeMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
	}
}
