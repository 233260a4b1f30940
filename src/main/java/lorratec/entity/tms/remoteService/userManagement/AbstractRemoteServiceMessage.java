package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;
import lorratec.entity.tms.remoteService.RemoteServiceMessage;

/**
 * Remote service message whose fields are streamed between a start and an end TAG named after its class:
 * a peer that knows fewer fields stops at the end TAG, one that knows more skips to it.
 * Subclasses write and read their fields, in the same order, in writeData and readData.
 */
public abstract class AbstractRemoteServiceMessage implements RemoteServiceMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialisation calls this private hook itself, for this class's part of the object only.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		writeObjectHelper(oos);
	}

	/**
	 * readObject may declare only IOException and ClassNotFoundException, so any other exception
	 * from readObjectHelper is wrapped in an IOException.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			readObjectHelper(ois);
		} catch (IOException | ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes the start TAG, the fields of the message (writeData) and the end TAG.
	 */
	protected void writeObjectHelper(ObjectOutputStream oos) throws IOException {
		// The tags use the runtime class name, so each subclass gets its own pair, and renaming or
		// moving a subclass changes the tags on the wire.
		String serialTagName = getClass().getName();
		// The prefixes "s" and "e" tell a class's start tag from its end tag.
		oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
		writeData(oos);
		oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
	}

	/**
	 * Seeks the start TAG, reads the fields (readData) up to the end TAG and skips what is left before it.
	 */
	protected void readObjectHelper(ObjectInputStream ois) throws Exception {
		String serialTagName = getClass().getName();
		TMSerialiser.seek(ois, "s" + serialTagName);
		String serialTag = "e" + serialTagName;
		try {
			// readData stops at the end tag when the peer wrote fewer fields; the seek that
			// follows skips any extra fields a peer that knows more has written.
			readData(ois, serialTag);
			TMSerialiser.seek(ois, serialTag);
		} catch (TMSerialiser.EndTAGException e) {
			// the peer wrote fewer fields: the others keep their default values
		}
	}

	/**
	 * Writes the fields of the message.
	 */
	protected abstract void writeData(ObjectOutputStream oos) throws IOException;

	/**
	 * Reads the fields of the message, in the order of writeData; serialTag is the end TAG.
	 */
	protected abstract void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception;
}
