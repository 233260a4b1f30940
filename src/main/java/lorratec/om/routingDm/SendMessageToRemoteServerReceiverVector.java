/*
 * Queues a generic Message for sending to a remote server over a momo session. On disk it keeps a
 * readable text header of name, message class and argument count. A separate serialized stream
 * holds the security level and then the message. Delivery sends a clone of the message and counts
 * an ErrorMessage as the first element of the answer as a failure. Display names use the last
 * segment of the message's class name, falling back to longer names when that is empty or just
 * "Message".
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * ReceiverVector used to send message to a remote server
 *
 */
public class SendMessageToRemoteServerReceiverVector extends AbstractReceiverVector {
	private Message message;
	/**
	 * Caller-given label, written first in the header and appended to getName.
	 */
	private String name;

	public SendMessageToRemoteServerReceiverVector() {
	}

	public SendMessageToRemoteServerReceiverVector(Message message, String name) {
		this.message = message;
		this.name = name;
		// Saved after both fields are set, so the header and data hold them.
		saveToDisk();
	}

	@Override
	protected void readFromFile(BufferedReader refFile, int fileVersion) throws Exception {
		// Only the name is restored from the header; the next two lines are for display, and the
		// message comes from the data stream.
		name = refFile.readLine();
		refFile.readLine(); // Message: %class%
		refFile.readLine(); // args:%size%
	}

	@Override
	protected void saveToDisk(DataOutputStream refFile) throws Exception {
		refFile.writeBytes(name + FileUtilities.lineSeparator);
		refFile.writeBytes("Message: " + message.getClass().getName() + FileUtilities.lineSeparator);
		refFile.writeBytes("args:" + message.size() + FileUtilities.lineSeparator); // To know how many arguments we have
	}

	@Override
	protected void saveDataToDisk(OutputStream outputStream) throws Exception {
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
		// The real level is written first as its own object, the message is then serialized at
		// level 7 and the level restored, so the in-memory message is left at its own level.
		objectOutputStream.writeObject(message.getSecurityLevel());

		int oldSecurityLevel = message.getSecurityLevel();
		message.setSecurityLevel(7);
		objectOutputStream.writeObject(message);
		message.setSecurityLevel(oldSecurityLevel);

		objectOutputStream.flush();
	}

	@Override
	protected void readDataFromFile(InputStream inputStream, int fileFormatVersion) throws Exception {
		ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
		// Reads in the same order as saveDataToDisk, then puts back the level that was stored
		// apart from the message.
		int securityLevel = (int) objectInputStream.readObject();
		message = (Message) objectInputStream.readObject();
		message.setSecurityLevel(securityLevel);
	}

	@Override
	protected String getSerialType() {
		return SendMessageToRemoteServerReceiverVector.class.getName();
	}

	@Override
	public String getName() {
		// Example: class a.b.PingMessage with name "x" gives "a_b_PingMessage_x".
		return message.getClass().getCanonicalName().replace(".", "_") + "_" + name;
	}

	@Override
	public Patient getPatient() {
		return null;
	}

	@Override
	public dm getDm() throws DocDeletedException {
		return null;
	}

	@Override
	public String getDmId() {
		return null;
	}

	@Override
	public boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception {
		throw new IllegalStateException("Should never be used to perform an operation locally:" + this);
	}

	@Override
	public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray, momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
		// A clone is sent, not the stored message itself.
		Message answer = currentMomo.sendMessage(this.message.clone());
		// Only the first answer element is checked; an empty answer counts as success.
		if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
			String message = ((ErrorMessage) answer.first()).getMessage();
			System_Out_Display.addSaveError(this.getClass().getCanonicalName() + ": error while sending message to remote server :(" + message + ") :" + this.message);
			return false;
		}
		return true;
	}

	@Override
	protected void traceNotDelivered(String address) {
		System_Out_Display.addSaveError(this.getClass().getCanonicalName() + ": Failed to send message to remote server :(" + message + ") :" + address);
	}

	public Message getMessage() {
		return message;
	}

	@Override
	public String getFormatedSerialType() {
		try {
			// Any throwable, such as a null message, falls back to the serial type.
			String result = getShortName();
			// If we have nothing cleaner to display, fall back to the serial type
			return result.isEmpty() ? getSerialType() : result;
		} catch (Throwable e) {
			// Failsafe
			return getSerialType();
		}
	}

	@Override
	public String getFormatedName() {
		try {
			String result = getShortName();
			// If we have nothing cleaner to display, fall back to the full name
			return result.isEmpty() ? getName() : result;
		} catch (Throwable e) {
			// Failsafe
			return getName();
		}
	}

	/**
	 * Short name of our message
	 * @return short name of message
	 */
	private String getShortName() {
		// Example: "a.b.PingMessage" gives "PingMessage", while a class named exactly Message
		// gives "" so callers fall back.
		String[] shortName = message.getClass().getCanonicalName().split("\\.");
		String result = shortName[shortName.length - 1];
		return (result.isEmpty() || "Message".equals(result)) ? "" : result;
	}
}
