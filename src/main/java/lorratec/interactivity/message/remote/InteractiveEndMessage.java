package lorratec.interactivity.message.remote;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

public class InteractiveEndMessage extends InteractiveMessage {

	private static final long serialVersionUID = 123456L;
	private String sessionId;

	public InteractiveEndMessage() {
	}

	public InteractiveEndMessage(String sessId) {
		this.sessionId = sessId;
	}

	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sessId) {
		this.sessionId = sessId;
	}

	/**
	 * Do the real job of writing local member in given ObjectOutputStream.
	 * <p>Use in writeObject(oos) implementation.</p>
	 */
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(sessionId);
	}

	/**
	 * Do the real job of reading local members from given ObjectInputStream.
	 * <p>Use in readObject(ois) implementation.</p>
	 * 
	 */
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		sessionId = (String)TMSerialiser.getNextObject(ois, serialTag);
	}

	/**
	 * Tagging and framing are left to the superclass helper, which is expected to call writeData.
	 */
	private void writeObject(ObjectOutputStream oos) throws Exception {
		super.writeObjectHelper(oos);
	}

	private void readObject(ObjectInputStream ois) throws Exception {
		super.readObjectHelper(ois);
	}

}
