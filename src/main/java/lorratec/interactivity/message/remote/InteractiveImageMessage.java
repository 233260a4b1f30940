/*
 * Carries a session id, raw image bytes and a text for an interactive session. Its private
 * writeObject and readObject hand off to the inherited helpers. writeData and readData write and
 * read the three fields in the same order.
 */
package lorratec.interactivity.message.remote;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

public class InteractiveImageMessage extends InteractiveMessage {
	private byte[] image;
	private String sessionId;
	private String text;

	public InteractiveImageMessage() {
	}

	public InteractiveImageMessage(String sessId) {
		this.sessionId = sessId;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] img) {
		this.image = img;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessId) {
		this.sessionId = sessId;
	}

	public String getText() {
		return text;
	}

	public void setText(String t) {
		text = t;
	}
	
	private void writeObject(ObjectOutputStream oos) throws Exception {
		super.writeObjectHelper(oos);
	}

	private void readObject(ObjectInputStream ois) throws Exception {
		super.readObjectHelper(ois);
	}
	/**
	 * Do the real job of writing local member in given ObjectOutputStream.
	 * <p>Use in writeObject(oos) implementation.</p>
	 */
	protected void writeData(ObjectOutputStream oos) throws IOException {
		// The order sessionId, image, text must match readData.
		oos.writeObject(sessionId);
		oos.writeObject(image);
		oos.writeObject(text);
	}

	/**
	 * Do the real job of reading local members from given ObjectInputStream.
	 * <p>Use in readObject(ois) implementation.</p>
	 * 
	 */
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		// Each read is bounded by the end tag name passed in, and the casts follow the write
		// order, so reordering either method breaks reading.
		sessionId = (String)TMSerialiser.getNextObject(ois, serialTag);
		image = (byte[])TMSerialiser.getNextObject(ois, serialTag);
		text = (String)TMSerialiser.getNextObject(ois, serialTag);
	}
}
