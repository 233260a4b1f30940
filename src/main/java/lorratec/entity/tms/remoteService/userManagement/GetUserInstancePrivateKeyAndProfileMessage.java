/*
 * Carries a user instance id out and the private key and profile of that instance back, as raw
 * byte arrays streamed after the id.
 */
package lorratec.entity.tms.remoteService.userManagement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lorratec.db.TMSerialiser;

/**
 * Asks the private key and the profile of a user instance.
 */
public class GetUserInstancePrivateKeyAndProfileMessage extends AbstractRemoteServiceMessage {

	private static final long serialVersionUID = 1L;
	private String userInstanceId;
	/**
	 * Both byte arrays have setters and no getters in this class, so on the receiving side they
	 * get values only from readData.
	 */
	private byte[] privateKey;
	private byte[] profile;

	public String getUserInstanceId() {
		return userInstanceId;
	}

	public void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	public void setProfile(byte[] profile) {
		this.profile = profile;
	}

	@Override
	protected void writeData(ObjectOutputStream oos) throws IOException {
		oos.writeObject(userInstanceId);
		oos.writeObject(privateKey);
		oos.writeObject(profile);
	}

	@Override
	protected void readData(ObjectInputStream ois, String serialTag) throws TMSerialiser.EndTAGException, Exception {
		userInstanceId = (String) TMSerialiser.getNextObject(ois, serialTag);
		privateKey = (byte[]) TMSerialiser.getNextObject(ois, serialTag);
		// A stream that ends after privateKey leaves profile null.
		profile = (byte[]) TMSerialiser.getNextObject(ois, serialTag);
	}
}
